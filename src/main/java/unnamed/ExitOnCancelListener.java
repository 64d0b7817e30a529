package unnamed;

import android.content.DialogInterface;

import com.evsalix.velocity.trial.MainScreen;

/**
* The listener for dialog windows cancel action on MainScreen that causes
* the application to exit.
*/
public final class ExitOnCancelListener implements DialogInterface.OnCancelListener {
    /**
    * The context of the MainScreen where this listener is instantiated.
    */
	private MainScreen screen;

	/**
	 * Instantiates a new exit on cancel listener.
	 *
	 * @param screen context of the MainScreen where this listener is instantiated
	 */
	public ExitOnCancelListener(MainScreen screen) {
	    this.screen = screen;
    }

	/* (non-Javadoc)
	 * @see android.content.DialogInterface.OnCancelListener#onCancel(android.content.DialogInterface)
	 */
	@Override
	public final void onCancel(DialogInterface dialog) {
		// The message dialog may be absent, so it is dismissed only when present; the screen
		// finishes either way, so cancelling always exits.
		if (MainScreen.getMessageDialog(screen) != null)
		MainScreen.getMessageDialog(screen).dismiss();
		screen.finish();
	}
}
