/*
 * Turns the stream of touch points from a keyboard view into per-key press events and a drawn
 * trail. addPoint posts each point as message code 0 to a private looper thread. There,
 * handleMessage groups consecutive MOVE points over the same key into a segment, tracking the
 * point nearest the key's centre and the points farthest from the segment's start along each axis.
 * When the nearest key changes or the finger lifts, dispatchGesture picks a representative point,
 * tests whether the segment bent, and reports it through makePressEvent. A ReentrantLock holds
 * back the first point of each gesture until the view reports the gesture active, and cancel
 * releases it with a flag so that point is dropped.
 */
package unnamed;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.view.MotionEvent;

import com.evsalix.velocity.trial.BaseKeyboardView;

import java.util.Arrays;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Processes gesture points on a background thread, builds the drawn gesture path
 * and dispatches the touched keys to the keyboard view.
 */
public final class GestureTracker implements Handler.Callback
{

    /**
     * startPoint opens the current key segment, lastPoint is its latest sample, closestPoint the
     * one nearest the key centre, and maxXPoint and maxYPoint the farthest from startPoint per
     * axis; several may refer to the same object.
     */
    private GesturePoint maxYPoint, maxXPoint, startPoint, lastPoint, closestPoint;

    /**
     * Index into keyboardView.keyList of the key under the previous point, or -1 when none has
     * been seen since the last reset.
     */
    private int lastKeyIndex = -1;
    /**
     * 1000 is the sentinel for no point measured against a key centre yet; while it holds,
     * dispatchGesture skips the bend test and the nearby-key lookup.
     */
    private float minDistance = 1000.0f;

    /**
     * Taken by the thread calling addPoint while the view reports no active gesture and released
     * once it is active, or by cancel; the handler thread waits on it before its first point.
     */
    private final ReentrantLock lock = new ReentrantLock();
    /**
     * awaitingFirstEvent makes handleMessage wait on the lock; cancelled tells that wait to
     * discard the message it was holding.
     */
    private boolean awaitingFirstEvent = true, cancelled = false;

    private Handler handler = null;
    private HandlerThread thread;

    /**
     * The view draws path with paint; enabled gates whether handleMessage extends the path.
     */
    public Paint paint = null;
    public Path path;
    public boolean enabled = true;

    private float strokeWidth = 0;

    private BaseKeyboardView keyboardView = null;

    public GestureTracker(Context context)
    {
        // 4.5 density-independent pixels converted to screen pixels, so a density of 2 gives a
        // 9-pixel stroke.
        strokeWidth = 4.5f * context.getResources().getDisplayMetrics().density;
        thread = new HandlerThread("GestureHandlerThread");
        thread.start();
        handler = new Handler(thread.getLooper(), this);
        if (path == null)
        {
            path = new Path();
        }
        if (paint == null)
        {
            paint = new Paint();
            paint.setAntiAlias(true);
            paint.setDither(true);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeJoin(Paint.Join.ROUND);
            paint.setColor(0xcc0b6dff);
            paint.setStrokeWidth(strokeWidth);
            paint.setShadowLayer(4, 1, 3, 0xff242424);
        }
    }

    public final void setKeyboardView(BaseKeyboardView keyboardView)
    {
        this.keyboardView = keyboardView;
    }

    public final synchronized void setEnabled(boolean isEnabled)
    {
        enabled = isEnabled;
    }

    @Override
    public final boolean handleMessage(Message msg)
    {
        // if this is the gesture's first point, synchronize with gesture lock
        if (awaitingFirstEvent)
        {
            // Locking and unlocking at once blocks this thread only until addPoint or cancel frees
            // the lock; nothing is done while it is held.
            lock.lock();
            lock.unlock();
            awaitingFirstEvent = false;
            // A cancel during that wait discards the held point and re-arms the wait for the next
            // gesture.
            if (cancelled)
            {
                cancelled = false;
                awaitingFirstEvent = true;
                return true;
            }
        }
        boolean handled = false;
        switch (msg.what)
        {
            case 0:
            {

                GesturePoint gp = (GesturePoint) msg.obj;
                int x = gp.x;
                int y = gp.y;
                int command = msg.arg1;
                // A lift closes the final segment and re-arms the first-event wait for the next
                // gesture.
                if (command == MotionEvent.ACTION_UP)
                {
                    dispatchGesture(command);
                    awaitingFirstEvent = true;
                }
                // Any command other than a move, such as ACTION_DOWN, clears segment state so the
                // next move starts a fresh key.
                if (command != MotionEvent.ACTION_MOVE)
                {
                    // release all the variables
                    lastKeyIndex = -1;
                    minDistance = 1000.0f;
                    if (closestPoint == null)
                    {
                        closestPoint = new GesturePoint();
                    }
                    else
                    {
                        closestPoint.reset();
                    }
                }
                else if (y >= 0 && x >= 0)
                {
                    // Points with a negative coordinate skip key tracking but still reach the
                    // drawing step below.
                    GesturePoint cp = new GesturePoint(x, y);
                    // Passing null asks only for the nearest key index, with no nearby-key list
                    // filled in.
                    int keyIndex = keyboardView.findNearestKey(cp.x, cp.y, null);
                    if (keyIndex != lastKeyIndex)
                    {
                        // The previous key's segment is reported before a new one starts; the
                        // first key of a gesture triggers no dispatch because lastKeyIndex is
                        // still -1.
                        if (lastKeyIndex != -1)
                        {
                            dispatchGesture(command);
                        }
                        if (closestPoint == null)
                        {
                            closestPoint = new GesturePoint();
                        }
                        // The new segment begins with every tracked point set to this first
                        // sample.
                        startPoint = cp;
                        closestPoint = cp;
                        maxXPoint = maxYPoint = lastPoint = cp;
                    }
                    else
                    {
                        if (keyIndex != -1)
                        {
                            lastPoint = cp; // most recent point

                            // track the point closest to the key's center
                            KeyTouchTarget keyTouchTarget = keyboardView.keyList.get(keyIndex);
                            final GesturePoint center = new GesturePoint((int) keyTouchTarget.centerX, (int) keyTouchTarget.centerY);
                            // Distance from the sample to the key centre; the smallest seen so far
                            // on this key becomes closestPoint and pulls minDistance below its
                            // sentinel.
                            float d = center.distance(lastPoint);
                            if (d < minDistance)
                            {
                                minDistance = d;
                                closestPoint = lastPoint;
                            }

                            // A sample replaces maxXPoint when it is farther from the start
                            // horizontally and no farther from maxXPoint than from the start:
                            // start x 100, maxXPoint x 120, sample x 130 gives 30 > 20 and 10 <=
                            // 30, so the sample wins.
                            if (startPoint.deltaX(cp) > startPoint.deltaX(maxXPoint) && maxXPoint.deltaX(cp) <= startPoint.deltaX(cp))
                            {
                                maxXPoint = cp;
                            }
                            if (startPoint.deltaY(cp) > startPoint.deltaY(maxYPoint) && maxYPoint.deltaY(cp) <= startPoint.deltaY(cp))
                            {
                                maxYPoint = cp;
                            }
                        }
                    }
                    lastKeyIndex = keyIndex;
                }

                if (enabled)
                {
                    // enabled is cleared while the path is changed and set again afterwards.
                    setEnabled(false);
                    // An empty path gets a zero-length line so that a single touch still shows a
                    // dot.
                    if (path.isEmpty())
                    {
                        path.moveTo(gp.x, gp.y);
                        path.lineTo(gp.x, gp.y);
                    }
                    else if (lastPoint.x > 0 && lastPoint.y > 0)
                    {
                        // The control point lies midway between lastPoint and the new sample, e.g.
                        // lastPoint (100,50) and sample (120,70) give (110,60), which smooths the
                        // trail.
                        final float x2 = (lastPoint.x + gp.x) / 2.0f;
                        final float y2 = (lastPoint.y + gp.y) / 2.0f;
                        path.quadTo(x2, y2, gp.x, gp.y);
                    }
                    else
                    {
                        path.lineTo(gp.x, gp.y);
                    }
                    if (msg.arg1 == MotionEvent.ACTION_UP)
                    {
                        // A lift clears the trail.
                        path.reset();
                    }
                    // Redraws only when no further point is queued, or on a lift, so a burst of
                    // samples causes one invalidate rather than one per point.
                    if (handler != null && (!handler.hasMessages(0) || msg.arg1 == MotionEvent.ACTION_UP))
                    {
                        keyboardView.postInvalidate();
                    }
                    setEnabled(true);
                }
                handled = true;
                break;
            }
            default:
                break;
        }
        return handled;
    }

    private void dispatchGesture(int command)
    {
        // perform dispatches here
        final boolean gestureEnded = command == MotionEvent.ACTION_UP;
        // When the sample nearest the key centre is also the last one, the segment ended on its
        // best point and neither the extreme points nor the bend test are used.
        final boolean endsAtClosest = closestPoint.x == lastPoint.x && closestPoint.y == lastPoint.y;
        boolean hasCoupledShape = false;
        if (!endsAtClosest)
        {
            // Otherwise the reported point becomes the horizontal extreme if it lies farther from
            // the start than the end does, else the vertical extreme under the same test.
            if (maxXPoint != lastPoint && Math.abs(startPoint.x - maxXPoint.x) > Math.abs(startPoint.x - lastPoint.x))
            {
                closestPoint = maxXPoint;
            }
            else
            {
                if (maxYPoint != lastPoint && Math.abs(startPoint.y - maxYPoint.y) > Math.abs(startPoint.y - lastPoint.y))
                {
                    closestPoint = maxYPoint;
                }
            }
            if (minDistance < 1000.0f)
            {
                if (closestPoint != null)
                {
                    // we have to perform an angular check to determine whether the gesture formed a roughly arcuate path
                    float dist1 = closestPoint.distance(startPoint);
                    float dist2 = closestPoint.distance(lastPoint);
                    float dist2d = startPoint.distance(lastPoint);
                    float angle = 0;
                    // Law of cosines for the angle at closestPoint between start and end: start
                    // (0,0), closest (10,10) and end (20,0) give dist1 = dist2 ≈ 14.14, dist2d =
                    // 20, n = 0, d = 400 and acos(0) ≈ 1.57 radians.
                    double n = (Math.pow(dist2, 2) + Math.pow(dist1, 2)) - Math.pow(dist2d, 2);
                    double d = 2 * dist1 * dist2;
                    if (n != 0 || d != 0)
                    {
                        angle = (float) Math.acos(n / d);
                    }
                    else
                    {
                        angle = 0;
                    }
                    // allow up to ~165 degrees
                    if (angle < 2.88f && closestPoint.distance(startPoint) >= 6 && closestPoint.distance(lastPoint) >= 6)
                    {
                        // A bend counts only when closestPoint is at least 6 pixels from both
                        // ends, so jitter near either end cannot mark a shape; the example above,
                        // 1.57 < 2.88, qualifies.
                        hasCoupledShape = true;
                    }

                }
            }
        }
        // The nearby-key array is filled only after a point was measured against a key centre;
        // otherwise every entry stays -1.
        int[] keyIndices = new int[BaseKeyboardView.MAX_NEARBY_KEYS];
        Arrays.fill(keyIndices, -1);
        if (minDistance < 1000.0f)
        {
            keyboardView.findNearestKey(closestPoint.x, closestPoint.y, keyIndices);
        }
        // resolve the touched key target; an empty target when no key was touched
        KeyTouchTarget keyTouchTarget;
        // A negative lastKeyIndex yields an empty target whose key is null and whose row and
        // column are 0.
        if (lastKeyIndex < 0)
        {
            keyTouchTarget = new KeyTouchTarget(null, 0, 0);
        }
        else
        {
            keyTouchTarget = keyboardView.keyList.get(lastKeyIndex);
        }
        if (keyTouchTarget.key == null)
        {
            keyboardView.makePressEvent(-1, closestPoint.x, closestPoint.y, 0, gestureEnded, hasCoupledShape, keyTouchTarget.row, keyTouchTarget.column);
        }
        else if (keyTouchTarget.key.modifier && gestureEnded)
        {
            // A modifier key is reported only when the gesture ends, and then with key index -1
            // rather than its own index; mid-gesture modifiers produce no event.
            keyboardView.makePressEvent(-1, closestPoint.x, closestPoint.y, 0, gestureEnded, hasCoupledShape, keyTouchTarget.row, keyTouchTarget.column);
        }
        else if (!keyTouchTarget.key.modifier)
        {
            keyboardView.makePressEvent(lastKeyIndex, closestPoint.x, closestPoint.y, 0, gestureEnded, hasCoupledShape, keyTouchTarget.row, keyTouchTarget.column);
        }
        minDistance = 1000.0f;
        if (closestPoint == null)
        {
            closestPoint = new GesturePoint();
        }
        else
        {
            // reset works in place, so any of startPoint, lastPoint, maxXPoint or maxYPoint that
            // is the same object as closestPoint also reads (-1, -1) afterwards.
            closestPoint.reset();
        }
    }

    public final void addPoint(int x, int y, int command)
    {
        // While the view reports no active gesture, this thread takes the lock so the handler
        // thread holds back its first point; once the gesture is active, the owner releases it and
        // queued points flow.
        if (!BaseKeyboardView.isGestureActive())
        {
            if (!lock.isLocked())
            {
                lock.lock();
            }
        }
        else
        {
            // release the gesture lock, allowing the handler
            // to process asynchronous event only when outstanding
            if (lock.isHeldByCurrentThread())
            {
                lock.unlock();
            }
        }
        final GesturePoint point = new GesturePoint(x, y);
        if (handler != null)
        {
            // The command travels in arg1 and the point in obj, both read by handleMessage code 0.
            handler.sendMessage(handler.obtainMessage(0, command, 0, point));
        }
    }

    public final void cancel()
    {
        // reset already drops queued points and clears the path; the flag and unlock then free a
        // handler thread still waiting on its first point, so that it discards that message.
        reset();
        if (lock.isLocked())
        {
            cancelled = true;
            lock.unlock();
        }
        if (handler.hasMessages(0))
        {
            handler.removeMessages(0);
        }
    }

    /**
     * Returns tracking to its initial state and clears the drawn trail; it synchronizes on this,
     * the same monitor as setEnabled.
     */
    public final synchronized void reset()
    {
        awaitingFirstEvent = true;
        cancelled = false;
        lastKeyIndex = -1;
        minDistance = 1000.0f;
        if (closestPoint == null)
        {
            closestPoint = new GesturePoint();
        }
        else
        {
            closestPoint.reset();
        }
        handler.removeMessages(0);
        path.reset();
        if (keyboardView != null)
        {
            keyboardView.postInvalidate();
        }
    }

    public final void release()
    {
        thread.interrupt();
        thread.quit();
        // After release, addPoint posts nothing because it checks for a null handler.
        handler = null;
    }

    public final void discardPending()
    {
        // Drops queued points without resetting segment state or the drawn trail.
        handler.removeMessages(0);
    }

}
