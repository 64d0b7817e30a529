/*
 * Confirmation dialog for deleting one ATR entry or all of them. The layout is inflated in the
 * constructor but attached only in onCreate. Callers set the target with the static updateMessage,
 * where -1 means all entries and any other value is an adapter position whose pair is shown in the
 * message. Yes calls ATRActivity.deleteAtr or deleteAllAtr to match, and any click then dismisses.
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

import com.evsalix.velocity.trial.ATRActivity;
import com.evsalix.velocity.trial.R;

public final class DeleteAtrDialog extends Dialog implements View.OnClickListener
{

	private TextView messageText;
	private Button noButton;
	private Button yesButton;
	private View contentView;
	/**
	 * -1 selects delete-all; it stays so until updateMessage sets a position.
	 */
	private int selectedIndex = -1;
	private ATRActivity activity;

	public DeleteAtrDialog(ATRActivity activity, Context context)
	{
		super(context);
		this.activity = activity;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().getDecorView().setBackgroundColor(Color.TRANSPARENT);
		contentView = getLayoutInflater().inflate(R.layout.delatr_dlg, null);
		contentView.findViewById(R.id.delatr_title);
		messageText = ((TextView)contentView.findViewById(R.id.delatr_message));
		yesButton = ((Button)contentView.findViewById(R.id.delatr_btnyes));
		yesButton.setOnClickListener(this);
		noButton = ((Button)contentView.findViewById(R.id.delatr_btnno));
		noButton.setOnClickListener(this);
	}

	public static void updateMessage(DeleteAtrDialog dialog, int index)
	{
		dialog.selectedIndex = index;
		if(dialog.selectedIndex != -1)
		{
			if ((dialog.activity.typeface != null) && (dialog.messageText.getTypeface() != dialog.activity.typeface)) {
				dialog.messageText.setTypeface(dialog.activity.typeface);
			} 
			// The index must be valid in the activity's adapter; the message reads the fixed text,
			// a newline, then "short : long".
			AtrEntry entry = (AtrEntry)ATRActivity.getAdapter(dialog.activity).getItem(dialog.selectedIndex);
			dialog.messageText.setText(dialog.activity.getResources().getString(R.string.delatr_message) + "\n" + entry.shortForm + " : " + entry.longForm);
		}
		else
		{
			if ((dialog.activity.typeface != null) && (dialog.messageText.getTypeface() != dialog.activity.typeface)) {
				dialog.messageText.setTypeface(dialog.activity.typeface);
			} 
			// With -1 the fixed text is followed by a space and the delete-all suffix.
			dialog.messageText.setText(dialog.activity.getResources().getString(R.string.delatr_message) + " " + dialog.activity.getResources().getString(R.string.delatr_delallmessagesuffix));
		}
	}

	protected final void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The view was inflated in the constructor, so updateMessage can fill in its text before
		// the dialog is first shown.
		setContentView(contentView);
	}

	public final void onClick(View view)
	{
		switch (view.getId())
		{
		// The default branch breaks; Yes deletes and then falls out of the switch to dismiss, and
		// every other click, No included, only dismisses.
		default:
			break;
		case R.id.delatr_btnyes:
			if (selectedIndex == -1) {
				ATRActivity.deleteAllAtr(activity);
			} else {
				ATRActivity.deleteAtr(activity, selectedIndex);
			}
		}
		dismiss();
	}
}
