/*
 * Downloads each language listed by UpdateActivity, active language first, and streams it to a
 * file under the app data directory. It then extracts the file, moves the language files into
 * place and runs VelocityJNI.startUpdate on them. onPreExecute shows a cancellable horizontal
 * progress dialog, and doInBackground runs the loop while publishing percentage progress.
 * onPostExecute reloads the ini and sets reload flags when the final result reports success. Both
 * dialog cancel paths and every error path call cleanUp, which resets the updated count, deletes
 * the current language's folder and dismisses the dialog.
 */
package unnamed;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.evsalix.velocity.trial.R;
import com.evsalix.velocity.trial.UpdateActivity;
import com.evsalix.velocity.trial.VelocityIMETrial;
import com.evsalix.velocity.trial.VelocityJNI;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketTimeoutException;
import java.util.Collections;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public final class LanguageUpdateTask extends AsyncTask<String, Integer, String> {

    private UpdateActivity activity;
    private Context context = null;
    private ProgressDialog progressDialog = null;
    /**
     * Code of the language being processed; cleanUp uses it to choose the folder to delete, and it
     * is null before the first pass.
     */
    private String languageCode = null;

    @Override
    protected final String doInBackground(String... params) {
        return downloadLanguages();
    }

    @Override
    protected final void onPostExecute(String result) {
        try {
            // result comes from the last language processed, so an earlier language's success
            // doesn't trigger the reload here.
            if (result.contains("successively")) {
                VelocityIMETrial.getAppSettings(activity.getApplicationContext()).loadIni(AppSettings.iniPath);
                UpdateActivity.getPrefs(activity).edit().putBoolean("noema.reloadvelocity", true).commit();
                UpdateActivity.getPrefs(activity).edit().putBoolean("noema.trigramupdated2.1.3", true).commit();
            }
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        } catch (Exception e) {}
    }

    @Override
    protected final void onProgressUpdate(Integer... progress) {
        String value = "";
        // Only the first value is used, because the loop breaks after one element.
        for (int i = 0; i < progress.length; i++) {
            value = progress[i] + "";
            break;
        }
        // The value is the percentage of languages finished before the current one; for example,
        // index 1 of 4 shows 25.
        progressDialog.setProgress(Integer.parseInt(value));
    }

    public LanguageUpdateTask(UpdateActivity activity, Context context) {
        this.activity = activity;
        this.context = context;
    }

    @Override
    protected final void onPreExecute() {
        super.onPreExecute();
        // The dialog is built on the UI thread before doInBackground starts; UpdateConfirmListener
        // passes the activity as context so it can host a dialog.
        progressDialog = new ProgressDialog(context);

        /*** Setting progress dialog ***/
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setIcon(R.drawable.velocity_icon);
        progressDialog.setTitle(R.string.update_activity);
        progressDialog.setMessage("This may take some time, please wait...");
        // Being cancelable lets the back key reach CancelTaskCancelListener, while the negative
        // button takes the same path through CancelTaskClickListener.
        progressDialog.setCancelable(true);
        progressDialog.setButton(AlertDialog.BUTTON_NEGATIVE,
                "Cancel", new CancelTaskClickListener(this));
        progressDialog.setOnCancelListener(new CancelTaskCancelListener(this));
        progressDialog.show();
    }

    /**
     * Sets UpdateActivity's updated count to 0, deletes dataDirectory/<languageCode>/ and
     * dismisses the dialog; it is called by both cancel listeners and by the download loop on
     * cancellation or error.
     */
    final void cleanUp() {
        UpdateActivity.setUpdatedCount(0);

        String path = AppSettings.dataDirectory + languageCode + "/";
        File dir = new File(path);
        AppSettings.deleteRecursive(dir);

        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    private String downloadLanguages() {
        String result = null;
        String path = null;
        String fullPath = null;
        String urlText = null;
        String nameZip;
        try {
            // The active language is read from the "noema2" preferences and its file is swapped to
            // the front so it downloads first.
            SharedPreferences prefs = activity.getSharedPreferences(
                    "noema2",
                    Context.MODE_PRIVATE);
            String currentVelocityLanguage = prefs.getString("noema.activecontext", null);

            if (currentVelocityLanguage != null) {
                String fileName = currentVelocityLanguage + UpdateActivity.getIniExtension(activity);
                int languageIndex = UpdateActivity.getLanguageFiles(activity).indexOf(fileName);
                if (languageIndex != -1) {
                    Collections.swap(UpdateActivity.getLanguageFiles(activity), 0, languageIndex);
                }
            }
            for (int i = 0; i < UpdateActivity.getLanguageFiles(activity).size(); i++) {
                // Strips the last four characters and lower-cases the rest, so a name like
                // "AB.xyz" yields "ab".
                languageCode = ((String) UpdateActivity.getLanguageFiles(activity).get(i))
                        .substring(0, ((String) UpdateActivity.getLanguageFiles(activity).get(i)).length() - 4).toLowerCase();

                fullPath = AppSettings.dataDirectory + languageCode + "/"
                        + languageCode + AppSettings.iniExtension;

                File file = new File(fullPath);
                urlText = AppSettings.languagesLayoutsUrl + "velocity_"
                        + languageCode + AppSettings.fileExtension;
                path = AppSettings.dataDirectory + languageCode + "/";
                File dir = new File(path);
                // mkdir creates only the last level, so dataDirectory must already exist.
                dir.mkdir();

                // Each language gets a new client with a 10 s connect and 15 s read timeout; a
                // timeout throws out of the loop, so the remaining languages are skipped.
                HttpPost post = new HttpPost(urlText);

                HttpParams httpParameters = new BasicHttpParams();
                int timeoutConnection = 10000;
                HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
                int timeoutSocket = 15000;
                HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
                DefaultHttpClient client = new DefaultHttpClient(httpParameters);

                HttpResponse serverResponse = client.execute(post);
                HttpEntity entity = serverResponse.getEntity();

                InputStream inputStream = new BufferedInputStream(entity.getContent(), 8192);

                String langFilePath = AppSettings.dataDirectory +
                        languageCode + "/velocity_" +
                        languageCode + UpdateActivity.getVcdExtension(activity);
                // The download goes to velocity_<code><vcd extension> inside the language folder,
                // replacing any earlier file there.
                OutputStream os = new FileOutputStream(langFilePath);

                byte buffer[] = new byte[1024];
                int amount = 0;
                // Copies in 1 KB chunks and checks for cancellation after each read; on cancel it
                // closes both streams, cleans up and returns the current result, which is null if
                // no language has finished.
                while (true) {
                    amount = inputStream.read(buffer);
                    if (amount == -1)
                        break;
                    if (isCancelled()) {
                        os.close();
                        inputStream.close();
                        cleanUp();
                        return result;
                    }
                    // Progress stays the same for every chunk of one language and rises only
                    // between languages.
                    publishProgress((i * 100) / UpdateActivity.getLanguageFiles(activity).size());
                    os.write(buffer, 0, amount);
                }
                os.flush();
                os.close();
                inputStream.close();

                nameZip = "velocity_" + languageCode + UpdateActivity.getVcdExtension(activity);
                path = langFilePath;
                // extractLanguageFile gets the archive name and its path; a result ending in
                // "successively" means success, and any other text is kept as the result.
                result = AppSettings.extractLanguageFile(nameZip, path);

                // The downloaded archive is deleted whatever the extraction result.
                new File(path).delete();
                if (result.endsWith("successively")) {
                    UpdateActivity.setUpdatedCount(UpdateActivity.getUpdatedCount() + 1);
                    path = AppSettings.dataDirectory
                            + languageCode + "/";

                    UpdateActivity.moveLanguageFiles(activity, languageCode, (path));

                    String tlmDataPath = VelocityIMETrial.getAppSettings(activity.getApplicationContext()).getFirstEntry(languageCode);
                    // A failed native update clears this language's folder and the updated count,
                    // reports the failure, and the loop continues with the next language.
                    if (!VelocityJNI.startUpdate(
                            AppSettings.dataDirectory + languageCode + "/",
                            languageCode,
                            tlmDataPath
                    )) {
                        cleanUp();
                        result = languageCode + " Not added. Error: update failed";
                        continue;
                    }
                    fullPath = AppSettings.dataDirectory + languageCode + "/"
                            + languageCode + AppSettings.fileExtension;
                    // After a successful native update, the file with fileExtension is removed
                    // from the language folder.
                    new File(fullPath).delete();
                    VelocityIMETrial.getAppSettings(activity.getApplicationContext());
                    // A language that is already loaded is unloaded and installed again so the
                    // updated data is used.
                    if (AppSettings.isLoadedLanguage(languageCode)) {
                        VelocityIMETrial.getAppSettings(activity.getApplicationContext()).unloadLanguage(languageCode);
                        VelocityIMETrial.getAppSettings(activity.getApplicationContext()).installLanguage(languageCode);
                    }
                }
            }
        } catch (SocketTimeoutException e) {
            // Any exception ends the whole loop: later languages are not tried, and cleanUp
            // removes only the failing language's folder.
            cleanUp();
            result = languageCode + "Not added. Error: " + e.toString();
        } catch (Exception ex) {
            cleanUp();
            result = languageCode + " Not added. Error: " + ex.toString();
        }
        return result;
    }
}
