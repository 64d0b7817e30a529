/*
 * Keeps one gradient row's views so GradientListAdapter can skip findViewById when a row is
 * reused.
 */
package unnamed;

import android.widget.ImageButton;
import android.widget.TextView;

final class GradientItemHolder
{
	TextView 	 nameLabel    = null;
	ImageButton  colorButton  = null;
	ImageButton deleteButton = null;
}
