/*
 * A service connection that, once bound, passes its stored key string to the ServiceHelper's a
 * method and then unbinds itself from the context it was built with, so each binding delivers the
 * key once.
 */
package unnamed;

import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * A one-shot ServiceConnection to the ServiceHelper.
 */
public final class OneShotServiceConnection implements ServiceConnection {
  private final String key;
  private final Context context;

  private OneShotServiceConnection(Context context, String key) {
    this.key = key;
    this.context = context;
  }

  /**
   * The byte argument is ignored.
   */
  public OneShotServiceConnection(Context context, String key, byte b) {
    this(context, key);
  }

  @Override
  public final void onServiceDisconnected(ComponentName className) {}
  @Override
  public final void onServiceConnected(ComponentName name, IBinder service) {
    ((LocalServiceBinder) service).getHelper().a(key);

    context.unbindService(this);  
  }
}
