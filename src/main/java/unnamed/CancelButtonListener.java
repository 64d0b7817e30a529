/*
 * Button click handler that cancels the given list task, interrupting its worker, then dismisses
 * the task's loading dialog.
 */
package unnamed;

import android.view.View;

final class CancelButtonListener implements View.OnClickListener {
    private LanguageListTask task;

    CancelButtonListener(LanguageListTask task) {
        this.task = task;
    }

    @Override
    public final void onClick(View view) {
        this.task.cancel(true);
        this.task.loadingDialog.dismiss();
    }
}
