package unnamed;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

import com.evsalix.velocity.trial.NGramUpdateActivity;

/**
* The listener for dismiss option click on dialog window on NGramUpdateActivity
*/
public final class NGramUpdateDismissCancelListener implements DialogInterface.OnCancelListener {

	/**
	* The NGramUpdateActivity context where this listener is set 
	*/
	private NGramUpdateActivity activity;

	/**
	 * Instantiates a new n gram update dismiss cancel listener.
	 *
	 * @param activity NGramUpdateActivity context where this listener is set
	 */
	public NGramUpdateDismissCancelListener(NGramUpdateActivity activity) {
	    this.activity = activity;
    }

	/* (non-Javadoc)
	 * @see android.content.DialogInterface.OnCancelListener#onCancel(android.content.DialogInterface)
	 */
	@Override
	public final void onCancel(DialogInterface dialog) {
		// Dismisses the activity's stored dialog, which may be null, instead of the cancelled one,
		// then returns the cancelled result with extra 321 and finishes.
		if (NGramUpdateActivity.getDialog(activity) != null)
		NGramUpdateActivity.getDialog(activity).dismiss();
		Intent intent = new Intent();
		intent.putExtra("ngram_update_activity", 321);
		activity.setResult(Activity.RESULT_CANCELED, intent);
		activity.finish();
	}
}
