package unnamed;

import android.view.View;

import com.evsalix.velocity.trial.MainScreen;

/**
* The listener for alternate view to launch the app on MainScreen.
*/
public final class MainScreenAltClickListener implements View.OnClickListener {
	/**
	* MainScreen context of this listener.
	*/
	private MainScreen screen;

	/**
	 * Instantiates a new main screen alt click listener.
	 *
	 * @param screen context of MainScreen where this listener is instantiated
	 */
	public MainScreenAltClickListener(MainScreen screen) {
	    this.screen= screen;
	}

	/* (non-Javadoc)
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public final void onClick(View view) {
		// Same delayed launch as MainScreenActionClickListener; the clicked view is ignored, so
		// both views behave identically.
		MainScreen.scheduleDelayedLaunch(screen);
	}
}
