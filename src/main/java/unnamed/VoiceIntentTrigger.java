package unnamed;

import android.content.Context;
import android.content.Intent;
import android.inputmethodservice.InputMethodService;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.view.inputmethod.ExtractedText;
import android.view.inputmethod.InputMethodManager;

import com.google.android.voiceime.ServiceHelper;

import java.util.HashSet;
import java.util.Set;

/**
 * Implements InputCallbacks by binding to the ServiceHelper.
 */
public final class VoiceIntentTrigger implements InputCallbacks {

  public final InputMethodService service;
  private final HandlerHolder holder;
  public String pendingText;
  private Set punctuation;
  private final Handler handler;
  public IBinder token;

  public VoiceIntentTrigger(InputMethodService service) {
    this.service = service;
    this.holder = new HandlerHolder(new TriggerRef(this));
    this.punctuation = new HashSet();
    this.punctuation.add('.');
    this.punctuation.add('!');
    this.punctuation.add('?');
    this.punctuation.add('\n');

    this.handler = new Handler();
  }

  /**
   * Saves the input token and binds to the ServiceHelper.
   */
  @Override
  public final void onAttach() {
    this.token = service.getWindow().getWindow()
        .getAttributes().token;
    final HandlerHolder holder = this.holder;
    final Context context = this.service;
    final VoiceServiceConnection connection = new VoiceServiceConnection((byte) 0);
    connection.bindingContext = new ConnectionContext(holder, context, connection);
    context.bindService(
        new Intent(context, ServiceHelper.class)
        , connection
        , Context.BIND_AUTO_CREATE);
  }

  /**
   * If there's text pending, posts a task to handle it.
   */
  @Override
  public final void onStartInputView() {
    Log.i("VoiceIntentApiTrigger", "#onStartInputView");
    if (null != pendingText) {
      handler.post(new PendingTextRunnable(this));
    }
  }

  /**
   * Keeps the recognised text (null when cancelled) and shows the keyboard again; the text is
   * committed on the next onStartInputView.
   */
  final void postResult(String result) {
    pendingText = result;
    ImeSwitchHelper.getInputMethodManager(service)
        .showSoftInputFromInputMethod(token, InputMethodManager.SHOW_IMPLICIT);
  }

  final String formatInsertedText(ExtractedText et, String result) {
    int pos = et.selectionStart - 1;
    while (pos > 0 && Character.isWhitespace(et.text.charAt(pos))) {
    	pos--;
    }

    if (pos == -1 || punctuation.contains(et.text.charAt(pos))) {
      // Cap the first character
      result =
        Character.toUpperCase(result.charAt(0)) + result.substring(1);
    }
    if (et.selectionStart - 1 > 0 &&
        !Character.isWhitespace(et.text.charAt(et.selectionStart - 1))) {
      // Add a space in front, if there's no space (e.g. 'bad|')
      result = " " + result;
    }
    if (et.selectionEnd < et.text.length() &&
        !Character.isWhitespace(et.text.charAt(et.selectionEnd))) {
      // Add a space at back, if there's no space (e.g. '|bad')
      result = result + " ";
    }
    return result;
  }
}
