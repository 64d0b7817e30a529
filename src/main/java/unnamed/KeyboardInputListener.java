package unnamed;

/**
 * Key presses, releases, keys, text and the four swipes passed up from a keyboard view.
 */
public interface KeyboardInputListener {
    void onPress(int code);

    void onText(CharSequence text);

    void onKey(int primaryCode, int[] keyCodes, boolean closest, int x, int y);

    void onRelease(int code);

    void swipeLeft();

    void swipeRight();

    void swipeDown();

    void swipeUp();
}
