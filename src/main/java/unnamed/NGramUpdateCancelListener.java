package unnamed;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

import com.evsalix.velocity.trial.NGramUpdateActivity;

/**
* The listener for cancel action for dialog Window on NGramUpdateActivity
*/
public final class NGramUpdateCancelListener implements DialogInterface.OnCancelListener {
	/**
	* The NGramupdateActivity context where this listener is set
	*/
	private NGramUpdateActivity activity;

	/**
	 * Instantiates a new n gram update cancel listener.
	 *
	 * @param activity NGramUpdateActivity context where this listener is set 
	 */
	public NGramUpdateCancelListener(NGramUpdateActivity activity) {
	    this.activity = activity;
    }

	/* (non-Javadoc)
	 * @see android.content.DialogInterface.OnCancelListener#onCancel(android.content.DialogInterface)
	 */
	@Override
	public final void onCancel(DialogInterface dialog) {
		dialog.dismiss();
		// Cancelling returns RESULT_CANCELED with extra 321 under the update-activity key;
		// setResult must come before finish, or the caller does not receive it.
		Intent intent = new Intent();
		intent.putExtra("ngram_update_activity", 321);
		activity.setResult(Activity.RESULT_CANCELED, intent);
		activity.finish();
	}
}
