/*
 * A dialog button listener that passes its ActivityHelper and null to the static ActivityHelper.a,
 * whichever button was pressed; the dialog and the button index are ignored.
 */
package unnamed;

import android.content.DialogInterface;

import com.google.android.voiceime.ActivityHelper;

public final class DialogDismissListener implements DialogInterface.OnClickListener {
  private ActivityHelper helper;

  public DialogDismissListener(ActivityHelper helper) {
    this.helper = helper;
  }

  @Override
  public final void onClick(DialogInterface dialog, int which) {
    ActivityHelper.a(helper, null);
  }
}
