package com.evsalix.velocity.trial;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * Preview keyboard of the theme customizer. It starts out in the saved custom theme and takes the
 * customizer's unsaved values through the inherited createDrawable, setElementStroke,
 * setElementCornerRadius, setElementColor and setKeyGap; applyThemeElement and applyThemeColor
 * go back to the saved values. It only shows the theme, so touches type nothing.
 */
public class ThemeCustomizer_TestKeyboardView extends BaseKeyboardView {

	public ThemeCustomizer_TestKeyboardView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setCustomTheme(true);
	}

	public void setKeyGap(int gap) {
		this.keyGap = gap;
		invalidateAll();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return true;
	}
}
