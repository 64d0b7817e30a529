/*
 * On cancel, this dismisses the activity's stored alert dialog if one exists, leaving the activity
 * running with no result set, unlike CancelDismissFinishListener; the cancelled dialog passed in
 * is not touched.
 */
package unnamed;

import android.content.DialogInterface;

import com.evsalix.velocity.trial.UpdateActivity;

public final class UpdateDismissOnCancelListener implements DialogInterface.OnCancelListener {

    private UpdateActivity activity;

    public UpdateDismissOnCancelListener(UpdateActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        if (UpdateActivity.getAlertDialog(activity) != null)
            UpdateActivity.getAlertDialog(activity).dismiss();
    }
}
