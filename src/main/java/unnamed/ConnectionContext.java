package unnamed;

import android.content.Context;

/** Holds the objects tied to one service binding. */
public final class ConnectionContext {
  public final HandlerHolder handlerHolder;
  public final Context context;
  public final VoiceServiceConnection connection;

  ConnectionContext(
      HandlerHolder handlerHolder,
      Context context,
      VoiceServiceConnection connection) {
    this.handlerHolder = handlerHolder;
    this.context = context;
    this.connection = connection;
  }
}
