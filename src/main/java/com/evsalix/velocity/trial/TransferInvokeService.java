package com.evsalix.velocity.trial;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

/**
 * Receives the weekly alarm that VelocityCommunity.scheduleTransfer sets. While the upload licence
 * is accepted it starts TransferDataService when online, or waits for a connection, through
 * VelocityCommunity.startTransferWhenOnline. The application context is used because a receiver
 * declared in the manifest may not register the connectivity receiver on its own context.
 */
public class TransferInvokeService extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Context appContext = context.getApplicationContext();
		SharedPreferences prefs = appContext.getSharedPreferences("noema2", Context.MODE_PRIVATE);
		if (prefs.getBoolean("noema.uploadlicenseaccepted", false)) {
			new VelocityCommunity(appContext).startTransferWhenOnline();
		}
	}
}
