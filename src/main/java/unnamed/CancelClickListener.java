/*
 * Negative-button handler for the update progress dialog: it cancels the task with interruption,
 * dismisses the dialog, then clears the update state.
 */
package unnamed;

import android.content.DialogInterface;

final class CancelClickListener implements DialogInterface.OnClickListener
{
	private DictionaryUpdateTask task = null;

	CancelClickListener( DictionaryUpdateTask t )
	{
		task = t;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which)
	{
		task.cancel(true);

		dialog.dismiss();

		task.resetUpdateState();
	}
}
