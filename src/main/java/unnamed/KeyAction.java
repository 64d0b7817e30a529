package unnamed;

/**
 * An action run when a keyboard slide animation ends (see ImeSwitchHelper.createSlideAnimation).
 */
public interface KeyAction {
	void onSlideEnd();
}
