/*
 * Cancelling the progress dialog interrupts the language update task, dismisses the dialog, then
 * runs cleanUp, which resets the updated count and deletes the current language's folder.
 */
package unnamed;

import android.content.DialogInterface;

final class CancelTaskCancelListener implements DialogInterface.OnCancelListener {

    private LanguageUpdateTask task;

    CancelTaskCancelListener(LanguageUpdateTask task) {
        this.task = task;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        task.cancel(true);
        dialog.dismiss();
        task.cleanUp();
    }
}
