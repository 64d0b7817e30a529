/*
 * Each call looks up the view's action listener when it runs, so a listener later replaced on the
 * view is used from then on. Key and text events reach that listener before the popup is closed.
 */
package unnamed;

import com.evsalix.velocity.trial.BaseKeyboardView;

/**
 * Forwards events to the view's action listener and closes its popup. swipeLeft, swipeRight, swipeDown
 * and swipeUp only close the popup.
 */
public final class KeyboardInputAdapter implements KeyboardInputListener {
    private BaseKeyboardView view;

    private KeyboardInputAdapter(BaseKeyboardView view) {
        this.view = view;
    }

    /**
     * The byte argument is ignored; it only selects this public constructor, which delegates to
     * the private one.
     */
    public KeyboardInputAdapter(BaseKeyboardView view, byte ignored) {
        this(view);
    }

    public final void onPress(int code) {
        BaseKeyboardView.getKeyboardActionListener(this.view).onPress(code);
    }

    public final void onRelease(int code) {
        BaseKeyboardView.getKeyboardActionListener(this.view).onRelease(code);
    }

    public final void onKey(int primaryCode, int[] keyCodes, boolean closest, int x, int y) {
        // Forwarded first, so the listener handles the key while the popup is still open; the
        // popup is closed afterwards.
        BaseKeyboardView.getKeyboardActionListener(this.view).onKey(primaryCode, keyCodes, closest, x, y);
        BaseKeyboardView.closePopupKeyboard(this.view);
    }

    public final void onText(CharSequence text) {
        BaseKeyboardView.getKeyboardActionListener(this.view).onText(text);
        BaseKeyboardView.closePopupKeyboard(this.view);
    }

    public final void swipeLeft() {
        BaseKeyboardView.closePopupKeyboard(this.view);
    }

    public final void swipeRight() {
        BaseKeyboardView.closePopupKeyboard(this.view);
    }

    public final void swipeDown() {
        BaseKeyboardView.closePopupKeyboard(this.view);
    }

    public final void swipeUp() {
        BaseKeyboardView.closePopupKeyboard(this.view);
    }
}
