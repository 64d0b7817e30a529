/*
 * Caches the five child views of one settings list row so that SettingsListAdapter can skip
 * findViewById; the byte argument is ignored.
 */
package unnamed;

import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

public final class ItemViewHolder {
	private ItemViewHolder() {}

	ItemViewHolder(byte b) {
		this();
	}
	
	TextView label;
	Button button;
	ImageButton imageButton;
	RadioButton radioButton;
	ImageView icon;
}
