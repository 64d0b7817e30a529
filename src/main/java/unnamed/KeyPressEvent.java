package unnamed;

/**
 * Class to hold information for a single key press
 */
public final class KeyPressEvent
{
    /**
     * Read on the engine thread after queueing; fields are public and mutable.
     */
    public int x;
    public int y;
    public int keyCode;
    public boolean isLongPress;

    public KeyPressEvent(int x, int y, int keyCode, boolean isLongPress)
    {
        this.x = x;
        this.keyCode = keyCode;
        this.y = y;
        this.isLongPress = isLongPress;
    }
}
