/*
 * Custom progress dialog for FileDownloadTask, built from an inflated layout. The task's
 * DownloadHandler updates its package-visible views directly. The constructor inflates and wires
 * every view up front, and onCreate only attaches the prepared layout. The cancel button, and the
 * dialog's own cancel listener while it stays registered, cancel the owning task and delete its
 * files. They also clear the download flag when the task came from MainScreen, and dismiss the
 * dialog.
 */
package unnamed;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evsalix.velocity.trial.R;

final class DownloadProgressDialog extends Dialog implements
	DialogInterface.OnCancelListener,
	View.OnClickListener
{

	/**
	 * Total download size in bytes, set by DownloadHandler on message 0 and used as the divisor
	 * for the percentage.
	 */
	long totalBytes = 0;
	TextView messageView, progressTextView, maximumTextView;
	ProgressBar progressBar;
	private FileDownloadTask owner;
	private TextView titleView;
	private Button acceptButton, cancelButton; // AlertDialog Buttons
	private View contentView;


	public DownloadProgressDialog(FileDownloadTask task, Context context) {
		super(context);
		owner = task;
		// A title-bar feature must be requested before content is set, and content is only set
		// later in onCreate.
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		getWindow().getDecorView().setBackgroundColor(Color.TRANSPARENT);
		setCancelable(true);
		setOnCancelListener(this);
		LayoutInflater inflater = getLayoutInflater();
		contentView = inflater.inflate(R.layout.download_progressdialog, null);
		titleView =
			(TextView)contentView.findViewById(R.id.download_progressdialog_title);

		messageView =
			(TextView)contentView.findViewById(R.id.download_progressdialog_message);

		progressTextView =
			(TextView)contentView.findViewById(R.id.download_progressdialog_progresstext);

		maximumTextView =
			(TextView)contentView.findViewById(R.id.download_progressdialog_maximumtext);

		acceptButton =
			(Button)contentView.findViewById(R.id.download_progressdialog_acceptbutton);
		acceptButton.setOnClickListener(this);

		cancelButton =
			(Button)contentView.findViewById(R.id.download_progressdialog_cancelbutton);
		cancelButton.setOnClickListener(this);

		progressBar =
			(ProgressBar)contentView.findViewById(R.id.download_progressdialog_progressbar);
		// Progress is shown as a percentage, so the bar's range is 0 to 100.
		progressBar.setMax(100);
	}



	protected final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(contentView);
	}



	public final void onClick(View v) {
		switch(v.getId())
		{
			case R.id.download_progressdialog_cancelbutton :
				owner.cancel(true);
				owner.deleteTargetFile();
				if(owner.activityName.equalsIgnoreCase("MainScreen"))
					owner.prefs.edit().putBoolean("noema.download", false).commit();

				// owner.progressDialog is this dialog once the task has created and shown it.
				owner.progressDialog.dismiss();
				break;
		}
	}



	/**
	 * FileDownloadTask.onPreExecute replaces this listener with DownloadCancelListener, so this
	 * runs only where that replacement does not happen.
	 */
	public final void onCancel(DialogInterface dialog) {
		owner.cancel(true);
		owner.deleteTargetFile();
		if(owner.activityName.equalsIgnoreCase("MainScreen"))
			owner.prefs.edit().putBoolean("noema.download", false).commit();
		owner.progressDialog.dismiss();
	}



	public final void setMessage(String str) {
		messageView.setText(str);
	}

	public final void setTitle(String str) {
		titleView.setText(str);
	}

	public final void hideAcceptButton() {
		acceptButton.setVisibility(View.GONE);
	}



}
