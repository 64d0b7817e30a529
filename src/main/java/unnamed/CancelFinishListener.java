/*
 * On cancel, this dismisses the cancelled dialog itself and ends the activity with RESULT_CANCELED
 * and an "update_activity" extra of 321, the same result ClickFinishListener gives for a button
 * press.
 */
package unnamed;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

import com.evsalix.velocity.trial.UpdateActivity;

public final class CancelFinishListener implements DialogInterface.OnCancelListener {

    private UpdateActivity activity;

    public CancelFinishListener(UpdateActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        dialog.dismiss();
        Intent intent = new Intent();
        intent.putExtra("update_activity", 321);
        activity.setResult(Activity.RESULT_CANCELED, intent);
        activity.finish();
    }
}
