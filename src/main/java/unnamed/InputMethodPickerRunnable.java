package unnamed;

import android.app.Activity;
import android.view.inputmethod.InputMethodManager;

import com.evsalix.velocity.trial.MainScreen;

/**
* Runnable to bring the input method picker up.
*/
public final class InputMethodPickerRunnable implements Runnable {
    /**
    * MainScreen instance to which this runnable is bound.
    */
	private MainScreen screen;

	/**
	 * Instantiates a new input method picker runnable.
	 *
	 * @param screen MainScreen instance to which this runnable is bound
	 */
	public InputMethodPickerRunnable(MainScreen screen) {
	    this.screen = screen;
    }

	/* (non-Javadoc)
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public final void run() {
		// The service is looked up on each run rather than cached, so the runnable can be posted
		// and run later against the current screen.
		final InputMethodManager imManager =
	      (InputMethodManager) screen.getSystemService(Activity.INPUT_METHOD_SERVICE);
	    imManager.showInputMethodPicker();
	}
}
