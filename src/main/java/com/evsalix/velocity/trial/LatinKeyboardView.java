/*
 * Keyboard view whose long-press handling maps many keys to fixed command codes sent through the
 * action listener, falling back to the base popup keyboard for the rest. setPhoneKeyboard records
 * which keyboard counts as the phone layout, where long-pressing '0' sends '+'. applyShift sets
 * shift lock on LanguageKeyboard instances and redraws every key.
 */
package com.evsalix.velocity.trial;

import android.content.Context;
import android.graphics.Canvas;
import android.inputmethodservice.Keyboard;
import android.util.AttributeSet;

import unnamed.LanguageKeyboard;

/**
 * Keyboard view that turns long-presses on certain keys into onKey command codes
 * instead of a popup keyboard.
 */
public class LatinKeyboardView extends BaseKeyboardView {
	private Keyboard phoneKeyboard;

	public LatinKeyboardView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public LatinKeyboardView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setPhoneKeyboard(Keyboard phoneKeyboard) {
		this.phoneKeyboard = phoneKeyboard;
	}

	@Override
	protected final boolean openPopupKeyboard(Keyboard.Key popupKey) {
		// Stays true unless the base popup handles the key, in which case its result is returned.
		boolean dealtWith = true;
		// Any open alternates popup is closed first so it does not stay up alongside the
		// long-press result.
		if ((VelocityIMETrial.alternatesPopup != null)
				&& VelocityIMETrial.alternatesPopup.isShowing()) {
			VelocityIMETrial.alternatesPopup.dismiss();
		}
		switch (popupKey.codes[0]) {
		case -114:
		// Both -114 and the Enter key '\n' send -112.
		case '\n':
			mKeyboardActionListener.onKey(-112, null, true, 0, 0);
			break;
		case -109:
			mKeyboardActionListener.onKey(-111, null, true, 0, 0);
			break;
		case -108:
			mKeyboardActionListener.onKey(-110, null, true, 0, 0);
			break;
		case -105:
			mKeyboardActionListener.onKey(-105, null, true, 0, 0);
			break;
		case -104:
			mKeyboardActionListener.onKey(-104, null, true, 0, 0);
			break;
		case -103:
			mKeyboardActionListener.onKey(-103, null, true, 0, 0);
			break;
		case -102:
			mKeyboardActionListener.onKey(-102, null, true, 0, 0);
			break;
		case Keyboard.KEYCODE_DELETE:
			mKeyboardActionListener.onKey(-107, null, true, 0, 0);
			break;
		case Keyboard.KEYCODE_CANCEL:
			mKeyboardActionListener.onKey(-100, null, true, 0, 0);
			break;
		case Keyboard.KEYCODE_MODE_CHANGE:
			mKeyboardActionListener.onKey(-100, null, true, 0, 0);
			break;
		// Shift sends -101 and then redraws every key.
		case Keyboard.KEYCODE_SHIFT:
			mKeyboardActionListener.onKey(-101, null, true, 0, 0);
			invalidateAll();
			break;
		case 32: // " SPACE "
			mKeyboardActionListener.onKey(-106, null, true, 0, 0);
			break;
		// Long-pressing '&', ',' or '/' sends -115 when the voice language is supported; otherwise
		// it falls through to the '0' handling below.
		case 38:
		case 44:
		case 47:
			if (VelocityIMETrial.voiceLanguageSupported) {
				mKeyboardActionListener.onKey(-115, null, true, 0, 0);
				break;
			}
			// falls through
		case 48:
			// On the phone keyboard code 43 ('+') is sent; on any other keyboard the base popup
			// opens.
			if (mKeyboard == phoneKeyboard) {
				mKeyboardActionListener.onKey(43, null, true, 0, 0);
			} else {
				dealtWith = super.openPopupKeyboard(popupKey);
			}
			break;
		// Long-pressing '.' sends -113.
		case 46:
			mKeyboardActionListener.onKey(-113, null, true, 0, 0);
			break;
		default:
			dealtWith = super.openPopupKeyboard(popupKey);
			break;
		}
		return dealtWith;
	}

	/**
	 * Returns whether shift lock could be set: only a LanguageKeyboard supports it; any other
	 * keyboard is left unchanged and false is returned.
	 */
	public final boolean applyShift(final boolean newValue) {
		final Keyboard keyboard = this.mKeyboard;
		if (keyboard instanceof LanguageKeyboard) {
			((LanguageKeyboard) keyboard).setShiftLocked(newValue);
			invalidateAll();
			return true;
		}
		return false;
	}

	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
	}

	@Override
	public final boolean setKeyboardShifted(final boolean newValue) {
		return super.setKeyboardShifted(newValue);
	}

	@Override
	public void setKeyboard(final Keyboard keyboard) {
		super.setKeyboard(keyboard);
	}

	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);
	}
}
