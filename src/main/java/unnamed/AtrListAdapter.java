/*
 * List adapter that shows each AtrEntry as a row with its short form, its long form and a delete
 * image. getView reuses recycled rows through an AtrViewHolder kept in the row's tag. It also tags
 * the image with the row's current position, which onClick reads back and passes to
 * ATRActivity.openAtrDialog.
 */
package unnamed;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.evsalix.velocity.trial.ATRActivity;
import com.evsalix.velocity.trial.R;

import java.util.ArrayList;

public final class AtrListAdapter extends ArrayAdapter implements
		View.OnClickListener {

	private ATRActivity activity;

	public AtrListAdapter(ATRActivity activity, Context context,
			ArrayList list) {
		super(context, R.layout.atr_listitem, list);
		this.activity = activity;
	}

	@Override
	public final void notifyDataSetChanged() {
		super.notifyDataSetChanged();
	}

	@Override
	public final View getView(int position, View view, ViewGroup parent) {
		View itemView = view;

		// Recycled rows arrive with their holder already attached, so the view lookups, typeface
		// setup and listener binding run once per inflated row.
		if (itemView == null) {
			itemView = activity.getLayoutInflater().inflate(
					R.layout.atr_listitem, null);
		}

		AtrViewHolder viewholder = (AtrViewHolder) itemView.getTag();
		if (viewholder == null) {
			viewholder = new AtrViewHolder();
			viewholder.shortcutText = ((TextView) itemView
					.findViewById(R.id.atr_shortcut_text));
			ATRActivity.applyKeymapTypeface(activity, viewholder.shortcutText);
			viewholder.longcutText = ((TextView) itemView
					.findViewById(R.id.atr_longcut_text));
			ATRActivity.applyKeymapTypeface(activity, viewholder.longcutText);
			viewholder.deleteImage = ((ImageView) itemView
					.findViewById(R.id.delete_atr_image));
			viewholder.deleteImage.setOnClickListener(this);
			itemView.setTag(viewholder);
		}

	    AtrEntry item = (AtrEntry)getItem(position);
		
        viewholder.shortcutText.setText(item.shortForm);
        viewholder.longcutText.setText(item.longForm);
		
		// Set again on every bind, because a recycled row may now show another position; the
		// listener set on the image stays the same.
		viewholder.deleteImage.setTag(position);
		return itemView;
	}

	/**
	 * Handles a click on an entry's delete image; its tag holds the entry's position
	 */
	public final void onClick(View view) {
		int position = (Integer) view.getTag();
		ATRActivity.openAtrDialog(activity, position);
	}
}
