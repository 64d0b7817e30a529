/*
 * Runs a weekly background transfer. It starts TransferDataService at once when a network is up;
 * otherwise it registers a MonitorInternetConnectivity receiver that does so when connectivity
 * returns. Scheduling sets an inexact repeating RTC_WAKEUP alarm that broadcasts to
 * TransferInvokeService and first fires seven days ahead. State lives in the "noema2" preferences:
 * a broadcast-started flag, the last transfer date, and an attempt counter.
 */
package com.evsalix.velocity.trial;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public final class VelocityCommunity {

	private Context context = null;
	/**
	 * At most one receiver is kept: startTransferWhenOnline unregisters the previous one before
	 * registering a new one.
	 */
	private MonitorInternetConnectivity connectivityReceiver = null;
	// one week in milliseconds
	private long repeatInterval = 604800000L;
	
	private SharedPreferences prefs;
	 
	public VelocityCommunity(Context context){
		this.context = context;
		prefs=this.context.getSharedPreferences("noema2", Context.MODE_PRIVATE);
	}
	
	public final void scheduleTransfer(){

		 Calendar currentTime = Calendar.getInstance();
		 currentTime.add(Calendar.DATE, 7);
		 Intent i = new Intent(context, TransferInvokeService.class);
		
		 // FLAG_CANCEL_CURRENT discards any existing PendingIntent with the same intent and
		 // request code 1234567 before creating this one.
		 PendingIntent appIntent = PendingIntent.getBroadcast(
		    context, 1234567, i,  PendingIntent.FLAG_CANCEL_CURRENT);

		 AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		 am.setInexactRepeating(AlarmManager.RTC_WAKEUP, 
				 currentTime.getTimeInMillis(), repeatInterval, appIntent);
		 
		 prefs.edit().putBoolean("noema.broadcaststarted", true).commit();
	}
	
	public final void cancelTransfer(){
		 /******* CANCEL THE ALARM MANAGER ********/
		 Intent i = new Intent(context, TransferInvokeService.class);
		 // AlarmManager.cancel matches alarms by intent equality, so this fresh PendingIntent,
		 // with the same target class and request code, removes the alarm set in scheduleTransfer.
		 PendingIntent appIntent = PendingIntent.getBroadcast( context, 1234567, i,  PendingIntent.FLAG_CANCEL_CURRENT );
		 AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE );
		 am.cancel( appIntent );
	}
	
	/**
	 * Counts whole days from midnight of the stored yyyy-MM-dd date to now, truncated. A date
	 * three days back, read at noon, gives 3.5 days of milliseconds and returns 3. The result is 0
	 * when no date is stored or parsing fails, and negative for a future date.
	 */
	public final int getDaysSinceTransfer(){
		 int days = 0;
		try{
		 String datatransfer = prefs.getString("noema.datatransfer", null);
		 SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd",Locale.ENGLISH);

		 Date now = Calendar.getInstance().getTime();
		 if(datatransfer!=null){
			 Date transferDate = dateFormat.parse(datatransfer);
			 long millisecondsDiff = now.getTime() -  transferDate.getTime();
			 days = (int)(millisecondsDiff / (1000 * 60 * 60 * 24));
		 }
		}catch(Exception e){
			e.printStackTrace();
		}
		
		return days; 
	}
	
	public final void startTransferWhenOnline(){
		
		 if(isNetworkAvailable()){
			 Intent dataTransferSvcIntent = new Intent(context, TransferDataService.class);
			 dataTransferSvcIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			 context.startService(dataTransferSvcIntent);
			 cancelTransfer();
			 scheduleTransfer();
		 }else{
			 IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
			 unregisterConnectivityReceiver();
			 connectivityReceiver = new MonitorInternetConnectivity(this);
			 context.registerReceiver(connectivityReceiver, filter);
		 }

	}

	/**
	 * Package-private so the connectivity receiver can call it. It requires an active network that
	 * is both available and connected.
	 */
	final boolean isNetworkAvailable() {
		ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

		boolean connected = false;
		if (connectivity != null) {
			NetworkInfo info = connectivity.getActiveNetworkInfo();
			if ((info != null) && info.isAvailable() && info.isConnected())
				connected = true;
			info = null;
		}
		connectivity = null;
		return connected;
	}

	public final void unregisterConnectivityReceiver() {
		if (connectivityReceiver != null) {
			context.unregisterReceiver(connectivityReceiver);
			connectivityReceiver = null;
		}
	}

	/**
	 * Stops the alarm and returns all three preference entries to their unscheduled state, each
	 * with its own commit.
	 */
	public final void resetTransferState(){
		cancelTransfer();
		prefs.edit().putBoolean("noema.broadcaststarted", false).commit();
		prefs.edit().remove("noema.datatransfer").commit();
		prefs.edit().putInt("noema.datatransfer.attempts", 0).commit();
	}
	
}
