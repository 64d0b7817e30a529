package unnamed;

import android.content.DialogInterface;

import com.evsalix.velocity.trial.NGramUpdateActivity;

/**
* The listener for NGram update progress cancel action on NGramUpdateActivity.
*/
public final class NGramProgressCancelListener implements DialogInterface.OnCancelListener {

	/**
	* The activity where this listener is set.
	*/
	private NGramUpdateActivity activity;

	/**
	 * Instantiates a new n gram progress cancel listener.
	 *
	 * @param activity the activity where this listener is set.
	 */
	public NGramProgressCancelListener(NGramUpdateActivity activity) {
	    this.activity = activity;
    }

	/* (non-Javadoc)
	 * @see android.content.DialogInterface.OnCancelListener#onCancel(android.content.DialogInterface)
	 */
	@Override
	public final void onCancel(DialogInterface dialog) {
		// Cancelling progress only dismisses the stored dialog; unlike the other update listeners,
		// it sets no result and leaves the activity open.
		if (NGramUpdateActivity.getDialog(activity) != null)
		NGramUpdateActivity.getDialog(activity).dismiss();
	}
}
