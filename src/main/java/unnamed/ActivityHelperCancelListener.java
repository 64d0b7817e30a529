package unnamed;

import android.content.DialogInterface;

import com.google.android.voiceime.ActivityHelper;

/**
* The listener on cancel of dialog sequence by the user.
*/
public final class ActivityHelperCancelListener implements DialogInterface.OnCancelListener {
    /**
     * Context of ActivityHelper, to whose instance this listener is set.
     */
	private ActivityHelper helper;

	/**
	 * Instantiates a new activity helper cancel listener.
	 *
	 * @param helper context of ActivityHelper, to whose instance this listener is set
	 */
	public ActivityHelperCancelListener(ActivityHelper helper) {
	    this.helper = helper;
    }

	/* (non-Javadoc)
	 * @see android.content.DialogInterface.OnCancelListener#onCancel(android.content.DialogInterface)
	 */
	@Override
	public final void onCancel(DialogInterface dialog) {
		// Passes null to ActivityHelper.a for this helper; the cancelled dialog argument itself is
		// not used.
		ActivityHelper.a(helper, null);
	}
}
