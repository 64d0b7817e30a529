package unnamed;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

import com.evsalix.velocity.trial.NGramUpdateActivity;

/**
* The listener for confirm click action on alert window on NGramUpdateActivity
*/
public final class NGramUpdateConfirmClickListener implements DialogInterface.OnClickListener {

	/**
	* The NGramUpdateActivity context where this listener is set.
	*/
	private NGramUpdateActivity activity;

	/**
	 * Instantiates a new n gram update confirm click listener.
	 *
	 * @param activity NGramUpdateActivity context where this listener is set.
	 */
	public NGramUpdateConfirmClickListener(NGramUpdateActivity activity) {
	    this.activity = activity;
    }

	/* (non-Javadoc)
	 * @see android.content.DialogInterface.OnClickListener#onClick(android.content.DialogInterface, int)
	 */
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
		// Confirm ends the activity with the same cancelled result and extra 321 as the cancel
		// listeners; setResult precedes finish so the caller receives it.
		Intent intent = new Intent();
		intent.putExtra("ngram_update_activity", 321);
		activity.setResult(Activity.RESULT_CANCELED, intent);
		activity.finish();
	}
}
