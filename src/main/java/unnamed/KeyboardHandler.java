/*
 * Runs keyboard view actions chosen by the message code on this handler's thread: showing and
 * hiding the key preview, repeating a held key and processing a long press.
 */
package unnamed;

import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;

import com.evsalix.velocity.trial.BaseKeyboardView;
import com.evsalix.velocity.trial.VelocityIMETrial;

public final class KeyboardHandler extends Handler {
    private BaseKeyboardView view;

    public KeyboardHandler(BaseKeyboardView view) {
        this.view = view;
    }

    @Override
    public final void handleMessage(Message msg) {
        switch (msg.what) {
            case BaseKeyboardView.MSG_SHOW_PREVIEW:
                BaseKeyboardView.showPreviewFor(this.view, msg.arg1);
                break;
            case BaseKeyboardView.MSG_REMOVE_PREVIEW:
                BaseKeyboardView.getPreviewText(this.view).setVisibility(View.INVISIBLE);
                break;
            // Reposts itself after 50 ms each time repeatPendingKey returns true, so repetition
            // stops at the first false.
            case BaseKeyboardView.MSG_REPEAT:
                if (BaseKeyboardView.repeatPendingKey(this.view)) {
                    Message repeat = Message.obtain(this, BaseKeyboardView.MSG_REPEAT);
                    sendMessageDelayed(repeat, 50);
                }
                break;
            case BaseKeyboardView.MSG_LONGPRESS:
                // Long presses are ignored while composing is disabled; otherwise msg.obj must
                // hold the MotionEvent.
                if (!VelocityIMETrial.composingDisabled) {
                    BaseKeyboardView.processPopupTouch(this.view, (MotionEvent) msg.obj);
                    break;
                }
        }
    }
}
