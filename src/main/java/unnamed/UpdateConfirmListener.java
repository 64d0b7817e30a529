/*
 * Confirming the dialog dismisses it and starts a LanguageUpdateTask, passing the activity both as
 * owner and as dialog context; doInBackground ignores the "abc" argument.
 */
package unnamed;

import android.content.DialogInterface;

import com.evsalix.velocity.trial.UpdateActivity;

public final class UpdateConfirmListener implements DialogInterface.OnClickListener {

    private UpdateActivity activity;

    public UpdateConfirmListener(UpdateActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        new LanguageUpdateTask(activity, activity).execute("abc");
    }
}
