/*
 * Turns drags on the candidate view into horizontal scrolling. A drag is ignored until it moves
 * past the touch slop, and then the view is locked for that gesture. Each later scroll moves the
 * view by the scroll delta, clamped at the left edge and held back at the content's right edge.
 */
package unnamed;

import android.view.GestureDetector;
import android.view.MotionEvent;

import com.evsalix.velocity.trial.CandidateView;

public final class CandidateScrollListener extends GestureDetector.SimpleOnGestureListener {
    private final int touchSlop;
    private CandidateView view;

    public CandidateScrollListener(CandidateView view, int touchSlop) {
        this.view = view;
        // Stored squared so the drag distance can be compared without a square root; a slop of 8
        // becomes 64.
        this.touchSlop = (touchSlop * touchSlop);
    }

    @Override
    public final boolean onDown(MotionEvent e) {
        CandidateView.setLocked(this.view, false);
        return false;
    }

    @Override
    public final boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        if (!CandidateView.isLocked(this.view)) {
            int deltaX = (int) (e2.getX() - e1.getX());
            int deltaY = (int) (e2.getY() - e1.getY());
            int distance = deltaX * deltaX + deltaY * deltaY;

            // Squared distance: a drag of (5, 5) gives 50, below 64, so it is consumed without
            // scrolling.
            if (distance < this.touchSlop) {
                return true;
            }

            CandidateView.setLocked(this.view, true);
        }

        int width = this.view.getWidth();
        CandidateView.setLocked(this.view, true);

        int scrollX = this.view.getScrollX();
        scrollX = scrollX + (int) distanceX;

        if (scrollX < 0) scrollX = 0;

        // A rightward step that would show past the content width is undone, leaving the view at
        // its previous offset.
        if ((distanceX > 0.0F) && (width + scrollX > CandidateView.getContentWidth(this.view))) {
            scrollX -= (int) distanceX;
        }

        CandidateView.setTargetScroll(this.view, scrollX);
        this.view.scrollTo(scrollX, this.view.getScrollY());
        CandidateView.hidePreviewFor(this.view);
        this.view.invalidate();
        return true;
    }
}
