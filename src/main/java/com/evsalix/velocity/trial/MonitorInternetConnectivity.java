/*
 * On each broadcast it receives, if a network is available, starts TransferDataService and
 * replaces the recurring transfer alarm, cancelling before rescheduling.
 */
package com.evsalix.velocity.trial;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

 public class MonitorInternetConnectivity extends BroadcastReceiver {

	private VelocityCommunity community;
	
	
	public MonitorInternetConnectivity(VelocityCommunity community){
		this.community = community;
	
	}
	
	
	@Override
	public void onReceive(Context context, Intent intent) {
		 if(community.isNetworkAvailable()){
			 context.startService(new Intent(context, TransferDataService.class));
			 community.cancelTransfer();
			 community.scheduleTransfer();
		 }
	}
}
