package unnamed;

import android.view.View;

import com.evsalix.velocity.trial.MainScreen;

/**
* The listener for Back button prompt on MainScreen.
*/
public final class BackButtonPromptClickListener implements View.OnClickListener {
    /**
    * Context of the MainScreen where this listener set.
    */
	private MainScreen screen;

	/**
	 * Instantiates a new back button prompt click listener.
	 *
	 * @param screen context of the MainScreen
	 */
	public BackButtonPromptClickListener(MainScreen screen) {
	    this.screen = screen;
    }

	/* (non-Javadoc)
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public final void onClick(View view) {
		// Same action as BackButtonDialogClickListener; the clicked view is ignored, so any view
		// bound here opens the back-button message.
		MainScreen.showDialog(screen, DialogId.DIALOG_BACK_BTN_MSG_ID);
	}
}
