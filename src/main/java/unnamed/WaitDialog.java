/*
 * Progress dialog with a title, a message and a button, which callers reach through the public
 * fields to fill in or hide before show. The layout is inflated in the constructor so these fields
 * can be used at once. It is attached to the dialog only in onCreate.
 */
package unnamed;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.evsalix.velocity.trial.R;

/**
 * Wait dialog for Long running tasks
 * 
 */
public final class WaitDialog extends Dialog {

	public Button button;
	private View view;
	public TextView titleText;
	public TextView messageText;

	public WaitDialog(Context context) {
		super(context);
		// Requested before any content is set, since the window doesn't accept it afterwards.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().getDecorView().setBackgroundColor(Color.TRANSPARENT);
		view = getLayoutInflater().inflate(R.layout.async_dlg, null);
		button = (Button) view.findViewById(R.id.async_dlg_button);
		titleText = (TextView) view.findViewById(R.id.async_dlg_title);
		messageText = (TextView) view.findViewById(R.id.async_dlg_message);
		// Cancelable by default; callers such as BackupRestoreTask turn this off.
		setCancelable(true);
	}

	@Override
	protected final void onCreate(Bundle savedInstanceState) {
		setContentView(view);
	}

}
