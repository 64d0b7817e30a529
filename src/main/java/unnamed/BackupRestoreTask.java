/*
 * Background task that copies language data between the app's data directory and external storage,
 * picked by the command string given to execute. onPreExecute shows a WaitDialog that can't be
 * cancelled. doInBackground copies through AppSettings.copyLanguageFiles and returns the command
 * joined with the copy result, which onPostExecute shows as a toast. After a restore it inspects
 * the restored folder and then starts an update activity, shows a network-error dialog, or writes
 * the restored keymap, dictionary and spell-check settings into the shared preferences.
 * lastCommand carries the command from the worker thread to onPostExecute.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Environment;
import android.view.View;
import android.widget.Toast;

import com.evsalix.velocity.trial.NGramUpdateActivity;
import com.evsalix.velocity.trial.UpdateActivity;
import com.evsalix.velocity.trial.VelocityIMETrial;

import java.io.File;

/**
 * Asynchronous task for backing up and restoring user data
 * 
 */
public final class BackupRestoreTask extends AsyncTask implements
		View.OnClickListener {
	private WaitDialog progressDialog;
	private Context context;
	/**
	 * Set on the worker thread and read in onPostExecute. If reading params throws, the exception
	 * is caught before this is set, so it stays null and the restore steps are skipped.
	 */
	private String lastCommand = null;
	private AppSettings manager = null;
	private SharedPreferences prefs = null;
	/**
	 * Network-error dialog; onClick closes it from either button.
	 */
	private MessageDialog dialog = null;


	public BackupRestoreTask(Context context, SharedPreferences prefs) {
		this.context = context;
		this.manager = VelocityIMETrial.getAppSettings(this.context);
		this.prefs = prefs;
	}

	/**
	 * Shows a non-cancelable wait dialog while data is copied
	 */
	@Override
	protected final void onPreExecute() {
		super.onPreExecute();
		progressDialog = new WaitDialog(context);
		// Back can't close the dialog while files are being copied.
		progressDialog.setCancelable(false);
		progressDialog.titleText.setText(context.getResources().getString(
				com.evsalix.velocity.trial.R.string.auth_waiting));
		progressDialog.messageText.setText(context.getResources().getString(
				com.evsalix.velocity.trial.R.string.copying_data));
		progressDialog.button.setVisibility(View.GONE);
		progressDialog.show();
	}

	/**
	 * Copies the data to the backup folder or back from it, depending on the command
	 */
	private String doBackupOrRestore(String... params) {
		String extStroageDir;
		String result = null;
		try {
			extStroageDir = Environment.getExternalStorageDirectory()
					.toString();
			lastCommand = params[0];
			// Any command containing "Creating backup" is a backup; every other command is handled
			// as a restore.
			if (params[0].contains("Creating backup")) {
				File _backupszipFolder = new File(extStroageDir
						+ AppSettings.imeDir);
				// An existing backup folder is deleted first, so the backup holds only the files
				// copied now.
				if (_backupszipFolder.exists()) {
					AppSettings.deleteRecursive(_backupszipFolder);
				}
				result = manager.copyLanguageFiles(
						AppSettings.dataDirectory, extStroageDir
								+ AppSettings.imeDir,
						lastCommand);

			} else {
				File subSdfile = new File(extStroageDir
						+ AppSettings.trialExternalDir);
				String subDir = extStroageDir
						+ AppSettings.imeDir;
				// A restore reads from the trialExternalDir folder when it exists and otherwise
				// from the imeDir backup folder.
				if (subSdfile.exists()) {
					result = manager.copyLanguageFiles(
							extStroageDir
									+ AppSettings.trialExternalDir, AppSettings.dataDirectory,
							lastCommand);
				} else {
					result = manager.copyLanguageFiles(subDir,
							AppSettings.dataDirectory, lastCommand);

				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Command and copy result joined as one string; this string is both the task result and
		// the toast text.
		return lastCommand + result;
	}

	/**
	 * Reports the result and, after a restore, starts the needed update
	 */
	@Override
	protected final void onPostExecute(Object resultObj) {
		String result = (String) resultObj;
		try {
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			Toast.makeText(context, "" + result, Toast.LENGTH_LONG).show();
			String extStroageDir = Environment.getExternalStorageDirectory()
					.toString();
			File _backupszipFolder = new File(extStroageDir
					+ AppSettings.trialExternalDir);
			// The trialExternalDir folder is removed after either operation, including after a
			// restore that read from it.
			if (_backupszipFolder.exists())
				AppSettings.deleteRecursive(_backupszipFolder);
			if (lastCommand != null && lastCommand.contains("Retriving backup")) {
				String subDir = extStroageDir
						+ AppSettings.imeDir;
				// The checks run in order and the first match wins: an ini backup file, then
				// trained prime files, then a small frequser file. Only when none matches are the
				// restored settings copied into prefs.
				if (hasBackupFile(subDir)) {
					if (AppSettings.isOnline(context)) {
						Intent updateIntent = new Intent();
						updateIntent.setClass(context, UpdateActivity.class);
						context.startActivity(updateIntent);
					} else {
						dialog = DialogFactory.createDialog(
								DialogId.DIALOG_NETWORK_ERR_IN_UPDATE_ID,
								context, null, this);
						dialog.show();
					}
				} else if (hasTrainedPrimeFiles(subDir)) {
					if (AppSettings.isOnline(context)) {
						startNGramUpdate();
					} else {
						dialog = DialogFactory.createDialog(
								DialogId.DIALOG_NETWORK_ERR_IN_UPDATE_ID,
								context, null, this);
						dialog.show();
					}
				} else if (hasSmallFrequserFiles(subDir)) {
					// Set to false before the n-gram update is offered, so it runs whether or not
					// the device is online now.
					prefs.edit().putBoolean(
							"noema.trigramupdated2.1.3", false).commit();
					if (AppSettings.isOnline(context)) {
						startNGramUpdate();
					} else {
						dialog = DialogFactory.createDialog(
								DialogId.DIALOG_NETWORK_ERR_IN_UPDATE_ID,
								context, null, this);
						dialog.show();
					}
				} else {

					// Only when the active name is a language directory is the restored ini
					// loaded. Its keymap, entry code and spell-check mode are then copied into
					// prefs, together with the dictionary name stripped of whitespace and
					// lowercased, e.g. "US English" becomes "usenglish". A reload flag is also set
					// to true.
					String file = manager.getActiveName();

					if (manager.isLanguageDirectory(file)) {
						manager.loadIni(AppSettings.iniPath);
						String backUpKeymapname = manager
								.getActiveKeymap();
						prefs.edit().putString("noema.activekeymap",
								backUpKeymapname).commit();

						String backUpDictionname = manager
								.getActiveName().replaceAll("\\s", "")
								.toLowerCase();
						prefs.edit().putString("noema.activecontext",
								backUpDictionname).commit();

						String backUpdictionFilename = manager
								.getActiveEntry();
						prefs.edit().putString(
								"noema.activecontextcode", backUpdictionFilename)
								.commit();

						boolean backUpSpell = AppSettings.isSpellCheckMode();
						prefs
								.edit()
								.putBoolean(
										"noema.spellcheck2", backUpSpell).commit();
						prefs
								.edit()
								.putBoolean(
										"noema.reloadvelocity", true).commit();

					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Checks whether a backup file is available in the specified directory
	 * 
	 */
	private static boolean hasBackupFile(String dir) {
		File mediaFolder = new File(dir);
		// File.list returns null when the folder is missing or isn't a directory, which counts as
		// no backup.
		String names[] = mediaFolder.list();
		if (names != null) {
			// Any file ending in iniExtension counts, unless its name contains the excluded
			// substring.
			for (int i = 0; i < names.length; i++)
				if (names[i].endsWith(AppSettings.iniExtension)
						&& !names[i].contains("velocity"))
					return true;
		}
		return false;
	}

	/**
	 * Checks whether trainedPrime file is available in the specified directory
	 * 
	 */
	private static boolean hasTrainedPrimeFiles(String dir) {
		File mediaFolder = new File(dir);
		String names[] = mediaFolder.list();
		if (names != null) {
			for (int i = 0; i < names.length; i++) {
				// dir and the name are joined without a separator, so dir must end with a slash
				// for the subfolders to be found.
				File subSdfile = new File(dir + names[i]);
				if (subSdfile.isDirectory()) {
					String subNames[] = subSdfile.list();
					if (subNames != null) {
						for (int j = 0; j < subNames.length; j++) {
							// Only one level of subfolders is searched, and one file with either
							// suffix is enough.
							if (subNames[j]
									.endsWith("-btrainedprime.fac")
									|| subNames[j]
											.endsWith("-ptrainedprime.fac")) {
								return true;
							}
						}
					}
				}
			}

		}
		return false;
	}

	/**
	 * Checks whether a small frequser file is available in the specified directory
	 * 
	 */
	private static boolean hasSmallFrequserFiles(String dir) {
		File mediaFolder = new File(dir);
		String names[] = mediaFolder.list();
		if (names != null) {
			for (int i = 0; i < names.length; i++) {
				File subSdfile = new File(dir + names[i]);
				if (subSdfile.isDirectory()) {
					String subNames[] = subSdfile.list();
					if (subNames != null) {
						for (int j = 0; j < subNames.length; j++) {
							if (subNames[j]
									.endsWith("-enus-frequser.fac")
									|| subNames[j]
											.endsWith("-enuk-frequser.fac")) {
								String frequserFilePath = dir + names[i] + "/"
										+ subNames[j];
								File _frequser = new File(frequserFilePath);
								// A frequser file counts only at 60000 bytes or less, e.g. a
								// 58000-byte file matches, while a 61000-byte file is skipped and
								// the search goes on.
								if (_frequser.length() <= 60000L) {
									return true;
								}
							}
						}
					}
				}
			}

		}
		return false;
	}

	/**
	 * Starting the ngram update activity
	 * 
	 */
	private void startNGramUpdate() {
		Intent ngramIntent = new Intent();
		ngramIntent.setClass(context, NGramUpdateActivity.class);
		context.startActivity(ngramIntent);
	}

	/**
	 * Runs the backup or restore in the background
	 */
	@Override
	protected final Object doInBackground(Object... params) {
		// The cast needs the argument array itself to be a String[], e.g. execute(new String[]
		// {command}).
		return doBackupOrRestore((String[]) params);
	}

	public final void onClick(View view) {
		// Both buttons only close the network dialog; nothing is retried.
		switch (view.getId()) {
		case com.evsalix.velocity.trial.R.id.alertdialog_cancelbutton:
		case com.evsalix.velocity.trial.R.id.alertdialog_acceptbutton:
			dialog.dismiss();
			break;
		default:
			break;
		}
	}

}
