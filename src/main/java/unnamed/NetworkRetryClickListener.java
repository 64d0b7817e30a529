package unnamed;

import android.view.View;

import com.evsalix.velocity.trial.MainScreen;

/**
* The listener for Retry network access action on dialog window on MainScreen.
*/
public final class NetworkRetryClickListener implements View.OnClickListener {

	/**
	* The MainScreen context where this listener is instantiated.
	*/
	private MainScreen screen;

	/**
	 * Instantiates a new network retry click listener.
	 *
	 * @param screen the MainScreen context where this listener is instantiated
	 */
	public NetworkRetryClickListener(MainScreen screen) {
	    this.screen = screen;
    }

	/* (non-Javadoc)
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public final void onClick(View view) {
		// Retry repeats the initial check exactly: this call's result is discarded, and each press
		// tests connectivity again before loading the language list.
		MainScreen.getAppSettings(screen);
		if(AppSettings.isOnline(screen)) {
			MainScreen.loadLanguageList(screen);
		} else
		  MainScreen.showDialog(screen, DialogId.DIALOG_NETWORK_ERR_ID);
	}
}
