/*
 * Stand-in for the voice-input library com.google.android.voiceime (no registry serves it).
 * Written from this app's calls only: a(Callback), a(String) and the binder (LocalServiceBinder).
 * Declared in the manifest as a service.
 */
package com.google.android.voiceime;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import unnamed.LocalServiceBinder;

/**
 * Bound service between the keyboard and ActivityHelper: the keyboard hands it a callback and
 * ActivityHelper hands it the recognised text.
 */
public class ServiceHelper extends Service {

  /**
   * Receives the recognised text, or null when recognition was cancelled.
   */
  public interface Callback {
    void onResult(String result);
  }

  private Callback callback;

  @Override
  public IBinder onBind(Intent intent) {
    return new LocalServiceBinder(this);
  }

  /** Starts recognition; the result goes to callback. */
  public void a(Callback callback) {
    this.callback = callback;
    Intent intent = new Intent(this, ActivityHelper.class);
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    startActivity(intent);
  }

  /** Hands the result of recognition to the callback given to a(Callback). */
  public void a(String result) {
    Callback target = callback;
    callback = null;
    if (target != null) {
      target.onResult(result);
    }
  }
}
