/*
 * Cancel handler for the list task's dialog: when that dialog is cancelled, it cancels the task,
 * interrupting its worker, and dismisses the dialog.
 */
package unnamed;

import android.content.DialogInterface;

final class CancelDialogListener implements DialogInterface.OnCancelListener {
    private LanguageListTask task;

    CancelDialogListener(LanguageListTask task) {
        this.task = task;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        this.task.cancel(true);
        dialog.dismiss();
    }
}
