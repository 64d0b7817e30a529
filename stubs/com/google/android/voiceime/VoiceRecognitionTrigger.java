/*
 * Stand-in for the voice-input library com.google.android.voiceime (no registry serves it).
 * Written from this app's calls only: the constructor, a(), b(), c(), d(), e() and a(Listener).
 * The speech recogniser behind it is the host: a voice IME if one is enabled, else the activity
 * that handles RecognizerIntent.ACTION_RECOGNIZE_SPEECH (under Robolectric a test gives its result).
 */
package com.google.android.voiceime;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.inputmethodservice.InputMethodService;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.speech.RecognizerIntent;

import unnamed.ImeSwitchHelper;
import unnamed.InputCallbacks;
import unnamed.VoiceIntentTrigger;

/**
 * Starts voice input for an input method service, through a voice IME when one is enabled or
 * through the speech recogniser activity otherwise.
 */
public class VoiceRecognitionTrigger {

  /**
   * Told when the network state changes, i.e. when b() may have changed.
   */
  public interface Listener {
    void onStatusChanged();
  }

  private final InputMethodService service;
  private InputCallbacks trigger;
  private BroadcastReceiver receiver;

  public VoiceRecognitionTrigger(InputMethodService service) {
    this.service = service;
    this.trigger = pickTrigger();
  }

  /**
   * Keeps the current trigger when it is still of the right kind, so a pending result stays with
   * it.
   */
  private InputCallbacks pickTrigger() {
    if (ImeSwitchHelper.findVoiceInputMethod(ImeSwitchHelper.getInputMethodManager(service)) != null) {
      return trigger instanceof ImeSwitchHelper ? trigger : new ImeSwitchHelper(service);
    }
    if (!service.getPackageManager().queryIntentActivities(
        new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0).isEmpty()) {
      return trigger instanceof VoiceIntentTrigger ? trigger : new VoiceIntentTrigger(service);
    }
    return null;
  }

  /** True when voice input is available on this device. */
  public boolean a() {
    return trigger != null;
  }

  /** True when the network is connected, which the recogniser needs. */
  public boolean b() {
    ConnectivityManager cm = (ConnectivityManager) service.getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
    return info != null && info.isConnected();
  }

  /** Starts voice recognition. */
  public void c() {
    if (trigger != null) {
      trigger.onAttach();
    }
  }

  /** To be called from the service's onStartInputView. */
  public void d() {
    if (trigger != null) {
      trigger.onStartInputView();
    }
    trigger = pickTrigger();
  }

  /** Stops telling the listener registered with a(Listener). */
  public void e() {
    if (receiver != null) {
      service.unregisterReceiver(receiver);
      receiver = null;
    }
  }

  /** Registers the listener for network changes. */
  public void a(final Listener listener) {
    e();
    receiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        listener.onStatusChanged();
      }
    };
    service.registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
  }
}
