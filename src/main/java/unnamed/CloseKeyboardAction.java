/*
 * A KeyAction whose onSlideEnd passes the held VelocityIMETrial to
 * VelocityIMETrial.toggleMetaStateFor and keeps no other state.
 */
package unnamed;

import com.evsalix.velocity.trial.VelocityIMETrial;

public final class CloseKeyboardAction implements KeyAction {
	private VelocityIMETrial trial;

	public CloseKeyboardAction(VelocityIMETrial trial) {
		this.trial = trial;
	}

	@Override
	public final void onSlideEnd() {
		VelocityIMETrial.toggleMetaStateFor(trial);
	}
}
