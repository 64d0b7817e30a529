/*
 * A KeyAction that mirrors EmoticonKeyAction with the sticky branches swapped, picking a keyboard
 * change from the sticky state and from whether smiley_symbols is showing.
 */
package unnamed;

import com.evsalix.velocity.trial.R;
import com.evsalix.velocity.trial.VelocityIMETrial;

public final class SymbolKeyAction implements KeyAction {
	private VelocityIMETrial trial;
	
	public SymbolKeyAction(VelocityIMETrial trial) {
	  this.trial = trial;
	}

	@Override
	public final void onSlideEnd() {
		final int oldKeyboardMode = trial.keyboardState.getMode();
		final boolean oldCapsLockState = trial.keyboardState.isSticky();
		// Not sticky: off smiley_symbols it toggles symbols, otherwise it refreshes. Sticky: on
		// smiley_symbols the keyboard reloads in the same mode, otherwise it refreshes.
		if (!oldCapsLockState) {
			if (trial.keyboardState.getCurrentDef().xmlResId != R.xml.smiley_symbols) {
				VelocityIMETrial.toggleSymbolsFor(trial);
			} else {
				VelocityIMETrial.refreshKeyboardFor(trial);
			}
		} else {
			if (trial.keyboardState.getCurrentDef().xmlResId == R.xml.smiley_symbols) {
				trial.keyboardState.loadKeyboard(
						oldKeyboardMode,
						trial.getCurrentInputEditorInfo().imeOptions,
						oldCapsLockState);
			} else {
				VelocityIMETrial.refreshKeyboardFor(trial);
			}
		}
	}
}
