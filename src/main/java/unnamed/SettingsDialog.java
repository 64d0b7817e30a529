/*
 * A borderless dialog that lists the choices for one SettingsOption through a SettingsListAdapter,
 * with the option's label as its title. The dialog is its adapter's click listener, so row-button
 * clicks come back to onClick and row taps come to onItemClick. Both forward the block, the
 * adapter and the position to static VelocityIMESettings handlers.
 */
package unnamed;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.evsalix.velocity.trial.R;
import com.evsalix.velocity.trial.VelocityIMESettings;

public final class SettingsDialog extends Dialog implements View.OnClickListener, AdapterView.OnItemClickListener {
	private VelocityIMESettings settings;
	public SettingsListAdapter adapter;
	public ListView listView;
	private View contentView;
	private TextView titleView;
	private SettingsOption block;
	
	public SettingsDialog (VelocityIMESettings settings, Context context, SettingsOption block) {
		super(context);
		this.settings = settings;
		this.block = block;
		
		// This must run before any content is set on the window, which is why setContentView waits
		// until onCreate.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().getDecorView().setBackgroundColor(Color.TRANSPARENT);   
		
		contentView = getLayoutInflater().inflate(R.layout.settings_dialog, null);
		titleView =(TextView) contentView.findViewById(R.id.tv_settdialog_name);
		titleView.setText(VelocityIMESettings.getOptionLabel(settings, this.block));
		
		listView = (ListView) contentView.findViewById(R.id.lv_settdialog);
		adapter = new SettingsListAdapter(settings, context, this);
        adapter.clear();
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		// A new adapter's selectedPosition is 0, so the list starts at the first row.
		listView.setSelection(adapter.getSelectedPosition());
		
	}
		
	/**
	 * This changes only the option; the title keeps the old label until refreshTitle is called.
	 */
	public static void setBlock (SettingsDialog dialog, SettingsOption block) {
	  dialog.block = block;
	}

	@Override
	protected final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(contentView);
	}
	
	public final void refreshTitle() {
		titleView.setText(VelocityIMESettings.getOptionLabel(settings, block));
	}
	
	@Override
	public final void onClick(View v) {
		// SettingsListAdapter tags the row button with its position as an Integer, and the button
		// case uses that value.
		final int position = ((Integer)v.getTag()).intValue();
		
		switch (v.getId()) {
			case R.id.ib_sett_listitem:
				VelocityIMESettings.onListImageButtonClicked(block);
				break;
			case R.id.btn_sett_listitem:{
				 VelocityIMESettings.onListButtonClicked(settings, block, adapter, position);
			}
				break;
		}
	}

	@Override
	public final void onItemClick(AdapterView parent, View view, int position, long id) {
		// The selection is stored before the handler runs so that the handler reads the new value.
		// setSelectedPosition does not notify the adapter, so the radio and button states redraw
		// only when getView next runs.
		adapter.setSelectedPosition(position);
		VelocityIMESettings.onListItemClicked(settings, block, adapter, position);
	}
}
