/*
 * Callback given the new x and y coordinates when a position changes.
 */
package unnamed;

public interface PositionCallback {
	void onPositionChanged(float x, float y);
}
