/*
 * Builds a full-width, untitled help dialog out of HelpDialogItem rows. With no language it adds
 * one row per HelpTopic and collapses them all; with a language it adds a single Tips row, which
 * the item fills with language help. The content is inflated in the constructor and attached in
 * onCreate.
 */
package unnamed;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.LinearLayout;

import com.evsalix.velocity.trial.R;

import java.util.ArrayList;

public final class HelpDialog extends Dialog {

	/**
	 * Rows in display order; each HelpDialogItem walks this list to collapse the other rows when
	 * it is tapped.
	 */
	ArrayList items = null;
	private View contentView = null;
	/**
	 * null selects the full topic list; any other value also selects the images each item loads.
	 */
	String language = null;

	public HelpDialog(Context context, String language) {
		super(context);

		this.language = language;

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// A transparent window background, so only the inflated content is visible.
		getWindow().getDecorView().setBackgroundColor(Color.TRANSPARENT);

		getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

		setCanceledOnTouchOutside(true);

		contentView = getLayoutInflater().inflate(R.layout.help_dialog, null);
		LinearLayout container = (LinearLayout) contentView.findViewById(R.id.help_dialog_layout);

		items = new ArrayList();

		if(this.language == null) {
			for(HelpTopic topic: HelpTopic.values()) {
				HelpDialogItem di = new HelpDialogItem(this, context, topic);
				items.add(di);
				container.addView(di);
			}
			// Runs after every row exists, so all rows start with their content hidden.
			for(Object item: items)
				((HelpDialogItem) item).collapse();
		}
		else {
			HelpDialogItem di = new HelpDialogItem(this, context, HelpTopic.Tips);
			items.add(di);
			container.addView(di);
		}
	}

	@Override
	protected final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Attaches the view that the constructor already inflated and filled.
		setContentView(contentView);
	}
}
