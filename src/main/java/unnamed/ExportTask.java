/*
 * Runs the data export off the UI thread. onPreExecute shows the activity's dialog 0.
 * doInBackground checks the SD card status and, only if that status contains "success", copies the
 * data; any status lacking "success" is written with writeErrorLog. onPostExecute then sets
 * RESULT_OK with the export_activity extra 123, dismisses the dialog and finishes the activity.
 */
package unnamed;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;

import com.evsalix.velocity.trial.ExportActivity;

public final class ExportTask extends AsyncTask<Object, Object, Object>
{
    private ExportActivity activity;

    @Override
    protected final void onPostExecute(Object result)
    {
        try
        {
            Intent intent = new Intent();
            intent.putExtra("export_activity", 123);
            activity.setResult(Activity.RESULT_OK, intent);
            activity.dismissDialog(0);
            activity.finish();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public ExportTask(ExportActivity activity)
    {
        super();
        this.activity = activity;
    }

    @Override
    protected final void onPreExecute()
    {
        super.onPreExecute();
        activity.showDialog(0);
    }

    @Override
    protected final Object doInBackground(Object... params)
    {
        return exportData();
    }

    private String exportData()
    {
        String status = null;
        try
        {
            status = AppSettings.getSdcardStatus();
            Intent intent = new Intent();
            intent.putExtra("export_activity", 123);
            activity.setResult(Activity.RESULT_OK, intent);
            // A failed card check skips the copy, so its status string is both logged and
            // returned.
            if (!status.contains("success"))
            {
                ExportActivity.writeErrorLog(status);
            }
            else
            {
                status = AppSettings.copyToSdCard();
                if (!status.contains("success"))
                {
                    ExportActivity.writeErrorLog(status);
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        // Null only when getSdcardStatus throws; onPostExecute does not look at this value.
        return status;
    }
}
