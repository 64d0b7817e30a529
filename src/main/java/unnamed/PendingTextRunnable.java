package unnamed;

import android.view.inputmethod.ExtractedText;
import android.view.inputmethod.ExtractedTextRequest;
import android.view.inputmethod.InputConnection;

/**
 * Commits the recognised text that VoiceIntentTrigger holds as pending into the current editor,
 * in place of the selection, then clears it.
 */
public final class PendingTextRunnable implements Runnable {
  private final VoiceIntentTrigger trigger;

  public PendingTextRunnable(VoiceIntentTrigger trigger) {
    this.trigger = trigger;
  }

  @Override
  public final void run() {
    String result = trigger.pendingText;
    InputConnection ic = trigger.service.getCurrentInputConnection();
    if (result == null || ic == null) {
      return;
    }
    ic.beginBatchEdit();
    ExtractedText et = ic.getExtractedText(new ExtractedTextRequest(),
        InputConnection.GET_TEXT_WITH_STYLES);
    if (et != null && et.text != null) {
      result = trigger.formatInsertedText(et, result);
    }
    // commitText replaces the selection, if any.
    ic.commitText(result, 1);
    trigger.pendingText = null;
    ic.endBatchEdit();
  }
}
