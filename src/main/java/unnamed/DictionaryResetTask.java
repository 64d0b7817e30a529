/*
 * Resets dictionary files on a worker thread while a non-cancelable wait dialog shows. It then
 * reports the outcome as a toast and, for error messages, as an error dialog that this object
 * closes through its own click handler. The mode picks what is removed: 0 replaces the active
 * files with a new user frequency file, 1 deletes the custom files, and 2 does both. The same
 * steps run again in the external storage copy of the dictionary directory when that copy exists.
 * Failures are returned as message text, not thrown.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Environment;
import android.view.View;
import android.widget.Toast;

import com.evsalix.velocity.trial.R;
import com.evsalix.velocity.trial.VelocityIMETrial;

import java.io.File;

public final class DictionaryResetTask extends AsyncTask implements View.OnClickListener {
    private WaitDialog progressDialog;
    private AppSettings settings = null;
    private SharedPreferences prefs = null;
    private Context context;
    private MessageDialog resultDialog = null;

    /**
     * Only modes 1 and 2 are named here; mode 0 appears only as a literal in resetDictionary.
     */
    private int modeUser = 1;
    private int modeBoth = 2;
    private int mode;

    public DictionaryResetTask(int mode, Context context, SharedPreferences prefs) {
        this.mode = mode;

        this.context = context;
        this.settings = VelocityIMETrial.getAppSettings(this.context);
        this.prefs = prefs;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        this.progressDialog = new WaitDialog(this.context);
        this.progressDialog.setCancelable(false);
        // With the title and button hidden and cancel disabled, the user cannot close the dialog
        // until the task ends.
        this.progressDialog.titleText.setVisibility(View.GONE);
        this.progressDialog.messageText.setText(this.context.getResources()
                .getString(R.string.resetting_dictionary_please_wait));
        this.progressDialog.button.setVisibility(View.GONE);
        this.progressDialog.show();
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return resetDictionary();
    }

    @Override
    protected void onPostExecute(Object result) {
        String resultMessage = (String) result;

        try {
            if ((this.progressDialog != null) && (this.progressDialog.isShowing())) {
                this.progressDialog.dismiss();
                this.progressDialog = null;
            }

            if (resultMessage != null) {
                Toast toast = Toast.makeText(this.context, resultMessage, Toast.LENGTH_LONG);
                toast.show();
            }

            // Any message containing "error", such as the "Reset error: ..." strings, also opens
            // the error dialog; "Reset successful" shows only the toast.
            if (resultMessage.contains("error")) {
                this.resultDialog = DialogFactory.createDialog(DialogId.DIALOG_RESET_DICTIONARY_ERR_ID, this.context,
                        resultMessage, this);
                this.resultDialog.show();
            }
        } catch (Exception ignored) {
        }
    }

    private String resetDictionary() {
        String resetResult = null;

        try {
            String locale = this.settings.getActiveEntry();
            // Whitespace is stripped and the name lowercased, so "My Dict" gives the prefix
            // "mydict" and the directory dataDirectory + "mydict/".
            String dicPrefix = this.settings.getActiveName().replaceAll("\\s", "").toLowerCase();
            String dicDir = AppSettings.dataDirectory + dicPrefix + "/";
            File dicDirFile = new File(dicDir);

            if (!dicDirFile.isDirectory()) {
                return "Reset error: " + dicDir + " directory not found";
            }

            if ((this.mode == 0) || (this.mode == this.modeBoth)) {
                this.settings.deleteActiveFiles(dicDirFile);

                // The new user frequency file is created with the byte length of the trained file,
                // which File.length reports as 0 when that file does not exist.
                String dicFile = dicDir + dicPrefix + "-" + locale + "-freqtrained.fac";
                long size = new File(dicFile).length();

                dicFile = dicDir + dicPrefix + "-" + locale + "-frequser.fac";
                AppSettings.createFrequencyFile(dicFile, size);
            }

            if ((this.mode == this.modeUser) || (this.mode == this.modeBoth)) {
                AppSettings.deleteCustomFiles(dicDirFile);
            }

            // commit() writes synchronously on this worker thread after the file changes, so the
            // flag is stored before the result is reported.
            this.prefs.edit().putBoolean("noema.reloadvelocity", true).commit();

            if (AppSettings.isExternalMounted()) {
                String sdcardVelDir = Environment.getExternalStorageDirectory().toString();
                String dicDownloadDir = sdcardVelDir + AppSettings.externalDataDir + dicPrefix + "/";
                File dicDownloadDirFile = new File(dicDownloadDir);
                if ((dicDownloadDirFile.exists()) && (dicDownloadDirFile.isDirectory())) {
                    if ((this.mode == 0) || (this.mode == this.modeBoth)) {
                        this.settings.deleteActiveFiles(dicDownloadDirFile);

                        // The size is still read from the trained file in the internal directory,
                        // while the new user file is created in the external one.
                        String dicFile = dicDir + dicPrefix + "-" + locale + "-freqtrained.fac";
                        long size = new File(dicFile).length();

                        dicFile = dicDownloadDir + dicPrefix + "-" + locale + "-frequser.fac";
                        AppSettings.createFrequencyFile(dicFile, size);
                    }

                    if ((this.mode == this.modeUser) || (this.mode == this.modeBoth)) {
                        AppSettings.deleteCustomFiles(dicDownloadDirFile);
                    }
                }
            }

            resetResult = "Reset successful";
        } catch (Exception e) {
            e.printStackTrace();
            resetResult = "Reset error: " + e.toString();
        }
        return resetResult;
    }

    /**
     * Closes the wait dialog on cancellation, because AsyncTask does not run onPostExecute for a
     * cancelled task.
     */
    protected void onCancelled() {
        if ((this.progressDialog != null) && (this.progressDialog.isShowing())) {
            this.progressDialog.dismiss();
            this.progressDialog = null;
        }
        super.onCancelled();
    }

    /**
     * Both buttons of the error dialog only close it; resultDialog is set only after that dialog
     * has been created.
     */
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.alertdialog_acceptbutton:
            case R.id.alertdialog_cancelbutton:
                this.resultDialog.dismiss();
                break;
        }
    }
}
