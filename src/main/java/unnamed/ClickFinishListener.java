/*
 * A click on the dialog's button dismisses that dialog and finishes the update activity with
 * RESULT_CANCELED and an intent whose "update_activity" extra is 321, so the caller sees the same
 * outcome as a cancel.
 */
package unnamed;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

import com.evsalix.velocity.trial.UpdateActivity;

public final class ClickFinishListener implements DialogInterface.OnClickListener {

    private UpdateActivity activity;

    public ClickFinishListener(UpdateActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        Intent intent = new Intent();
        intent.putExtra("update_activity", 321);
        activity.setResult(Activity.RESULT_CANCELED, intent);
        activity.finish();
    }
}
