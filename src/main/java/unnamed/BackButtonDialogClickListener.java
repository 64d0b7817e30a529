package unnamed;

import android.view.View;

import com.evsalix.velocity.trial.MainScreen;

/**
* The listener for back button click from dialog window on MainScreen.
*/
public final class BackButtonDialogClickListener implements View.OnClickListener {
	/**
	* The MainScreen context where this listener is instantiated.
	*/
	private MainScreen screen;

	/**
	 * Instantiates a new back button dialog click listener.
	 *
	 * @param screen the MainScreen context where this listener is instantiated
	 */
	public BackButtonDialogClickListener(MainScreen screen) {
	    this.screen = screen;
    }

	/* (non-Javadoc)
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public final void onClick(View view) {
		// Shows the same back-button message dialog as BackButtonPromptClickListener, so changing
		// that dialog id affects both listeners.
		MainScreen.showDialog(screen, DialogId.DIALOG_BACK_BTN_MSG_ID);
	}
}
