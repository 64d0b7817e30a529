/*
 * Pairs a keyboard key with its row and column and caches the key's center point.
 */
package unnamed;

import android.inputmethodservice.Keyboard;

public final class KeyTouchTarget {
    public Keyboard.Key key;
    public int row;
    public int column;
    public float centerX;
    public float centerY;

    public KeyTouchTarget(Keyboard.Key key, int row, int column) {
        this.key = key;
        this.row = row;
        this.column = column;

        if (key != null) {
            // Half sizes use integer division, so x 10 with width 25 gives centerX 22; a null key
            // gets the center (0, 0).
            this.centerX = (key.x + key.width / 2);
            this.centerY = (key.y + key.height / 2);
        } else {
            this.centerY = (this.centerX = 0.0F);
        }
    }
}
