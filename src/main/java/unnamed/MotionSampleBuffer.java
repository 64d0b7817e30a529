/*
 * Stores up to four touch samples in parallel arrays; logical index 0 is the oldest sample, and
 * size counts the valid ones.
 */
package unnamed;

// Ring buffer holding the last four touch samples
public final class MotionSampleBuffer {
    final float[] xs = new float[4];
    final float[] ys = new float[4];
    final long[] times = new long[4];
    int writeIndex;
    int startIndex;
    int size;

    public MotionSampleBuffer() {
        clear();
    }

    public final void clear() {
        this.size = (this.startIndex = this.writeIndex = 0);
    }

    private int indexOf(int index) {
        // Maps a logical index to a slot: startIndex 3 and index 2 give slot 1.
        return (this.startIndex + index) % 4;
    }

    public final float getX(int i) {
        return this.xs[indexOf(i)];
    }

    public final float getY(int i) {
        return this.ys[indexOf(i)];
    }

    public final long getTime(int i) {
        return this.times[indexOf(i)];
    }
}
