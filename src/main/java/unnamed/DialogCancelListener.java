/*
 * Handles the progress dialog being cancelled, for example by the back button since the dialog is
 * cancelable, the same way the Cancel button does.
 */
package unnamed;

import android.content.DialogInterface;

final class DialogCancelListener implements DialogInterface.OnCancelListener
{
	private DictionaryUpdateTask task = null;

	DialogCancelListener( DictionaryUpdateTask t )
	{
		task = t;
	}

	@Override
	public final void onCancel(DialogInterface dialog)
	{
		task.cancel(true);

		dialog.dismiss();

		task.resetUpdateState();
	}
}
