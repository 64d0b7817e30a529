package unnamed;

/**
 * Called back by the settings screen's helpers. FileDownloadTask (font constructor) calls
 * onItemsChanged() after a font download, so the selected row of the settings list is marked
 * enabled.
 */
public interface SettingsCallbacks {
	public void onItemsChanged();
}
