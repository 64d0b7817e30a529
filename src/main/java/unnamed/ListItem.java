/*
 * Row data read by SettingsListAdapter.getView; every constructor hides the button, and
 * buttonEnabled and iconResource start at false and 0.
 */
package unnamed;

public final class ListItem {
	public String text;
	public boolean iconVisible;
	public int iconResource;
	public boolean buttonVisible;
	public boolean buttonEnabled;
	public boolean radioVisible;
	
	public ListItem(String text, boolean isDir) {
		this.text = text;
		iconVisible = isDir;
		buttonVisible = false;
		radioVisible = true;
	}
	
	public ListItem(String text) {
		this.text = text;
        radioVisible = true;
        buttonVisible = false;
		iconVisible = false;
	}

	/**
	 * sep is ignored; the radio, the icon and the button are all hidden, which leaves a text-only
	 * row.
	 */
	public ListItem(String text, byte sep) {
		this.text = text;
		buttonVisible = false;
		radioVisible = false;
		iconVisible = false;
	}
}
