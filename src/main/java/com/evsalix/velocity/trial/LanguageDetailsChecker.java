/*
 * Reads the result extras of an ordered broadcast; when they hold the speech recognizer's
 * supported-language list, stores it on the trial object and sets the static voice-support flag
 * from hasLanguageMatch.
 */
package com.evsalix.velocity.trial;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.lang.reflect.Field;
import java.util.ArrayList;

 public class  LanguageDetailsChecker extends BroadcastReceiver {
	private VelocityIMETrial trial;
	 
	public  LanguageDetailsChecker(VelocityIMETrial trial){
		this.trial = trial;
		
	}
	@Override
	public void onReceive(Context context, Intent intent) {
		try{
			Bundle extras = getResultExtras(true);
			// The key constant is found by reflection; any failure, including its absence, is
			// caught below and leaves both fields unchanged.
			Class clazz = Class.forName("android.speech.RecognizerIntent");
			Field f = clazz.getField("EXTRA_SUPPORTED_LANGUAGES");
			String supported = f.get(clazz).toString();
			if(extras.containsKey(supported)){
				ArrayList<String> langs = extras.getStringArrayList(supported);
				trial.languages = langs;   
				VelocityIMETrial.voiceLanguageSupported = trial.hasLanguageMatch();
				

			}
		}catch(Exception e){
			e.printStackTrace();
		}

	}

}
