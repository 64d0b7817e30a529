/*
 * Shows a picker for the gradient direction of the theme being edited and applies the choice at
 * once. The constructor finds one button per GradientDrawable.Orientation constant by building a
 * view id name from the constant's lower-cased name, then registers the dialog as that button's
 * click listener. A click copies the button's image onto the activity's orientation button and
 * stores the matching orientation in the activity's theme settings. It then redraws the preview of
 * the element being edited and closes the dialog. All of this state lives in the parent activity
 * and is reached through its static accessors.
 */
package unnamed;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.GradientDrawable.Orientation;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;

import com.evsalix.velocity.trial.R;
import com.evsalix.velocity.trial.ThemeCustomizer_MainActivity;

public final class GradientOrientationDialog extends Dialog implements View.OnClickListener {

	/**
	 * The activity whose theme settings and preview a click updates; onClick passes it to the
	 * activity's static helpers.
	 */
	private ThemeCustomizer_MainActivity mainActivity;

	public GradientOrientationDialog(ThemeCustomizer_MainActivity parentActivity, Context context) {
		super(context);
		mainActivity = parentActivity;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setBackgroundDrawable(new
			ColorDrawable(
				parentActivity.getResources().getColor(R.color.settings_bgcolor)
			)
		);
		View content = getLayoutInflater().inflate(R.layout.themecustomizer_gradientorientationpicker, null);
		Resources res = parentActivity.getResources();
		for(GradientDrawable.Orientation gradientOrientation: GradientDrawable.Orientation.values()) {
			// Example: TOP_BOTTOM gives the id name
			// "themecustomizer_gradientorientation_top_bottom", one of the ids onClick switches
			// on; the layout must hold a view for each constant for the next two lines to succeed.
			int id = res.getIdentifier("themecustomizer_gradientorientation_" + gradientOrientation.name().toLowerCase(), "id", parentActivity.getPackageName());
			View b = content.findViewById(id);
			b.setOnClickListener(this);
		}
		setContentView(content);
		setCanceledOnTouchOutside(true);
	}

	@Override
	public final void onClick(View v){
		// The cast expects each registered view to be an ImageButton; its drawable becomes the
		// icon of the activity's orientation button, so that button shows the current choice.
		ImageButton b = (ImageButton) v;
		(ThemeCustomizer_MainActivity.getGradientOrientationButton(mainActivity)).setImageDrawable(b.getDrawable());
		// Maps the clicked id back to its orientation constant; an id not listed leaves the stored
		// orientation unchanged.
		switch(v.getId()) {
			case R.id.themecustomizer_gradientorientation_top_bottom:
				ThemeCustomizer_MainActivity.getThemeSettings(mainActivity).orientation = Orientation.TOP_BOTTOM;
				break;
			case R.id.themecustomizer_gradientorientation_bottom_top:
				ThemeCustomizer_MainActivity.getThemeSettings(mainActivity).orientation = Orientation.BOTTOM_TOP;
				break;
			case R.id.themecustomizer_gradientorientation_right_left:
				ThemeCustomizer_MainActivity.getThemeSettings(mainActivity).orientation = Orientation.RIGHT_LEFT;
				break;
			case R.id.themecustomizer_gradientorientation_left_right:
				ThemeCustomizer_MainActivity.getThemeSettings(mainActivity).orientation = Orientation.LEFT_RIGHT;
				break;
			case R.id.themecustomizer_gradientorientation_tr_bl:
				ThemeCustomizer_MainActivity.getThemeSettings(mainActivity).orientation = Orientation.TR_BL;
				break;
			case R.id.themecustomizer_gradientorientation_tl_br:
				ThemeCustomizer_MainActivity.getThemeSettings(mainActivity).orientation = Orientation.TL_BR;
				break;
			case R.id.themecustomizer_gradientorientation_bl_tr:
				ThemeCustomizer_MainActivity.getThemeSettings(mainActivity).orientation = Orientation.BL_TR;
				break;
			case R.id.themecustomizer_gradientorientation_br_tl:
				ThemeCustomizer_MainActivity.getThemeSettings(mainActivity).orientation = Orientation.BR_TL;
				break;
		}
		// Only the keyboard, key and candidate backgrounds are redrawn here; for the other
		// elements the orientation is stored but nothing is refreshed.
		switch (ThemeCustomizer_MainActivity.getCurrentElement(mainActivity)) {
			case Keyboard_Background:
			case Key_Background:
				// Rebuilds the preview drawable from all current settings, with the gradient
				// colours turned into a string, so the new direction appears together with the
				// existing border, corners and stroke.
				ThemeCustomizer_MainActivity.getTestKeyboardView(mainActivity).createDrawable(ThemeCustomizer_MainActivity.getCurrentElement(mainActivity), ThemeCustomizer_MainActivity.toColorString(ThemeCustomizer_MainActivity.getThemeSettings(mainActivity).gradientColors), ThemeCustomizer_MainActivity.getThemeSettings(mainActivity).orientation, ThemeCustomizer_MainActivity.getThemeSettings(mainActivity).borderColor, ThemeCustomizer_MainActivity.getThemeSettings(mainActivity).borderWidth, ThemeCustomizer_MainActivity.getThemeSettings(mainActivity).cornerRadius, ThemeCustomizer_MainActivity.getThemeSettings(mainActivity).cornerRadii, ThemeCustomizer_MainActivity.getThemeSettings(mainActivity).strokeEnabled, ThemeCustomizer_MainActivity.getThemeSettings(mainActivity).strokeLength, ThemeCustomizer_MainActivity.getThemeSettings(mainActivity).strokeGap);
				break;
			case Candidate_Background:
				mainActivity.applyGradient(ThemeCustomizer_MainActivity.getThemeSettings(mainActivity).gradientColors, ThemeCustomizer_MainActivity.getThemeSettings(mainActivity).orientation);
				break;
		}
		// Dismissing last means one tap both stores and applies the choice.
		dismiss();
	}
}
