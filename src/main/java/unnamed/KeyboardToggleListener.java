/*
 * Switches the preview keyboard of ThemeCustomizer_MainActivity between its qwerty and small
 * keyboards on each click, and sets the given button's label to an arrow glyph.
 */
package unnamed;

import android.view.View;
import android.widget.Button;

import com.evsalix.velocity.trial.ThemeCustomizer_MainActivity;

public final class KeyboardToggleListener implements View.OnClickListener
{

	private ThemeCustomizer_MainActivity activity = null;
	
	private final Button toggleButton;

	public KeyboardToggleListener( ThemeCustomizer_MainActivity act, Button button)
	{
		activity = act;
		toggleButton  = button;
	}

	@Override
	public void onClick(View v)
	{
		// Any keyboard that is not equal to the qwerty one switches back to qwerty. The button
		// shows U+21E7 (upwards white arrow) while small is shown and U+21E9 (downwards white
		// arrow) while qwerty is shown.
		if ( ThemeCustomizer_MainActivity.getTestKeyboardView(activity).getKeyboard().equals(  ThemeCustomizer_MainActivity.getQwertyKeyboard(activity) ) )
		{
			ThemeCustomizer_MainActivity.getTestKeyboardView(activity).setKeyboard(  ThemeCustomizer_MainActivity.getSmallKeyboard(activity) );
			toggleButton.setText("\u21E7");
		}
		else
		{
			ThemeCustomizer_MainActivity.getTestKeyboardView(activity).setKeyboard(  ThemeCustomizer_MainActivity.getQwertyKeyboard(activity) );
			toggleButton.setText("\u21E9");
		}
	}
}
