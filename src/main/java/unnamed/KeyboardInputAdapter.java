package unnamed;

import com.evsalix.velocity.trial.BaseKeyboardView;

/**
 * Forwards events to the view's action listener and closes its popup. onRefresh, onReset, onClose
 * and onHide only close the popup.
 */
public final class KeyboardInputAdapter implements KeyboardInputListener {
    private BaseKeyboardView view;

    private KeyboardInputAdapter(BaseKeyboardView view) {
        this.view = view;
    }

    /**
     * The byte argument is ignored; it only selects this public constructor.
     */
    public KeyboardInputAdapter(BaseKeyboardView view, byte ignored) {
        this(view);
    }

    public final void onKey(int code) {
        BaseKeyboardView.getKeyboardActionListener(this.view).onKey(code);
    }

    public final void onKeyRelease(int code) {
        BaseKeyboardView.getKeyboardActionListener(this.view).onKeyRelease(code);
    }

    public final void onCandidatesUpdate(int primaryCode, int[] keyCodes, boolean closest, int x, int y) {
        BaseKeyboardView.getKeyboardActionListener(this.view).onCandidatesUpdate(primaryCode, keyCodes, closest, x, y);
        // The listener runs before the popup is dismissed.
        BaseKeyboardView.closePopupKeyboard(this.view);
    }

    public final void onText(CharSequence text) {
        BaseKeyboardView.getKeyboardActionListener(this.view).onText(text);
        BaseKeyboardView.closePopupKeyboard(this.view);
    }

    public final void onRefresh() {
        BaseKeyboardView.closePopupKeyboard(this.view);
    }

    public final void onReset() {
        BaseKeyboardView.closePopupKeyboard(this.view);
    }

    public final void onClose() {
        BaseKeyboardView.closePopupKeyboard(this.view);
    }

    public final void onHide() {
        BaseKeyboardView.closePopupKeyboard(this.view);
    }
}
