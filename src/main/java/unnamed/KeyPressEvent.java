package unnamed;

/**
 * Class to hold information for a single key press
 */
public final class KeyPressEvent
{
    /**
     * Read on the engine thread after queueing; fields are public and mutable.
     */
    public int keyCode;
    public int x;
    public int y;
    public boolean closest;

    public KeyPressEvent(int keyCode, int x, int y, boolean closest)
    {
        this.keyCode = keyCode;
        this.x = x;
        this.y = y;
        this.closest = closest;
    }
}
