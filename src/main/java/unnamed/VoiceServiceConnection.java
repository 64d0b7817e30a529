/*
 * The connection that VoiceIntentTrigger.onAttach binds with. On connect, it hands its
 * ConnectionContext to the ServiceHelper's a method, and ConnectionContext.onResult later unbinds
 * it. bindingContext must be set before bindService, as onAttach does, or null is handed over.
 */
package unnamed;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.google.android.voiceime.ServiceHelper;

/**
 * Connection to the ServiceHelper. Once connected, hands the service the
 * binding context.
 */
public final class VoiceServiceConnection implements ServiceConnection {
  private final String key = null;
  ConnectionContext bindingContext;

  private VoiceServiceConnection() {}

  VoiceServiceConnection(byte b) {
    this();
  }

  @Override
  public final void onServiceConnected(
      ComponentName className,
      IBinder service) {
    ServiceHelper helper = ((LocalServiceBinder) service).getHelper();
    helper.a(bindingContext);
  }

  @Override
  public final void onServiceDisconnected(ComponentName className) {
  }
}
