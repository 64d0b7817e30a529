package unnamed;

import android.content.DialogInterface;

import com.evsalix.velocity.trial.MainScreen;

/**
* The listener for start download of language dictionary from list of languages on MainScreen. 
*/
public final class LanguageDownloadClickListener implements DialogInterface.OnClickListener {
	/**
	* The MainScreen where this listener is set.
	*/
	private MainScreen screen;

	/**
	* The list of languages.
	*/
	private final CharSequence[] items;

	/**
	 * Instantiates a new language download click listener.
	 *
	 * @param screen the MainScreen where this listener is set
	 * @param items the items
	 */
	public LanguageDownloadClickListener(MainScreen screen, CharSequence[] items) {

	    this.screen = screen;
        this.items = items;
	}

	/* (non-Javadoc)
	 * @see android.content.DialogInterface.OnClickListener#onClick(android.content.DialogInterface, int)
	 */
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		MainScreen.getAppSettings(screen);
		if(AppSettings.isOnline(screen)) {
		  // which must index items, so the dialog list must be built from the same array. The
		  // label is lowercased, then all whitespace is removed.
		  MainScreen.setPendingLanguage(screen, items[which].toString().toLowerCase());
		  MainScreen.setPendingLanguage(screen, MainScreen.getPendingLanguage(screen).replaceAll("\\s", ""));
	      // Example: a label "Brazilian Portuguese" becomes "brazilianportuguese", and the file
	      // name ends in "_brazilianportuguese.vcd" after the languages_layouts URL.
	      String fileName = AppSettings.languagesLayoutsUrl + "velocity_" + MainScreen.getPendingLanguage(screen) + ".vcd";
	      // The pending language is set before the download starts, so it is already on the screen
	      // while the task runs.
	      new FileDownloadTask(screen, null, -1).execute(new String[]{fileName});
		} else
		  MainScreen.showDialog(screen, DialogId.DIALOG_NETWORK_ERR_ID);
	}
}
