/*
 * Detects swipes on the keyboard view from fling events. Each fling first recomputes the velocity
 * tracker's values from its buffered touch samples. It then fires at most one of the view's four
 * swipe actions. A swipe needs a fling speed past the view's threshold, motion mostly along one
 * axis, and travel of more than half the view's width or height in that direction.
 */
package unnamed;

import android.view.GestureDetector;
import android.view.MotionEvent;

import com.evsalix.velocity.trial.BaseKeyboardView;

public final class KeyboardGestureListener extends GestureDetector.SimpleOnGestureListener {
    private BaseKeyboardView view;

    public KeyboardGestureListener(BaseKeyboardView view) {
        this.view = view;
    }

    /**
     * Returns the default result, false, so scrolls are not consumed here.
     */
    public final boolean onScroll(MotionEvent e1, MotionEvent e2, float velx, float vely) {
        return super.onScroll(e1, e2, velx, vely);
    }

    public final boolean onFling(MotionEvent me1, MotionEvent me2, float velocityX, float velocityY) {
        // While isInMultiTouch reports true, no action fires.
        if (BaseKeyboardView.isInMultiTouch(this.view)) {
            return false;
        }

        final float absX = Math.abs(velocityX);
        final float absY = Math.abs(velocityY);

        final float vx = me2.getX() - me1.getX();
        final float vy = me2.getY() - me1.getY();
        final int halfWidth = this.view.getWidth() / 2;
        final int halfHeight = this.view.getHeight() / 2;

        final MotionVelocityTracker velocityTracker = BaseKeyboardView.getVelocityTracker(this.view);
        final MotionSampleBuffer samples = velocityTracker.samples;
        float averageSpeedX = 0.0F;
        float averageSpeedY = 0.0F;
        float firstX = samples.getX(0);
        float firstY = samples.getY(0);
        long firstTime = samples.getTime(0);

        // Average the velocities measured from the first sample to each later one
        for (int i = 1, count = samples.size; i < count; i++) {
            long timestamp = samples.getTime(i);
            int dt = (int) (timestamp - firstTime);

            // Samples stamped with the same time as the first are skipped, which avoids dividing
            // by zero.
            if (dt != 0) {
                float lastX = samples.getX(i);
                float lastY = samples.getY(i);
                float speedX = (lastX - firstX) / dt * 1000.0F;
                // Samples at x 0, 10, 30 and times 0, 10, 20 give speeds 1000 and 1500, and the
                // running value becomes (1000 + 1500) * 0.5 = 1250. Each new speed is averaged
                // with the previous result, so later samples weigh more. A running value of
                // exactly 0 is replaced by the next speed.
                averageSpeedX = averageSpeedX == 0.0F ? speedX : (averageSpeedX + speedX) * 0.5F;
                float speedY = (lastY - firstY) / dt * 1000.0F;
                averageSpeedY = averageSpeedY == 0.0F ? speedY : (averageSpeedY + speedY) * 0.5F;
            }
        }

        // Both values are clamped to the finite float range.
        averageSpeedX = averageSpeedX < 0.0F ? Math.max(averageSpeedX, -Float.MAX_VALUE) : Math.min(averageSpeedX,
                Float.MAX_VALUE);
        averageSpeedY = averageSpeedY < 0.0F ? Math.max(averageSpeedY, -Float.MAX_VALUE) : Math.min(averageSpeedY,
                Float.MAX_VALUE);

        velocityTracker.velocityX = averageSpeedX;
        velocityTracker.velocityY = averageSpeedY;

        // A width of 480 gives halfWidth 240: a fling above the threshold, more horizontal than
        // vertical, that moved over 240 px right fires swipeRight.
        if (velocityX > BaseKeyboardView.getSwipeThreshold(this.view) && absY < absX && vx > halfWidth) {
            BaseKeyboardView.isDebugEnabled();
            this.view.swipeRight();
            return true;
        }
        if (velocityX < -BaseKeyboardView.getSwipeThreshold(this.view) && absY < absX && vx < -halfWidth) {
            BaseKeyboardView.isDebugEnabled();
            this.view.swipeLeft();
            return true;
        }
        if (velocityY < -BaseKeyboardView.getSwipeThreshold(this.view) && absX < absY && vy < -halfHeight) {
            BaseKeyboardView.isDebugEnabled();
            this.view.swipeUp();
            return true;
        }
        // Down is stricter than the other directions, because the horizontal speed must be under
        // half the vertical speed.
        if (velocityY > BaseKeyboardView.getSwipeThreshold(this.view) && absX < absY / 2.0F && vy > halfHeight) {
            BaseKeyboardView.isDebugEnabled();
            this.view.swipeDown();
            return true;
        }
        return false;
    }
}
