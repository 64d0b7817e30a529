package unnamed;

import android.content.Context;

import com.google.android.voiceime.ServiceHelper;

/** Holds the objects tied to one service binding. */
public final class ConnectionContext implements ServiceHelper.Callback {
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

  /**
   * Hands the recognised text to the trigger and ends this binding.
   */
  @Override
  public final void onResult(String result) {
    handlerHolder.holder.trigger.postResult(result);
    context.unbindService(connection);
  }
}
