package unnamed;

import android.content.DialogInterface;

import com.evsalix.velocity.trial.MainScreen;

/**
* The listener for dialog window cancel action on MainScreen which just dismisses the window.
*/
public final class DismissOnCancelListener implements DialogInterface.OnCancelListener {
	/**
	* Context of MainScreen where this listener is instantiated.
	*/
	private MainScreen screen;

	/**
	 * Instantiates a new dismiss on cancel listener.
	 *
	 * @param screen context of MainScreen where this listener is instantiated
	 */
	public DismissOnCancelListener(MainScreen screen) {
	    this.screen = screen;
    }

	/* (non-Javadoc)
	 * @see android.content.DialogInterface.OnCancelListener#onCancel(android.content.DialogInterface)
	 */
	@Override
	public final void onCancel(DialogInterface dialog) {
		// Unlike the exit variant, cancelling only dismisses the message dialog and leaves the
		// screen running; a null dialog is skipped.
		if (MainScreen.getMessageDialog(screen) != null)
		MainScreen.getMessageDialog(screen).dismiss();
	}
}
