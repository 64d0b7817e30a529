package unnamed;

import android.view.View;

import com.evsalix.velocity.trial.MainScreen;

/**
* The listener on click of dismiss action on the whatsnew dialog window.
*/
public final class WhatsNewDismissClickListener implements View.OnClickListener {

	/**
	* The MainScreen where this listener is set.
	*/
	private MainScreen screen;

	/**
	 * Instantiates a new whats new dismiss click listener.
	 *
	 * @param screen MainScreen where this listener is set
	 */
	public WhatsNewDismissClickListener(MainScreen screen) {
	    this.screen = screen;
    }

	/* (non-Javadoc)
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public final void onClick(View view) {
	      // Storing the current version code marks the what's-new dialog as seen for that version;
	      // commit writes synchronously before settings open.
	      MainScreen.getPrefs(screen).edit().putInt("noema.whatsnewdialogshown",
	          Integer.valueOf(MainScreen.getVersionCode(screen))).commit();
	      MainScreen.openSettings(screen);
	}
}
