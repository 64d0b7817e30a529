/*
 * Keeps a row's views so AtrListAdapter.getView can skip findViewById on recycled rows.
 */
package unnamed;

import android.widget.ImageView;
import android.widget.TextView;

public final class AtrViewHolder {
	TextView shortcutText;
	TextView longcutText;
	ImageView deleteImage;
}
