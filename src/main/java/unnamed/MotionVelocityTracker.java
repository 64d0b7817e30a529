/*
 * Records touch samples into its buffer and holds the velocities that the gesture listener writes
 * after averaging those samples.
 */
package unnamed;

public final class MotionVelocityTracker {
    public final MotionSampleBuffer samples = new MotionSampleBuffer();
    float velocityX;
    float velocityY;

    private MotionVelocityTracker() {
    }

    public MotionVelocityTracker(byte ignored) {
        this();
    }

    public final void addSample(float x, float y, long time) {
        MotionSampleBuffer buffer = this.samples;

        // Drop samples older than 200 ms
        while ((buffer.size > 0) && (buffer.getTime(0) < time - 200L)) {
            buffer.size -= 1;
            buffer.startIndex = ((buffer.startIndex + 1) % 4);
        }

        buffer.xs[buffer.writeIndex] = x;
        buffer.ys[buffer.writeIndex] = y;
        buffer.times[buffer.writeIndex] = time;
        buffer.writeIndex = ((buffer.writeIndex + 1) % 4);

        // With four samples held, writeIndex equals startIndex, so the new sample overwrites the
        // oldest and startIndex moves one slot on, keeping size at 4.
        if (buffer.size < 4) buffer.size += 1;
        else
            buffer.startIndex = ((buffer.startIndex + 1) % 4);
    }
}
