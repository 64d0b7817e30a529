/*
 * Deletes the download task's target file and language folder when the dialog is cancelled,
 * without stopping the task.
 */
package unnamed;

import android.content.DialogInterface;

final class DownloadCancelListener implements DialogInterface.OnCancelListener
{

	private FileDownloadTask task;

	DownloadCancelListener(FileDownloadTask task)
	{
		this.task = task;
	}

	public final void onCancel(DialogInterface dialog) {
		task.deleteTargetFile();
	}
}
