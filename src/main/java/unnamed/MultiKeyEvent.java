package unnamed;

/**
 * Class to hold information for a key press with several possible key codes (the pressed key and
 * its nearby keys), as queued by TrialMessageHandler.queueUpdate and sent to the engine by
 * EngineHandler.requestAdjacentKeyPress.
 */
public final class MultiKeyEvent
{
    /**
     * Read on another thread after queueing; fields are public and mutable.
     */
    public int[] keyCodes;
    public int keyArrayLength;
    /**
     * The key's "x" and "y" as the keyboard view reports them
     * (its row and column number), 0 for repeats and hardware keys.
     */
    public int x;
    public int y;
    public boolean applyShift;

    public MultiKeyEvent(int[] keyCodes, int keyArrayLength, int x, int y, boolean applyShift)
    {
        this.keyCodes = keyCodes;
        this.keyArrayLength = keyArrayLength;
        this.x = x;
        this.y = y;
        this.applyShift = applyShift;
    }
}
