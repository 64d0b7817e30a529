/*
 * Shows one tappable help row with a title and collapsible content. In topic mode its strings are
 * looked up by names built from the topic. In language mode it shows a fixed title, shared help
 * text, two images and a note picked by the owner's language, and each of these appears only if
 * its resource exists. A tap toggles this row's content and collapses every other row in the
 * owner's items list, so at most one row is open after a tap.
 */
package unnamed;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evsalix.velocity.trial.R;

/**
 * A single expandable help entry; clicking it toggles its content and collapses the other entries.
 */
final class HelpDialogItem extends RelativeLayout implements View.OnClickListener {

	/**
	 * Supplies the language and the shared items list used by onClick.
	 */
	private HelpDialog owner;

	/**
	 * onClick compares topics to tell this row from the others, so rows with the same topic would
	 * not collapse each other.
	 */
	HelpTopic topic = null;
	private TextView titleText = null;
	private TextView contentText = null;
	private TextView noteText = null;
	private ImageView firstImage = null;
	private ImageView secondImage = null;


	public HelpDialogItem(HelpDialog owner, Context context, HelpTopic topic) {
		super(context);
		this.owner = owner;
		this.topic = topic;

		View view = inflate(context, R.layout.help_dialog_item, this);

		titleText = (TextView) view.findViewById(R.id.help_dialog_item_title);
		contentText = (TextView) view.findViewById(R.id.help_dialog_item_content_text);

		if(owner.language == null) {
			// Example: topic Custom_Font looks up "helpTopic_Custom_Font_title"; getIdentifier
			// returns 0 when no such resource exists.
			titleText.setText(getResources().getIdentifier("helpTopic_" + this.topic.name() + "_title", "string", context.getPackageName()));

			int contentId = getResources().getIdentifier("helpTopic_" + this.topic.name() + "_content", "string", context.getPackageName());
			// A topic without a content string keeps an empty content view.
			if(contentId != 0)
				contentText.setText(contentId);
		}
		else {
			view.setBackgroundResource(R.drawable.helpblock_bg);
			titleText.setText("Language Help");

			int contentId = getResources().getIdentifier("helpTopic_Virama_content", "string", context.getPackageName());
			if(contentId != 0) {
				contentText.setText(contentId);
				contentText.setVisibility(View.VISIBLE);
			}

			firstImage = (ImageView) view.findViewById(R.id.help_dialog_item_content_image1);
			// Example: language "xx" gives the drawable name "help_xx_halfform"; the image stays
			// hidden unless that drawable exists.
			int halfFormImageId = getResources().getIdentifier("help_" + owner.language + "_halfform", "drawable", context.getPackageName());
			if(halfFormImageId != 0) {
				firstImage.setImageResource(halfFormImageId);
				firstImage.setVisibility(View.VISIBLE);
			}

			secondImage = (ImageView) view.findViewById(R.id.help_dialog_item_content_image2);
			int conjunctImageId = getResources().getIdentifier("help_" + owner.language + "_conjuctword", "drawable", context.getPackageName());
			if(conjunctImageId != 0) {
				secondImage.setImageResource(conjunctImageId);
				secondImage.setVisibility(View.VISIBLE);
			}

			noteText = (TextView) view.findViewById(R.id.help_dialog_item_content_text2);
			int noteId = getResources().getIdentifier("helpTopic_Note", "string", context.getPackageName());
			if(noteId != 0) {
				noteText.setText(noteId);
				noteText.setVisibility(View.VISIBLE);
			}
		}

		setOnClickListener(this);
	}

	@Override
	public final void onClick(View v) {
		// The current visibility decides the direction of the toggle; the title colour marks which
		// row is open.
		if(contentText.getVisibility() == View.VISIBLE) {
			titleText.setTextColor(getResources().getColor(R.color.settings_textcolor));
			contentText.setVisibility(View.GONE);
		}
		else {
			titleText.setTextColor(getResources().getColor(R.color.settings_block_clicked_color));
			contentText.setVisibility(View.VISIBLE);
		}
		// Collapses every other row by topic.
		for(Object item: owner.items) {
			if(((HelpDialogItem) item).topic != topic)
				((HelpDialogItem) item).collapse();
		}
	}

	/**
	 * Resets the title colour and hides the content; the dialog calls this at startup, and other
	 * rows call it when tapped.
	 */
	public final void collapse() {
		titleText.setTextColor(getContext().getResources().getColor(R.color.settings_textcolor));
		contentText.setVisibility(View.GONE);
	}
}
