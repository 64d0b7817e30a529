/*
 * Shows the export screen and at once starts an ExportTask bound to this activity. Dialog id 0
 * yields a non-cancelable wait dialog with its title and message set and its button hidden, and
 * writeErrorLog saves text to a fixed file under the app's external storage folder.
 */
package com.evsalix.velocity.trial;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.Writer;

import unnamed.ExportTask;
import unnamed.AppSettings;
import unnamed.WaitDialog;

public class ExportActivity extends Activity {
	
	private WaitDialog progressDialog=null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.export_activity_view);
		
		 new ExportTask(ExportActivity.this).execute("abc");
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case 0:
			progressDialog = new WaitDialog(this);
			progressDialog.setCancelable(false);
			progressDialog.titleText.setText(getString(R.string.auth_waiting));
			progressDialog.messageText.setText(getString(R.string.Exporting_data));
			progressDialog.button.setVisibility(View.GONE);
			progressDialog.show();
			return progressDialog;
			
		default:
			return null;
		}
	}
	
	/**
	 * Creates the folder if needed and overwrites trialVelocityErr.txt with data; failures are
	 * printed, not thrown. The path is built by plain concatenation, so storageDirectory must
	 * carry its own leading and trailing separators.
	 */
	public static void writeErrorLog(String data)
	{
		String logLocation=Environment.getExternalStorageDirectory().toString();
		File dir=new File(logLocation+AppSettings.storageDirectory);
		dir.mkdirs();
		String fileName=logLocation+AppSettings.storageDirectory+"trialVelocityErr.txt";
		try {
			Writer writer = new BufferedWriter(new FileWriter(fileName), 8192);
			writer.write(data);
			writer.flush();
			writer.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
}
