/*
 * A touch listener that consumes only ACTION_OUTSIDE events, calling
 * VelocityIMETrial.dismissAlternates for them. Every other event returns false, so the view's
 * normal handling continues.
 */
package unnamed;

import android.view.MotionEvent;
import android.view.View;

import com.evsalix.velocity.trial.VelocityIMETrial;

public final class TrialTouchListener implements View.OnTouchListener {
	private VelocityIMETrial trial;
	
	public TrialTouchListener(VelocityIMETrial trial) {
		this.trial = trial;
	}

	@Override
	public final boolean onTouch(View v, MotionEvent event) {
		boolean handled = false;
		if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
			VelocityIMETrial.dismissAlternates();
			handled = true;
		}
        
		return handled;
	}
}
