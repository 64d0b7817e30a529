package unnamed;

import com.evsalix.velocity.trial.R;
import com.evsalix.velocity.trial.VelocityIMETrial;

public final class EmoticonKeyAction implements KeyAction {
	private VelocityIMETrial trial;

	public EmoticonKeyAction(VelocityIMETrial trial) {
		this.trial = trial;
	}

	@Override
	public final void onKeyPress() {
		final int oldKeyboardMode = trial.keyboardState.getKeyboardMode();
		final boolean oldCapsLockState = trial.keyboardState.isCapsLock();
		if (!oldCapsLockState) {
			if (trial.keyboardState.getCurrentKeyboard().xmlResId == R.xml.smiley_symbols) {
				trial.keyboardState.setKeyboardMode(
						oldKeyboardMode,
						trial.getCurrentInputEditorInfo().imeOptions,
						oldCapsLockState);
			} else {
				VelocityIMETrial.activateShiftLock(trial);
			}
		} else {
			if (trial.keyboardState.getCurrentKeyboard().xmlResId != R.xml.smiley_symbols) {
				VelocityIMETrial.refreshShiftKey(trial);
			} else {
				VelocityIMETrial.activateShiftLock(trial);
			}
		}
	}
}
