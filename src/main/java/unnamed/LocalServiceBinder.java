package unnamed;

import android.os.Binder;

import com.google.android.voiceime.ServiceHelper;

/**
 * Obtains a pointer to the local service upon binding.
 */
public final class LocalServiceBinder extends Binder {
  private ServiceHelper helper;
  public LocalServiceBinder(ServiceHelper helper) {
    super();
    this.helper = helper;
  }
  final ServiceHelper getHelper() {
    return helper;
  }
}
