package unnamed;

import android.view.View;

import com.evsalix.velocity.trial.MainScreen;

/**
* The listener for network connection check when alert to Check network dialog.
*/
public final class NetworkCheckClickListener implements View.OnClickListener {
    /**
    * The MainScreen context.
    */
	private MainScreen screen;

	/**
	 * Instantiates a new network check click listener.
	 *
	 * @param screen context of MainScreen where this listener is instantiated
	 */
	public NetworkCheckClickListener(MainScreen screen) {
	    this.screen = screen;
    }

	/* (non-Javadoc)
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public final void onClick(View view) {
		// Called on both paths before the network check; any value it returns is discarded.
		MainScreen.getAppSettings(screen);
		// Without a connection the language list is not loaded and the network error dialog is
		// shown instead.
		if(AppSettings.isOnline(screen)) {
			MainScreen.loadLanguageList(screen);
		} else
		  MainScreen.showDialog(screen, DialogId.DIALOG_NETWORK_ERR_ID);
	}
}
