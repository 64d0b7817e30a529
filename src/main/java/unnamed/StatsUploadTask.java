/*
 * Reads seven usage counters from the trial's preferences in the background, with 0 for any that
 * are absent, and sends them as strings along with the license key and installer tag through
 * AppSettings.sendKeyPressStats. The returned value becomes the task's result. On the UI thread,
 * onPostExecute starts fetchTransferStatsFor only when that result equals "success", ignoring
 * case, and calls clearTransferStarted whatever the response was.
 */
package unnamed;

import android.os.AsyncTask;

import com.evsalix.velocity.trial.VelocityIMETrial;

/**
* The task for uploading the usage stats of the trial app.
*/
public final class StatsUploadTask extends AsyncTask {

	/**
	* The context of the VelocityIMETrial.
	*/
	private VelocityIMETrial trial;
	
	/**
	 * Instantiates a new stats upload task.
	 *
	 * @param trial context of the VelocityIMETrial
	 */
	public StatsUploadTask(VelocityIMETrial trial) {
	    this.trial = trial;
    }

	/* (non-Javadoc)
	 * @see android.os.AsyncTask#doInBackground(java.lang.Object[])
	 */
	@Override
  protected final Object doInBackground(Object... params) {
      final String totalchars, keyspressed, totalwords, nextwords, wordcompletion,
      totalwordcompletion, commitcount;
      totalchars = String.valueOf(VelocityIMETrial.getPrefs(trial).
          getInt("noema.totalchars", 0));
      keyspressed = String.valueOf(VelocityIMETrial.getPrefs(trial).
          getInt("noema.keyspressed", 0));
      totalwords = String.valueOf(VelocityIMETrial.getPrefs(trial).
          getInt("noema.totalwords", 0));
      nextwords = String.valueOf(VelocityIMETrial.getPrefs(trial).
          getInt("noema.nextwords", 0));
      wordcompletion = String.valueOf(VelocityIMETrial.getPrefs(trial).
          getInt("noema.wordcompletion", 0));
      totalwordcompletion = String.valueOf(VelocityIMETrial.getPrefs(trial).
          getInt("noema.totalwordcompletion", 0));
      commitcount = String.valueOf(VelocityIMETrial.getPrefs(trial).
          getInt("noema.commitCount", 0));
      // Loads the license info only when no key is held yet, so the send below has a key to pass.
      if(VelocityIMETrial.getLicenseKey(trial) == null)
        VelocityIMETrial.loadLicenseInfoFor(trial);
      return AppSettings.sendKeyPressStats(VelocityIMETrial.getLicenseKey(trial),
    		VelocityIMETrial.getInstallerTag(trial), totalchars, keyspressed, totalwords,
          nextwords, wordcompletion, totalwordcompletion, commitcount);
    }
    
	/* (non-Javadoc)
	 * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
	 */
	@Override
    protected final void onPostExecute(Object result) {
      final String serverResponse = (String) result;
// Exceptions from the fetch or the clear are printed and swallowed, so they never reach the caller
// of onPostExecute.
try{  
      // The null check comes first, so a send that returned no response skips the fetch instead of
      // throwing.
      if (serverResponse != null 
      && serverResponse.equalsIgnoreCase("success")) {
        VelocityIMETrial.fetchTransferStatsFor(trial);
      }
      VelocityIMETrial.clearTransferStarted(trial);
    }catch(Exception e) {
       e.printStackTrace();
    }
    }
}
