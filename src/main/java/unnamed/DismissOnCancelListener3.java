package unnamed;

import android.content.DialogInterface;

/**
 * Run when a dialog is cancelled - implement dismissing the dialog
 */
final class DismissOnCancelListener3 implements DialogInterface.OnCancelListener
{

	public final void onCancel(DialogInterface dialog)
	{
		dialog.dismiss();
	}
}
