package unnamed;

import android.content.DialogInterface;

import com.evsalix.velocity.trial.VelocityIMETrial;

/**
* The listener for selection of n-gram language for the trial app on ListView of languages. 
*/
public final class TrialChoiceClickListener implements DialogInterface.OnClickListener {
	
	/**
	* The VelocityIMETrial context where this listener is set.
	*/
	private VelocityIMETrial trial;

	/**
	* The array of languages
	*/
	private final CharSequence[] items;

	/**
	 * Instantiates a new trial choice click listener.
	 *
	 * @param trial the VelocityIMETrial context where this listener is set.
	 * @param items the array of languages.
	 */
	public TrialChoiceClickListener(VelocityIMETrial trial, CharSequence[] items) {
	    this.trial = trial;
        this.items = items;
	}

	/* (non-Javadoc)
	 * @see android.content.DialogInterface.OnClickListener#onClick(android.content.DialogInterface, int)
	 */
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		 // which must index items. The label is passed unchanged, without the lowercasing and
		 // whitespace removal used for voice data downloads.
		 VelocityIMETrial.reloadIfNeeded(trial, items[which].toString());
		 // The stored language dialog is closed, not the dialog argument, so it must not be null
		 // here.
		 VelocityIMETrial.getLanguageDialog(trial).dismiss();
	}
}
