/*
 * Turns messages from FileDownloadTask into updates of its DownloadProgressDialog. It runs on the
 * looper of the thread that creates it. Message 0 sets the total size, 1 shows the bytes received
 * and the percentage, and 2 replaces the message text.
 */
package unnamed;

import android.os.Handler;
import android.os.Message;

final class DownloadHandler extends Handler
{

	private FileDownloadTask owner;

	DownloadHandler(FileDownloadTask task) {
		super();
		owner = task;
	}



	public final void handleMessage(Message message) {
		super.handleMessage(message);
		switch(message.what) {
			case 0:
				// maximum...
				owner.progressDialog.totalBytes = message.arg1;
				// Sizes use integer division: 2,500,000 bytes is above 1,048,576, so it shows 2MB.
				owner.progressDialog.maximumTextView.setText("" +
					(owner.progressDialog.totalBytes > 1048576 ? owner.progressDialog.totalBytes / 1048576 + "MB" :
						owner.progressDialog.totalBytes > 1024 ? owner.progressDialog.totalBytes / 1024 + "KB" :
							owner.progressDialog.totalBytes + "bytes"));
				break;
			case 1:
				// progress update...
				owner.progressDialog.progressTextView.setText("" +
					(message.arg1 > 1048576 ? message.arg1 / 1048576 + "MB" :
						message.arg1 > 1024 ? message.arg1 / 1024 + "KB" :
							message.arg1 + "bytes"));
				// The 100L keeps the multiplication in long; 512,000 of 2,048,000 bytes gives 25.
				int percentage = (int) ((message.arg1 * 100L) / (owner.progressDialog.totalBytes));
				owner.progressDialog.progressBar.setProgress(percentage);
				break;
			case 2:
				// Installation...
				owner.progressDialog.messageView.setText((String)message.obj);
				break;
			default:
				break;
		}
	}
}
