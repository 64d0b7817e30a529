package unnamed;

import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.inputmethodservice.Keyboard;

/**
 * Key that shows single-state drawables for non-sticky modifiers, can be locked so that
 * releasing it toggles its pressed state, and shifts the touch area of shift, delete and space.
 */
final class StickyKey extends Keyboard.Key {

	/**
	 * Key whose touch area and drawable state differ from the framework key for some codes.
	 */
	public StickyKey(Resources res, Keyboard.Row parent, int x, int y, XmlResourceParser parser) {
		super(res, parent, x, y, parser);
		if (popupCharacters != null && popupCharacters.length() == 0) {
			// If there is a keyboard with no keys specified in popupCharacters
			popupResId = 0;
		}
	}

	/**
	 * Shared arrays returned on every call, so callers must not modify them.
	 */
	private final int[] singleState = { android.R.attr.state_single };
	private final int[] singlePressedState = {android.R.attr.state_single, android.R.attr.state_pressed};

	@Override
	public final int[] getCurrentDrawableState() {
		// Non-sticky modifiers draw with the single state rather than the framework's checkable
		// states.
		boolean single = !sticky && modifier;
		if (single) {
			if (pressed) {
				return singlePressedState;
			} else {
				return singleState;
			}
		} else {
			return super.getCurrentDrawableState();
		}
	}

	private boolean locked;

	final void lock() {
		locked = true;
	}

	@Override
	public final void onReleased(boolean inside) {
		if (!locked) {
			super.onReleased(inside);
		} else {
			// A locked key flips pressed on each release, skipping the framework release handling.
			pressed = !pressed;
		}
	}

	@Override
	public final boolean isInside(int x, int y) {
		int code = codes[0];
		// The test point moves up by a tenth of the key height. For a 60 px wide key, shift's
		// point moves 10 px right and delete's moves 10 px left. Space uses the configured
		// vertical correction instead.
		if (code == Keyboard.KEYCODE_SHIFT || code == Keyboard.KEYCODE_DELETE) {
			y -= height / 10;
			if (code == Keyboard.KEYCODE_SHIFT) x += width / 6;
			if (code==Keyboard.KEYCODE_DELETE) x -= width / 6;
		}
		else if (code==' ') {
			y +=LanguageKeyboard.spacebarCorrection;
		}
		return super.isInside(x, y);
	}
}
