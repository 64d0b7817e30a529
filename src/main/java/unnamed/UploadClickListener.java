/*
 * A click handler for a settings item's upload button. When AppSettings.isOnline reports a
 * connection, it shows a toast, hides the button and starts the community transfer. Otherwise it
 * opens the network-error settings dialog.
 */
package unnamed;

import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.evsalix.velocity.trial.VelocityIMESettings;

final class UploadClickListener implements View.OnClickListener {
	private SettingsItemView itemView;
	
	UploadClickListener(SettingsItemView itemView){
		this.itemView = itemView;
	}
	
	@Override
	public final void onClick(View v) {
		VelocityIMESettings.getAppSettings(itemView.settings);
		if(AppSettings.isOnline(itemView.settings)){
			Toast.makeText(itemView.settings, "Transferring of data started in background.", Toast.LENGTH_LONG).show();
			SettingsItemView.getUploadButton(itemView).setVisibility(Button.GONE);
			VelocityIMESettings.getAppSettings(itemView.settings).startCommunity();
		} else {
			VelocityIMESettings.showSettingsDialog(itemView.settings, DialogId.DIALOG_NETWORK_ERR_ID);
		}
	}
}
