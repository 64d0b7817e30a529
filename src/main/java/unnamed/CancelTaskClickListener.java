/*
 * This is the button counterpart of CancelTaskCancelListener: a click cancels the task with
 * interruption, dismisses the dialog, then runs cleanUp, which dismisses the progress dialog
 * again.
 */
package unnamed;

import android.content.DialogInterface;

final class CancelTaskClickListener implements DialogInterface.OnClickListener {

    private LanguageUpdateTask task;

    CancelTaskClickListener(LanguageUpdateTask task) {
        this.task = task;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        task.cancel(true);
        dialog.dismiss();
        task.cleanUp();
    }
}
