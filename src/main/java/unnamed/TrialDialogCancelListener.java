package unnamed;

import android.content.DialogInterface;

import com.evsalix.velocity.trial.VelocityIMETrial;

/**
* The listener for cancelling the option dialog window for the trial app.
*/
public final class TrialDialogCancelListener implements DialogInterface.OnCancelListener {
    /**
    * The VelocityIMETrial instance where this listener is set. 
    */
	private VelocityIMETrial trial;

	/**
	 * Instantiates a new trial dialog cancel listener.
	 *
	 * @param trial the VelocityIMETrial instance where this listener is set 
	 */
	public TrialDialogCancelListener(VelocityIMETrial trial) {
        this.trial = trial;
	}

	/* (non-Javadoc)
	 * @see android.content.DialogInterface.OnCancelListener#onCancel(android.content.DialogInterface)
	 */
	@Override
	public final void onCancel(DialogInterface dialog) {
		// The cancelled dialog is closed, and the language dialog is closed too if it is still
		// showing, so cancelling options leaves no language list open.
		dialog.dismiss();
		if ((VelocityIMETrial.getLanguageDialog(trial) != null) && VelocityIMETrial.getLanguageDialog(trial).isShowing())
		VelocityIMETrial.getLanguageDialog(trial).dismiss();
	}
}
