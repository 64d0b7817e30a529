/*
 * When the popup window closes, clears the view's popup-showing state and invalidates the whole
 * keyboard view so it redraws without the popup.
 */
package unnamed;

import android.widget.PopupWindow;

import com.evsalix.velocity.trial.BaseKeyboardView;

public final class KeyboardDismissListener implements PopupWindow.OnDismissListener {
    private BaseKeyboardView view;

    public KeyboardDismissListener(BaseKeyboardView view) {
        this.view = view;
    }

    @Override
    public final void onDismiss() {
        BaseKeyboardView.resetPopupShowing(this.view);
        this.view.invalidateAll();
    }
}
