package unnamed;

import android.view.View;

import com.evsalix.velocity.trial.MainScreen;

/**
* The listener that triggers the delayed launch on MainScreen.
*/
public final class MainScreenActionClickListener implements View.OnClickListener {

	/**
	* The MainScreen context
	*/
	private MainScreen screen;
	
	/**
	 * Instantiates a new main screen action click listener.
	 *
	 * @param screen the mainScreen context where this listener is instantiated
	 */
	public MainScreenActionClickListener(MainScreen screen) {
	    this.screen = screen;
    }

	/* (non-Javadoc)
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public final void onClick(View view) {
		// The launch is scheduled, not run at once; MainScreenAltClickListener schedules the same
		// launch through this path.
		MainScreen.scheduleDelayedLaunch(screen);
	}
}
