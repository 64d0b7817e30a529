package unnamed;

import android.os.AsyncTask;

import com.evsalix.velocity.trial.R;
import com.evsalix.velocity.trial.VelocityIMESettings;
import com.evsalix.velocity.trial.VelocityIMETrial;

/**
* The task which checks the trial evaluation state of the application in background.
* When the evaluation has expired, it disables word mode and gestures and opens the settings once.
*/
public final class TrialCheckTask extends AsyncTask {

	/**
	* Context of the VelocityIMETrial from where the task was called.
	*/
	private VelocityIMETrial trial;

	/**
	 * Instantiates a new trial check task.
	 *
	 * @param trial Context of the VelocityIMETrial from where the task was called.
	 */
	public TrialCheckTask(VelocityIMETrial trial) {
	    this.trial = trial;
    }

	/**
	 * Fetch the evaluation status of the app.
	 * 
	 * @return "true" if the evaluation is still valid, else "false"
	 */
	private String fetchEvaluation() {
	    // Starts as "false", so a failed request or any exception yields "false", which
	    // onPostExecute treats as expired.
	    String evaluationState = "false";
	    try {
          // Key and device id are loaded only when either is missing.
          if(VelocityIMETrial.getLicenseKey(trial) == null ||
              VelocityIMETrial.getDeviceId(trial) == null)
            VelocityIMETrial.loadLicenseInfoFor(trial);
          final String response = AppSettings.getActivationDate(VelocityIMETrial.getLicenseKey(trial),
              VelocityIMETrial.getDeviceId(trial), "");
          final long validity = AppSettings.daysUntil(response);
          // Any positive validity counts as valid, even when the response holds "error"; in that
          // case the stored evaluation is cleared instead of saved.
          if (validity > 0) {
        	evaluationState = "true";
            if(!response.contains("error")){
              final String encrypted = ImeSwitchHelper.encrypt(
                 trial.getResources().getString(R.string.noema123), response);
              // If encryption returns null, the previously stored value is kept.
              if (encrypted != null)
              VelocityIMETrial.getPrefs(trial).edit().putString("noema.evaluation", encrypted).commit();
            } else {
              VelocityIMETrial.getPrefs(trial).edit().putString("noema.evaluation", null).commit();
            }

          }
        } catch (Exception e) {
          trial.isDisabled();
        }
        return evaluationState;
    }
	
	/* (non-Javadoc)
	 * @see android.os.AsyncTask#doInBackground(java.lang.Object[])
	 */
	@Override
  protected final Object doInBackground(Object... evaluation) {
    return fetchEvaluation();
  }

	/* (non-Javadoc)
	 * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
	 */
	@Override
  protected final void onPostExecute(Object result) {
	    final String evaluationResult = (String) result;
	try{  
	    // Only "false" or "true", ignoring case, triggers a branch; null or other text only clears
	    // the running flag.
	    if (evaluationResult != null 
	    && evaluationResult.equalsIgnoreCase("false")) {
        	// Composing text is committed only when there is a connection; composing, word mode
        	// and text input mode are then cleared, and gestures turned off.
        	if(VelocityIMETrial.getInputConnection(trial) != null)
            VelocityIMETrial.commitComposingFor(trial, VelocityIMETrial.getInputConnection(trial));
            VelocityIMETrial.clearComposingFor(trial);
            VelocityIMETrial.setWordMode(trial, false);
            VelocityIMETrial.clearTextInputMode(trial);
        	
        	VelocityIMETrial.getPrefs(trial).edit().putBoolean("noema.gesture", false).commit();
        	

			// This flag makes the settings launch happen only once; open dialogs close first, and
			// the flag is stored after launching.
			if(!VelocityIMETrial.getPrefs(trial).getBoolean("noema.expired_dialog", false)) {
            if ((VelocityIMETrial.getLanguageDialog(trial) != null) && VelocityIMETrial.getLanguageDialog(trial).isShowing())
              VelocityIMETrial.getLanguageDialog(trial).dismiss();
            if (VelocityIMETrial.getOptionsDialog(trial) != null)
              VelocityIMETrial.getOptionsDialog(trial).dismiss();
      		
			trial.launchActivity(VelocityIMESettings.class);
			VelocityIMETrial.getPrefs(trial).edit().putBoolean("noema.expired_dialog", true).commit();
        	}
      } else if(evaluationResult != null 
      && evaluationResult.equalsIgnoreCase("true")) {
    	// Word mode returns only in text input mode; gestures follow the stored preference, which
    	// the expired branch set to false.
    	if(VelocityIMETrial.isTextInputMode(trial)) {
      	  VelocityIMETrial.setWordMode(trial, true);
      		
      	  KeyboardManager.gestureEnabled= VelocityIMETrial.getPrefs(trial).getBoolean("noema.gesture", false);
      	}
      }
	    // This sits inside the try, so an exception in either branch leaves the running flag set.
	    VelocityIMETrial.clearEvaluationRunning(trial);
    } catch (Exception e) {
       e.printStackTrace();
    }
  }
}
