package unnamed;

import android.util.Log;

/**
 * Utility class to do GC.
 */
public final class GcUtils {
   /**
    * The current instance of GcUtils;
    */
    private static GcUtils instance = new GcUtils();

    /**
    * A counter about calls.
    */
    private int callCount = 0;

	  /**
	   * Get an instance of the utility.
	   * 
	   * @return GCUtils the instance.
	   */
    public static GcUtils getInstance() {
      return instance;
    }

	  /**
	   * Resets the call counter.
	   */
    public final void reset() {
      callCount = 0;
    }

	  /**
	   * Performs GC on the first call and pauses for a second on each of the first two calls.
	   * 
	   * @return boolean true if the call paused.
	   */
    public final boolean gcAndPause() {
      boolean isBusy = false;
      // Only the first call after creation or reset runs GC. The first two calls each sleep one
      // second and return true; later calls return false at once.
      if (callCount == 0) {
        System.gc();
      }
      ++callCount;
      if (callCount <= 2) {
        try {
          // One second.
          Thread.sleep(1000);
          isBusy = true;
        } catch (InterruptedException e) {
          // An interrupted sleep returns false.
          Log.e("VelocityIMEUtil_GCUtils", "Sleep was interrupted.");
        }
      }
      return isBusy;
    }
}
