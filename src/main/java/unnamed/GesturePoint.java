/*
 * Integer screen coordinates, with -1 meaning unset, plus Euclidean and per-axis absolute
 * distances between two points. For example, (0,0) to (3,4) gives deltas 3 and 4 and a distance of
 * 5.
 */
package unnamed;

/**
 * Small data class indicating a horizontal/vertical location.
 */
final class GesturePoint
{
    public int x = -1;
    public int y = -1;

    public GesturePoint()
    {
        // nothing to do here
    }

    public GesturePoint(int x, int y)
    {
        this.x = x;
        this.y = y;
    }

    public final void reset()
    {
        x = -1;
        y = -1;
    }

    public final float distance(GesturePoint other)
    {
        return (float) Math.sqrt(Math.pow(deltaX(other), 2) + Math.pow(deltaY(other), 2));
    }

    public final float deltaX(GesturePoint other)
    {
        return Math.abs(x - other.x);
    }

    public final float deltaY(GesturePoint other)
    {
        return Math.abs(y - other.y);
    }
}
