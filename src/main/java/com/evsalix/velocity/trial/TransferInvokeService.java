package com.evsalix.velocity.trial;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the weekly alarm that VelocityCommunity.scheduleTransfer sets. It starts
 * TransferDataService when online, or waits for a connection, through
 * VelocityCommunity.startTransferWhenOnline. The application context is used because a receiver
 * declared in the manifest may not register the connectivity receiver on its own context.
 */
public class TransferInvokeService extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Context appContext = context.getApplicationContext();
		new VelocityCommunity(appContext).startTransferWhenOnline();
	}
}
