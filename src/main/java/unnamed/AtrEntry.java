package unnamed;

/**
 * One auto text replacement: the shortcut the user types and the text it expands to. ATRActivity
 * fills its list with these from the native store, and the add, edit and delete dialogs read them.
 */
public final class AtrEntry {
	public String shortForm;
	public String longForm;

	public AtrEntry(String shortForm, String longForm) {
		this.shortForm = shortForm;
		this.longForm = longForm;
	}
}
