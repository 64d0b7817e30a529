/*
 * Adapts an Animation.AnimationListener to a KeyAction: the start and repeat callbacks do nothing,
 * and each end calls onSlideEnd on the action given at construction.
 */
package unnamed;

import android.view.animation.Animation;

/**
 * Runs its KeyAction when the animation it listens to ends.
 */
public final class CallbackAnimationListener implements Animation.AnimationListener {
	private final KeyAction action;

	public CallbackAnimationListener(KeyAction action) {
		this.action = action;
	}

	@Override
	public final void onAnimationStart(Animation animation) {
	}

	@Override
	public final void onAnimationEnd(Animation animation) {
		action.onSlideEnd();
	}

	@Override
	public final void onAnimationRepeat(Animation animation) {
	}
}
