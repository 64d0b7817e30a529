/*
 * Builds a MessageDialog from string resources looked up by name from the DialogId: <ID>_title and
 * <ID>_message, plus the optional <ID>_acceptText, <ID>_rejectText and <ID>_checkboxMessage. Each
 * optional button or the checkbox is shown only when its resource exists. The given listener goes
 * to the dialog, which uses it for the clicks.
 */
package unnamed;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;

import com.evsalix.velocity.trial.R;

/**
 * Factory class to create message dialogs
 */
public final class DialogFactory {


	static public String newLine = "\n";


	static MessageDialog createDialog(DialogId dialogId,
			Context context,
			String message, View.OnClickListener dismissDialogClickListener) {

		Resources res = context.getResources();

		MessageDialog dialog = new MessageDialog(context, dismissDialogClickListener);
		// getIdentifier returns 0 when no resource has that name, and getString(0) throws, so
		// every DialogId used here needs a _title string.
		dialog.setTitleText(res.getString(res.getIdentifier(dialogId.name() + "_title",
							"string", context.getPackageName())));


		// The font-download dialog places message between two fixed strings, and the reset error
		// appends it after its own text. All other dialogs ignore message, so null is fine there.
		if(dialogId == DialogId.DIALOG_FONT_DOWNLOAD_ID){

			dialog.setMessage(res.getString(R.string.custom_font_secondary_dialog_msg1) + " " 
					+ message +" "+ res.getString(R.string.custom_font_secondary_dialog_msg2));
		} else if(dialogId == DialogId.DIALOG_RESET_DICTIONARY_ERR_ID){
			
			message = res.getString(res.getIdentifier(dialogId.name() + "_message",
					"string", context.getPackageName())) + " " + message;

			dialog.setMessage(message);
		}
		else {
			dialog.setMessage(res.getString(res.getIdentifier(dialogId.name() + "_message",
					"string", context.getPackageName())));
		}

		int messageId = res.getIdentifier(dialogId.name() + "_acceptText",
				"string", context.getPackageName());
		// 0 means no such resource, which hides the button.
		if(messageId != 0) {
			dialog.setAcceptVisible(true);
			dialog.setAcceptButton(res.getString(messageId), dialogId);
		}
		else
			dialog.setAcceptVisible(false);

		messageId = res.getIdentifier(dialogId.name() + "_rejectText",
				"string", context.getPackageName());
		if(messageId != 0) {
			 dialog.setCancelVisible(true);
			dialog.setCancelButton(res.getString(messageId), dialogId);
		}
		else
			dialog.setCancelVisible(false);

		messageId = res.getIdentifier(dialogId.name() + "_checkboxMessage",
				"string", context.getPackageName());
		if(messageId != 0) {
			dialog.setCheckBoxLabel(res.getString(messageId), dialogId);
			dialog.setCheckBoxVisible(true);
		}
		else
			dialog.setCheckBoxVisible(false);

		return dialog;
	}

}
