package unnamed;

import android.content.DialogInterface;

import com.evsalix.velocity.trial.NGramUpdateActivity;

/**
* The listener for Start Update action on dialog window after alert on NGramUpdateActivity 
*/
public final class NGramUpdateStartClickListener implements DialogInterface.OnClickListener {

	/**
	* The NGramUpdateActivity context where this listener is set 
	*/
	private NGramUpdateActivity activity;

	/**
	 * Instantiates a new n gram update start click listener.
	 *
	 * @param activity NGramUpdateActivity context where this listener is set
	 */
	public NGramUpdateStartClickListener(NGramUpdateActivity activity) {
	    this.activity = activity;
    }

	/* (non-Javadoc)
	 * @see android.content.DialogInterface.OnClickListener#onClick(android.content.DialogInterface, int)
	 */
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		// The alert is dismissed before the update task starts. The activity is passed as both
		// constructor arguments, and the string argument is passed unchanged.
		dialog.dismiss();
		new DictionaryUpdateTask(activity,activity).execute(new String[]{"abc"});	
	}
}
