/*
 * An ArrayAdapter of ListItem rows for SettingsDialog, which passes itself in as the click
 * listener. getView reuses recycled rows and their cached ItemViewHolder, then sets each child's
 * visibility from the ListItem and from selectedPosition. selectedPosition is plain state with no
 * change notification.
 */
package unnamed;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.evsalix.velocity.trial.R;
import com.evsalix.velocity.trial.VelocityIMESettings;

public final class SettingsListAdapter extends ArrayAdapter {
	public int selectedPosition = 0;

	private View.OnClickListener clickListener;
	private VelocityIMESettings settings;

	public SettingsListAdapter(VelocityIMESettings settings, Context context, View.OnClickListener clickListener) {
		super(context, R.layout.settings_dialog_listitem);
		this.settings = settings;
		this.clickListener = clickListener;

	}

	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
		// Passing false keeps inflate from adding the row to the parent, because the ListView adds
		// the row itself.
		if (convertView == null) {
			convertView = settings.getLayoutInflater().inflate(
					R.layout.settings_dialog_listitem, parent, false);
		}
		
		ItemViewHolder holder = (ItemViewHolder) convertView.getTag();
		// A fresh row has no tag; the holder is stored on the row at the end, so a later reuse
		// skips these lookups.
		if (holder == null) {
			holder = new ItemViewHolder((byte) 0);
			holder.label = (TextView) convertView.findViewById(R.id.tv_sett_listitem_name);
			holder.icon = (ImageView) convertView.findViewById(R.id.iv_settings_listitem_icon);
			holder.button = (Button) convertView.findViewById(R.id.btn_sett_listitem);
			holder.imageButton = (ImageButton) convertView.findViewById(R.id.ib_sett_listitem);
			holder.radioButton = (RadioButton) convertView.findViewById(R.id.rb_sett_listitem);
		}

		final ListItem listItem = (ListItem)getItem(position);
		// Underscores show as spaces, so Auto_Correct is displayed as Auto Correct.
		holder.label.setText(listItem.text.replace('_', ' '));
		
		if (listItem.iconVisible) {
			holder.icon.setVisibility(ImageView.VISIBLE);
			holder.icon.setTag(position);
			holder.icon.setBackgroundResource(listItem.iconResource);
		} else {
			holder.icon.setVisibility(ImageView.GONE);
		}
		
		holder.imageButton.setVisibility(ImageButton.GONE);
		// Only the selected row can show its button: with selectedPosition 2, row 2 shows the
		// button if buttonVisible is set, and row 0 hides it. The tag carries the position to
		// SettingsDialog.onClick.
		if(listItem.buttonVisible && position == selectedPosition){
			holder.button.setVisibility(Button.VISIBLE);
			holder.button.setOnClickListener(clickListener);
			holder.button.setTag(position);
			// Only the text colour differs; the listener is attached whether or not the button is
			// enabled.
			if(listItem.buttonEnabled){
				holder.button.setTextColor(VelocityIMESettings.getSettingsResources(settings).getColor(R.color.settings_dlgimg_enabled));
			}else{
		        holder.button.setTextColor(VelocityIMESettings.getSettingsResources(settings).getColor(R.color.settings_dlgimg_disabled));
           }
		}else{
			holder.button.setVisibility(Button.GONE);
		}
		if (listItem.radioVisible) {
	        holder.radioButton.setVisibility(RadioButton.VISIBLE);
	        // Only the selected row's radio is checked, which keeps the radios exclusive without a
	        // RadioGroup.
	        holder.radioButton.setChecked(selectedPosition == position);
		} else {
			holder.radioButton.setVisibility(RadioButton.GONE);
		}
		convertView.setTag(holder);
		return convertView;
	}
	
	public final int getSelectedPosition(){
		return selectedPosition;
	}
	public final void setSelectedPosition(int pos){
		selectedPosition = pos;
	}

}
