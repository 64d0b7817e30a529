/*
 * Downloads the server's list of language names on a worker thread while a cancelable wait dialog
 * shows, then hands the names not already installed to the callback. Cancelling through the
 * dialog's button or by cancelling the dialog interrupts the task. A cancelled task does not reach
 * onPostExecute, so the callback is not called then. Failures come back as a one-element list
 * holding an "error : " message, not as an exception.
 */
package unnamed;

import android.content.Context;
import android.os.AsyncTask;

import com.evsalix.velocity.trial.R;
import com.evsalix.velocity.trial.VelocityIMETrial;

import java.net.SocketTimeoutException;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public final class LanguageListTask extends AsyncTask {
    private Context context = null;
    /**
     * Read once at construction, so languages installed while the task runs are still offered.
     */
    private ArrayList installedLanguages = null;
    private String[] languageLines = null;

    /**
     * Package-private so the cancel button handler can dismiss it.
     */
    WaitDialog loadingDialog;

    private ListCallback listener;

    public LanguageListTask(Context context, ListCallback callback) {
        this.context = context;
        this.listener = callback;
        this.installedLanguages = VelocityIMETrial.getAppSettings(this.context).getInstalledLanguages();
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        this.loadingDialog = new WaitDialog(this.context);
        this.loadingDialog.setCancelable(true);
        this.loadingDialog.titleText.setText(R.string.auth_waiting);
        this.loadingDialog.messageText.setText(this.context.getResources().getString(R.string.retrieving_list));
        this.loadingDialog.button.setOnClickListener(new CancelButtonListener(this));
        this.loadingDialog.setOnCancelListener(new CancelDialogListener(this));
        this.loadingDialog.show();
    }

    @Override
    protected Object doInBackground(Object... args) {
        return fetchLanguageList();
    }

    @Override
    protected void onPostExecute(Object result) {
        ArrayList languageList = (ArrayList) result;

        this.loadingDialog.dismiss();
        // The list is never null; it may be empty or hold a single error entry.
        this.listener.onResult(languageList);
    }

    private ArrayList fetchLanguageList() {
        ArrayList languages = new ArrayList();

        String serverMessage;
        try {
            HttpPost httpPost = new HttpPost(AppSettings.languageNamesFile);
            HttpParams httpParams = new BasicHttpParams();
            // Connection timeout is 25 s and socket read timeout is 30 s.
            HttpConnectionParams.setConnectionTimeout(httpParams, 25000);
            HttpConnectionParams.setSoTimeout(httpParams, 30000);
            HttpResponse response = new DefaultHttpClient(httpParams).execute(
                    httpPost);
            HttpEntity entity = response.getEntity();
            serverMessage = EntityUtils.toString(entity);

            // Checked once, after the whole body has been read.
            if (isCancelled()) {
                languages.add("error : Get Language list downloads cancelled");
                return languages;
            }
        } catch (SocketTimeoutException e) {
            // A SocketTimeoutException gives the "Connection Timeout" entry; any other failure
            // gives "Can't connect to server".
            e.printStackTrace();
            languages.add("error : Connection Timeout");
            return languages;
        } catch (Exception e) {
            e.printStackTrace();
            languages.add("error : Can't connect to server");
            return languages;
        }

        // A response with no line separator, even one holding a single valid line, yields an empty
        // list.
        if (serverMessage == null || !serverMessage.contains(DialogFactory.newLine))
            return languages;

        this.languageLines = serverMessage.trim().split(DialogFactory.newLine);
        if (this.languageLines != null) {
            for (String line : this.languageLines) {
                // A line without ':', such as a blank line, names no language. Only the text before
                // the first ':' is kept as the language name.
                if (line.indexOf(':') == -1)
                    continue;
                // A line "french:xx" keeps "french", which capitalize formats before the installed
                // names are checked; a name repeated in the response is added each time.
                line = line.substring(0, line.indexOf(':'));
                line = AppSettings.capitalize(line);

                if (!this.installedLanguages.contains(line))
                    languages.add(line);
            }
        }

        return languages;
    }
}
