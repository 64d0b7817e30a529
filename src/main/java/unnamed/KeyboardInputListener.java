package unnamed;

/**
 * Key, text and candidate events passed up from a keyboard view, plus lifecycle calls.
 */
public interface KeyboardInputListener {
    void onKey(int code);

    void onText(CharSequence text);

    void onCandidatesUpdate(int primaryCode, int[] keyCodes, boolean closest, int x, int y);

    void onKeyRelease(int code);

    void onRefresh();

    void onReset();

    void onClose();

    void onHide();
}
