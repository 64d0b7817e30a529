/*
 * Default gradient values: a one-colour gradient string (black as a decimal int followed by ";"),
 * top-to-bottom orientation, and opaque white for the border and text colours.
 */
package unnamed;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;

public final class GradientDefaults
{
	public static final String  defaultGradient 	  = 	 		""+Color.BLACK+";";
	public static final String  defaultOrientation	  = 	 		GradientDrawable.Orientation.TOP_BOTTOM.name();
	public static final int     defaultBorderColor	  = 	 		Color.argb(0xFF, 0xFF, 0xFF, 0xFF);
	public static final int     defaultTextColor	  = 	 		Color.argb(0xFF, 0xFF, 0xFF, 0xFF);

}
