/*
 * Downloads a font file or keymap archive over HTTP POST in the background, shows progress in a
 * DownloadProgressDialog and installs the result. onPreExecute derives the caller's activity name
 * and shows the dialog. doInBackground calls downloadFile, which picks target paths from the URL,
 * streams the body to disk while publishing byte counts, checks the size and returns a status
 * string. Progress and status reach the dialog as DownloadHandler messages. onPostExecute reads
 * that string: success strings end in "successively", and font results contain "Font". It may then
 * offer a font download, which starts a second task.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Toast;

import com.evsalix.velocity.trial.R;
import com.evsalix.velocity.trial.VelocityIMETrial;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;

public final class FileDownloadTask extends AsyncTask implements View.OnClickListener
{


	/**
	 * Created in onPreExecute; null before then.
	 */
	DownloadProgressDialog progressDialog = null;
	private SettingsCallbacks callback = null;
	/**
	 * Font download offer built in onPostExecute and dismissed by onClick.
	 */
	private MessageDialog dialog = null;
	private Context context = null;
	/**
	 * Field initialisers run before the constructor body, so the handler posts to the looper of
	 * the thread that constructs the task.
	 */
	private Handler handler = new DownloadHandler(this);

	/**
	 * Set by downloadFile from the URL; read by onPostExecute, deleteTargetFile and onClick.
	 */
	private String languageName = null;

	/**
	 * Simple class name of the context, set in onPreExecute; it enables MainScreen-only steps and
	 * skips the report for UpgradeActivity.
	 */
	String activityName = null;

	/**
	 * Path whose existence means the item is already installed; set by downloadFile.
	 */
	private String targetFile = null;
	/**
	 * Lowercase language name to display font name, filled from string resources.
	 */
	private HashMap fontNames = new HashMap();

	private String imei = null;
	private String versionCode = null;


	private SettingsDialog listDialog = null;
	/**
	 * Adapter position of the item to remove from listDialog on success; -1 when there is none.
	 */
	private int itemPosition = -1;


	SharedPreferences prefs;


	/*
	 * additional task to get font from server
	 */
	public FileDownloadTask(Context cont, SettingsCallbacks fontCallback) {
		// Font constructor: keeps the callback notified after a font is added; listDialog stays
		// null.
		context = cont;
		prefs = context.getSharedPreferences(
				"noema2",
				Context.MODE_PRIVATE);
		imei = AppSettings.loadLicenseKey(context, prefs);
		versionCode = AppSettings.getVersionCode(context);

		fontNames.clear();
		loadFontNames();
		this.callback = fontCallback;
	}



	/*
	 * additional task to get keymap file from server
	 */
	public FileDownloadTask(Context cont, SettingsDialog iDialog, int position) {
		// Keymap constructor: keeps the list dialog and the position of the item to remove after
		// success; callback stays null.
		context = cont;
		listDialog = iDialog;
		itemPosition = position;
		prefs = context.getSharedPreferences(
				"noema2",
				Context.MODE_PRIVATE);
		imei = AppSettings.loadLicenseKey(context, prefs);
		versionCode = AppSettings.getVersionCode(context);

		fontNames.clear();
		loadFontNames();
	}


	protected final void onPreExecute() {
		super.onPreExecute();

		String tempName = context.toString();
		// Relies on the default toString form: com.example.MainScreen@41a2b3c0 cut at '@' gives
		// com.example.MainScreen, and the part after the last '.' gives MainScreen.
		activityName = tempName.substring
			(0, (tempName.lastIndexOf('@'))); // remove extra string

        activityName = activityName.substring(
        		(activityName.lastIndexOf('.') + 1), (activityName.length()));


		progressDialog = new DownloadProgressDialog(this, context);
		progressDialog.hideAcceptButton();
        progressDialog.setMessage(context.getResources().
				getString(R.string.Dialog_message_downloading));
        progressDialog.setTitle("Adding ");
        // This replaces the cancel listener the dialog set on itself, so cancelling the dialog
        // only deletes files; the cancel button still cancels the task through
        // DownloadProgressDialog.onClick.
        progressDialog.setOnCancelListener
        		(new DownloadCancelListener(this));
        progressDialog.show();
	}


	/**
	 * execute must receive String arguments because the varargs array is cast to String[]: args[0]
	 * is the URL and, for fonts, args[1] is the folder name.
	 */
	protected final Object doInBackground(Object... obj) {
		return downloadFile((String[]) obj);
	}


	protected final void onProgressUpdate(Object... obj) {
		// publishProgress passes a Long[], so the cast holds; the count is narrowed to int for
		// Message.arg1.
		Long[] iBytes = (Long[])obj;

		// display progress update...

		Message message = new Message();
		message.what = 1;
		message.arg1 = iBytes[0].intValue();
		handler.sendMessage(message);
	}

	protected final void onPostExecute(Object obj) {
    	String result = (String)obj;
    	try {
    		if((progressDialog != null) && (progressDialog.isShowing())) {
    			progressDialog.dismiss();
    		}
    		// Font results contain Font, which separates font success from keymap success.
    		boolean isFontAvailable = result.contains("Font"); // Font keyword in result

    		if(result.endsWith("successively") && !isFontAvailable) {
    			// Only the keymap constructor sets listDialog; the installed item is removed, and
    			// the dialog closes when the list is empty.
    			if (listDialog != null)
    			{
    				listDialog.adapter.remove((ListItem)listDialog.adapter.
    						getItem(itemPosition));
    			if (listDialog.adapter.getCount() == 0) {
					listDialog.dismiss();
				}
    			}

	   			VelocityIMETrial.getAppSettings(context).installLanguage
	   			(languageName);

	   			// Only for MainScreen: marks the download done, makes the new language active with
	   			// spellcheck on, and stores the active context, keymap and entry in prefs.
	   			if(activityName.equalsIgnoreCase("MainScreen")) {
	   				prefs.edit().putBoolean("noema.download", true).
	   				commit();

	   				AppSettings settings =
	   					VelocityIMETrial.getAppSettings(context);
	   				settings.selectLanguage(languageName);
	   				settings.setSpellcheck(true);
	   				settings.updateActiveFile();


	   				String temp = settings.getActiveKeymap();
	   				prefs.edit().putString("noema.activecontext", languageName).
	   				commit();
	   				prefs.edit().putString("noema.activekeymap", temp).commit();
	   				temp = settings.getActiveEntry();
	   				prefs.edit().putString
	   					("noema.activecontextcode", temp).commit();
	   			}

	   			// Reports the install with the license key, version code and language name as form
	   			// fields. The request runs synchronously with 25 s connect and 30 s read timeouts,
	   			// and its response is not read.
	   			if(!activityName.equalsIgnoreCase("UpgradeActivity")) {
	   			// create and execute HTTP POST request to send parameters
					HttpPost request = null;
					BasicHttpParams params = new BasicHttpParams();
					HttpConnectionParams.setConnectionTimeout(params, 25000);
					HttpConnectionParams.setSoTimeout(params, 30000);
					DefaultHttpClient client = new DefaultHttpClient(params);
					request = new HttpPost(AppSettings.languageCountUrl);

					List nameValuePairs = new ArrayList();
					nameValuePairs.add(new BasicNameValuePair("imei", imei));
					nameValuePairs.add(new BasicNameValuePair(
							"versioncode", versionCode));
					nameValuePairs.add(new BasicNameValuePair(
							"languagename", languageName));
					request.setEntity(new UrlEncodedFormEntity(nameValuePairs));
					client.execute(request);
	   			}
    		}


    		Toast toast=Toast.makeText(context,result,Toast.LENGTH_LONG);
			toast.show();

			// This check runs for every result, so a font may be offered after a keymap success,
			// an existing file or a failure, as long as the language is installed.
			boolean installed =
				VelocityIMETrial.getAppSettings(context).
					isLanguageInstalled(languageName);
			if(installed) {
				String languageCode = VelocityIMETrial.getAppSettings(context).
					getFirstEntry(languageName);
				String fontUrl = AppSettings.SERVER_URL
					+ languageCode + AppSettings.suffix;
				// The offer is made only when the font URL exists on the server and
				// copyFontIfNeeded returns false.
				boolean isMainFontAvailable =
						AppSettings.urlExists(fontUrl);
				if(isMainFontAvailable) {
					AppSettings settings =
						VelocityIMETrial.getAppSettings(context);
					boolean isFontInstalled =
							settings.copyFontIfNeeded(prefs, languageName);
					if(!isFontInstalled)
					{
						DialogId did = DialogId.DIALOG_FONT_DOWNLOAD_ID;

						String fontName = languageName;
						// Map keys are lowercase; a language with no entry leaves fontName null.
						if(fontNames.containsKey(fontName.toLowerCase())) {
							fontName = (String)fontNames.get(fontName.toLowerCase());
						}
						else {
							fontName = null;
						}

						dialog = new MessageDialog(context, this);
						Resources res = context.getResources();
						// Texts come from string resources named after the dialog id plus a
						// suffix. getIdentifier returns 0 for a missing name, which hides the
						// matching button or checkbox.
						dialog.setTitleText
							(res.getString
							(res.getIdentifier(did.name() + "_title", "string", context.getPackageName())));
						dialog.setMessage(res.getString
							(res.getIdentifier(did.name() + "_message", "string", context.getPackageName())) +
							fontName);
						int btnId = res.getIdentifier(
								did.name() + "_acceptText", "string", context.getPackageName());
						if(btnId != 0) {
							dialog.setAcceptVisible(true);
							dialog.setAcceptButton(res.getString(btnId), did);
						}
						else {
							dialog.setAcceptVisible(false);
						}
						btnId = res.getIdentifier(
								did.name() + "_rejectText", "string", context.getPackageName());
						if(btnId != 0)
						{
							dialog.setCancelVisible(true);
							dialog.setCancelButton(res.getString(btnId), did);
						}
						else {
							dialog.setCancelVisible(false);
						}
						int labelId = res.getIdentifier(
								did.name() + "_checkboxMessage", "string", context.getPackageName());
						if(labelId != 0) {
							dialog.setCheckBoxLabel(res.getString(labelId), did);
							dialog.setCheckBoxVisible(true);
						}
						else {
							dialog.setCheckBoxVisible(false);
						}

						switch(did) {
							case DIALOG_UPLOAD_LICENSE_ID:
								dialog.setCheckBoxChecked(
									prefs.getBoolean(
											"noema.uploadcustomword", false));
								boolean ula = prefs.getBoolean(
									"noema.uploadlicenseaccepted", false);
								dialog.setAcceptVisible(!ula);
								break;
							default :
								break;
						}

						dialog.show();
					}
				}
			}
			fontNames.clear();
			// A font success notifies the callback so the caller can refresh its items; keymap
			// tasks have no callback.
			if(result.endsWith("successively") && isFontAvailable) {
				if(callback != null) {
					callback.onItemsChanged();
				}
			}
    	}
    	catch (SocketTimeoutException e1) {

		}
		catch (Exception e) {
		}
	}


	/**
	 * Expects downloadFile to have set targetFile and languageName. It deletes the target file,
	 * then the folder dataDirectory/languageName/ recursively; for a font that folder is named
	 * after the two-letter code, not after args[1].
	 */
	void deleteTargetFile(){

		File customFile = new File(targetFile);
		customFile.delete();

		String customKeymapPath =
			AppSettings.dataDirectory + languageName + "/";
		customFile = new File(customKeymapPath);
		AppSettings.deleteRecursive(customFile);
	}

	private String downloadFile(String... args) {
		boolean keymapFile = true;
		// Names and paths come from the lowercased URL with spaces removed, but the request below
		// uses args[0] unchanged.
		String fileUrl = args[0].toLowerCase().replace(" ", "");
		if(fileUrl.endsWith(AppSettings.suffix)) {
			keymapFile = false;
			// Font: the last path segment minus its final 4 characters, then its first two, so
			// abcdef.xyz gives abcdef and then ab; the target is dataDirectory/args[1]/ab plus
			// suffix.
			languageName = fileUrl.substring(
				(fileUrl.lastIndexOf('/') + 1), (fileUrl.length() - 4));
			languageName = languageName.substring(0,2);
			targetFile = AppSettings.dataDirectory +
							args[1] + "/" + languageName +
							AppSettings.suffix;
		}
		else {
			// Keymap: the text between the last '_' and the final 4 characters, so
			// .../pack_hindi.abc gives hindi; its folder is created first.
			languageName = fileUrl.substring
				((fileUrl.lastIndexOf('_') + 1), (fileUrl.length() - 4));

			String customKeymapPath =
				AppSettings.dataDirectory + languageName + "/";
			File customFile = new File(customKeymapPath);
			customFile.mkdir();
			// languageName has no '_' left, so temp equals it and the target is
			// dataDirectory/hindi/hindi plus iniExtension.
			String temp = languageName.substring(
				languageName.lastIndexOf('_') + 1, languageName.length());
			targetFile = AppSettings.dataDirectory +
				languageName + "/" + temp + AppSettings.iniExtension;
		}

		File myFile = new File(targetFile);
		// An existing target skips the download; the returned text does not end in successively,
		// so onPostExecute installs nothing.
		if(myFile.exists())
		{
			return languageName + " file already exists";
		}

		String downloadPath = "";
		try {

			long currentDownloadSize = 0;

			// A trial build started from MainScreen fetches the evaluation date once and stores it
			// encrypted; an error result or exception stores null, so the next download tries
			// again.
			if(activityName.equalsIgnoreCase("MainScreen") &&
					context.getPackageName().contains("trial")) {
				if(prefs.getString(
						"noema.evaluation", null) == null) {
					try {
						String temp = "";
						temp = AppSettings.getActivationDate(
								imei, versionCode, temp);

						if(!temp.contains("error")) {
							String key = "ENCRYPTION_KEY_PLACEHOLDER";

							temp = ImeSwitchHelper.encrypt(key, temp);

							if(temp != null) {
								prefs.edit().putString(
										"noema.evaluation", temp).
									commit();
							}
						}
						else {
							prefs.edit().putString(
									"noema.evaluation", null).
								commit();
						}
					}
					catch(Exception e) {
						e.printStackTrace();
						prefs.edit().putString("noema.evaluation", null).
							commit();
					}
				}
			}
			
			HttpPost request = null;
			BasicHttpParams params = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(params, 25000);
			HttpConnectionParams.setSoTimeout(params, 30000);
			DefaultHttpClient client = new DefaultHttpClient(params);
			request = new HttpPost(args[0]);
			HttpEntity entity = client.execute(request).getEntity();

			InputStream inputStream = new BufferedInputStream(
					entity.getContent(), 8192);
			// For a font the download path equals targetFile; for a keymap it is an archive in the
			// language folder that is extracted later, while targetFile is the ini path checked
			// above.
			if(!keymapFile)	{
				downloadPath = AppSettings.dataDirectory + args[1] + "/"
					+ languageName + AppSettings.suffix;
			}
			else {
				downloadPath = AppSettings.dataDirectory +
					languageName + "/" +
					"velocity_" + languageName +
					AppSettings.fileExtension;
			}
			OutputStream outputStream = new FileOutputStream(downloadPath);
			byte[] buf = new byte[1024];
			//Get file size.
			long fileSize = entity.getContentLength();
			// fileSize is the content length, or -1 when unknown, in which case the size check
			// below fails; message 0 sets the dialog's total.
			Message message = new Message();
			message.what = 0;
			message.arg1 = (int) fileSize;
			handler.sendMessage(message);

			int bytesRead;
			while ((bytesRead = inputStream.read(buf)) != -1) {
				// Cancellation is checked once per 1024-byte chunk; it closes both streams and
				// removes the files before leaving the loop.
				if(isCancelled()) {
					outputStream.close();
					inputStream.close();
					deleteTargetFile();
					break;
				}
				currentDownloadSize += bytesRead;

				// Each chunk reports the running total, which onProgressUpdate forwards as message
				// 1.
				publishProgress(new Long[] {new Long(currentDownloadSize)});
				outputStream.write(buf, 0, bytesRead);
			}

			outputStream.flush();
			outputStream.close();
			inputStream.close();

			// Install downloaded file...
			message = new Message();
			message.what = 2;
			message.obj = "Installing...";
			handler.sendMessage(message);

			File downloadedFile = new File(downloadPath);
			// Only a file whose length matches the announced size is installed; 1,900,000 bytes
			// written against 2,048,000 announced is reported as incomplete.
			if(downloadedFile.exists() && (fileSize == downloadedFile.length()))
			{
				if(!keymapFile)	{
					// Enables the font under a key that includes args[1] and marks that language
					// loaded; the returned text contains Font and ends in successively.
					String s = "noema." + args[1] + "fontenabled";
					prefs.edit().putBoolean(s, true).commit();
					VelocityIMETrial.getAppSettings(context).
						setLanguageLoaded(args[1], true);
					return "Font file added successively";
				}
				else {
					String archiveName = "velocity_" + languageName +
						AppSettings.fileExtension;
					// The extraction text is returned as is, and onPostExecute treats it as
					// success only if it ends in successively; the archive and the
					// name-plus-fileExtension file are then deleted.
					String result = AppSettings.extractLanguageFile(archiveName, downloadPath);
					new File(downloadPath).delete();
					String s = AppSettings.dataDirectory +
								languageName + "/" +
								languageName + AppSettings.fileExtension;
					new File(s).delete();
					return result;
				}
			}
			else {
				deleteTargetFile();
				return languageName + " Not added. Error: file download incomplete ";
			}
		} catch (Exception e) {
			// Any failure removes partial files and returns Not added with the exception text.
			e.printStackTrace();

			deleteTargetFile();
			return languageName + " Not added. Error: " + e.toString();

		}
	}



	/**
	 * Keys are lowercase language names, matched against languageName.toLowerCase() in
	 * onPostExecute.
	 */
	private void loadFontNames() {
		fontNames.put("bengali", context.getResources().
				getString(R.string.bengali));
		fontNames.put("gujarati", context.getResources().
				getString(R.string.gujarati));
		fontNames.put("hindi", context.getResources().
				getString(R.string.hindi));
		fontNames.put("kannada", context.getResources().
				getString(R.string.kannada));
		fontNames.put("korean", context.getResources().
				getString(R.string.korean));
		fontNames.put("marathi", context.getResources().
				getString(R.string.marathi));
		fontNames.put("odia", context.getResources().
				getString(R.string.odia));
		fontNames.put("punjabi", context.getResources().
				getString(R.string.punjabi));
		fontNames.put("tamil", context.getResources().
				getString(R.string.tamil));
		fontNames.put("telugu", context.getResources().
				getString(R.string.telugu));
	}


	/**
	 * Accepting the offer starts a second task through the keymap constructor with no list dialog,
	 * passing the font URL and languageName as args[1], so the font lands in that language's
	 * folder. Any click dismisses the offer.
	 */
	public final void onClick(View v) {
		switch(v.getId()) {
			case R.id.alertdialog_acceptbutton :
				String languageCode = VelocityIMETrial.getAppSettings(context).
					getFirstEntry(languageName);
				String fontUrl = AppSettings.SERVER_URL
					+ languageCode + AppSettings.suffix;
				new FileDownloadTask(context, null, -1).execute(new String[] {fontUrl, languageName});
				break;
		}
		if(dialog != null) {
			dialog.dismiss();
		}
	}
}
