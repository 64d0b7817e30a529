/*
 * When the dialog it is attached to is cancelled, this listener first dismisses the activity's
 * stored alert dialog, if there is one. It then finishes the activity with RESULT_CANCELED and an
 * intent whose "update_activity" extra is 321.
 */
package unnamed;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

import com.evsalix.velocity.trial.UpdateActivity;

public final class CancelDismissFinishListener implements DialogInterface.OnCancelListener {

    private UpdateActivity activity;

    public CancelDismissFinishListener(UpdateActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        // This dismisses the dialog held by the activity, not the dialog passed in, and the null
        // check skips that step when none is stored.
        if (UpdateActivity.getAlertDialog(activity) != null)
            UpdateActivity.getAlertDialog(activity).dismiss();
        Intent intent = new Intent();
        intent.putExtra("update_activity", 321);
        activity.setResult(Activity.RESULT_CANCELED, intent);
        activity.finish();
    }
}
