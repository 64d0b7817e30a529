/*
 * Lists the .ini language files in the data directory, starts a LanguageUpdateTask, and on
 * regaining focus compares the file count with the static updatedCount. If they match, it deletes
 * each .ini together with that language's prefixed files and the .kmp files, and returns
 * RESULT_OK. Otherwise it shows a MessageDialog whose texts come from string resources named after
 * the dialog id. Its accept button reruns the task, and its cancel button finishes with
 * RESULT_CANCELED.
 */
package com.evsalix.velocity.trial;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;

import unnamed.AppSettings;
import unnamed.CancelDismissFinishListener;
import unnamed.CancelFinishListener;
import unnamed.ClickFinishListener;
import unnamed.DialogId;
import unnamed.UpdateDismissOnCancelListener;
import unnamed.LanguageUpdateTask;
import unnamed.MessageDialog;
import unnamed.PrefixFilter;
import unnamed.SuffixFilter;
import unnamed.UpdateConfirmListener;

public class UpdateActivity extends Activity implements View.OnClickListener{

	/**
	 * Holds this same activity and is passed to the MessageDialog constructor.
	 */
	private  Activity activity ;
	private Resources resources;
	private SharedPreferences prefs;

	/**
	 * Excluded by name, ignoring case, from every listNonDirectoryFiles result.
	 */
	private String configFileName = "Velocity.ini";
	private String iniExtension = ".ini";
	private String vicExtension = ".vic";
	private String vswExtension = ".vsw";
	private String vcdExtension = ".vcd";
	private String kmpExtension = ".kmp";
	/**
	 * The user and custom suffixes are used only by moveLanguageFiles, which maps each user file
	 * to its custom counterpart.
	 */
	private String userVicSuffix = "-user.vic";
	private String customVicSuffix = "-custom.vic";
	private String userFreqSuffix = "-user-freq.fac";
	private String customFreqTrainedSuffix = "-custom-freqtrained.fac";
	private String customFreqUserSuffix = "-custom-frequser.fac";

	private ArrayList<String> languageFiles = new ArrayList<String>();
	/**
	 * Static, so all instances share one count. onCreate resets it to zero, and setUpdatedCount
	 * lets other code change it.
	 */
	private static int updatedCount = 0;

	private MessageDialog alertDialog;

	/**
	 * These static accessors expose private fields to callers that hold the activity.
	 * getLanguageFiles returns the live list, not a copy.
	 */
	public static String getIniExtension(UpdateActivity up) {
		return up.iniExtension;
	}

	public static String getVcdExtension(UpdateActivity up) {
		return up.vcdExtension;
	}

	public static ArrayList<String> getLanguageFiles(UpdateActivity up) {
		return up.languageFiles;
	}

	public static SharedPreferences getPrefs(UpdateActivity up) {
		return up.prefs;
	}

	public static MessageDialog getAlertDialog(UpdateActivity up) {
		return up.alertDialog;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.updatedata);

		activity = this;	
		resources = getResources();
		prefs=this.getSharedPreferences("noema2", Context.MODE_PRIVATE);

		updatedCount = 0;
		languageFiles.clear();
		// Names come back lowercased, without subdirectories or Velocity.ini. listNonDirectoryFiles
		// throws SecurityException if the data directory is not a directory, so the activity then
		// finishes at once with RESULT_CANCELED, as a cancelled update does.
		if (!new File(AppSettings.dataDirectory).isDirectory()) {
			finish();
			return;
		}
		languageFiles = listNonDirectoryFiles(new SuffixFilter(iniExtension));

		// Only the number of files counted matters later: onWindowFocusChanged judges the update
		// by comparing updatedCount with languageFiles.size().
		new LanguageUpdateTask(this, this).execute("abc");
	}
	
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);

		if(hasFocus){

			// The counts must be exactly equal. With no .ini files and updatedCount still 0, this
			// branch runs and the activity returns RESULT_OK at once.
			if(languageFiles.size() == updatedCount ){
				
				Toast.makeText(this, "Languages updated with the current version", Toast.LENGTH_LONG).show();

				for(int i = 0; i<languageFiles.size(); i++){
					
					// Drops the last four characters, the ".ini" extension, so "english.ini" gives
					// the prefix "english" for deleteLanguageData.
					String languageName = languageFiles.get(i).substring(0, languageFiles.get(i).length() - 4).toLowerCase();
					
					// Paths are built by plain concatenation, so AppSettings.dataDirectory has to
					// end with a path separator.
					File file=new File(AppSettings.dataDirectory + languageFiles.get(i));
					file.delete();
					
					deleteLanguageData(languageName);
					// Removes every .kmp file in the directory, whatever its language. After the
					// first pass, later calls find none.
					deleteMatchingFiles();
				}
				
				
				// The cancel path in onClick attaches the same update_activity extra of 321; only
				// the result code differs.
				Intent intent = new Intent();		
				intent.putExtra("update_activity", 321);			
				setResult(RESULT_OK, intent);
				finish();
				
				
			}else{

//				When languages are not updated
				DialogId dialogId = DialogId.DIALOG_VELOCITY_NOT_UPDATED_ID ;

				// The dialog is created once and reconfigured on each focus gain.
				if (alertDialog == null) {
					alertDialog = new MessageDialog(activity, this);
				}

				// Names are built from the enum name plus a suffix, such as
				// DIALOG_VELOCITY_NOT_UPDATED_ID_title. Unlike the optional buttons and checkbox,
				// the title and message are required, because getIdentifier returns 0 for a
				// missing name and getString(0) throws Resources.NotFoundException.
				alertDialog.setTitleText(resources.getString(resources.getIdentifier(dialogId.name()+"_title", "string", getPackageName())));
				alertDialog.setMessage(resources.getString(resources.getIdentifier(dialogId.name()+"_message", "string", getPackageName())));

				int acceptTextResource = resources.getIdentifier(dialogId.name()+"_acceptText","string", getPackageName());
				if(acceptTextResource != 0){
					alertDialog.setAcceptVisible(true);
					alertDialog.setAcceptButton(resources.getString(acceptTextResource), dialogId);
				}else{
					alertDialog.setAcceptVisible(false);
				}

				int rejecttextResource = resources.getIdentifier(dialogId.name()+"_rejectText", "string", getPackageName());
				if(rejecttextResource != 0){
					alertDialog.setCancelVisible(true);
					alertDialog.setCancelButton(resources.getString(rejecttextResource), dialogId);
				}else{
					alertDialog.setCancelVisible(false);
				}

				int checkboxResId = resources.getIdentifier(dialogId.name()+"_checkboxMessage", "string", getPackageName());
				if (checkboxResId != 0) {
					alertDialog.setCheckBoxLabel(resources.getString(checkboxResId), dialogId);
					alertDialog.setCheckBoxVisible(true);
				} else {
					alertDialog.setCheckBoxVisible(false);
				}

				switch (dialogId) {
				case  DIALOG_VELOCITY_NOT_UPDATED_ID:
					alertDialog.setOnCancelListener(new CancelDismissFinishListener(this));
					break;
				default:
					alertDialog.setOnCancelListener(new UpdateDismissOnCancelListener(this));	
					break;
				}
				alertDialog.show();
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		AlertDialog dialog;
		switch(id) {
		default:
			dialog = null;
			break;
		case 1:
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setIcon(R.drawable.velocity_icon);
			builder.setTitle(R.string.velocity_not_updated);
			builder.setMessage(R.string.restart_update);

			builder.setPositiveButton("Restart", new UpdateConfirmListener(this));
			builder.setCancelable(true);
			builder.setOnCancelListener(new CancelFinishListener(this));
			builder.setNegativeButton("Cancel", new ClickFinishListener(this));
			
			dialog = builder.create();
			break;
		}
		return dialog;
	}

	/**
	 * For each file whose name PrefixFilter accepts for this language, deletes it along with the
	 * .vic and .vsw files named by appSettings.getFirstEntry(language). Those two deletions repeat
	 * on every pass; once the files are gone, File.delete simply returns false.
	 */
	private  void deleteLanguageData(String language){
		ArrayList<String> langLst = new ArrayList<String>();
		langLst.clear();
		langLst = listNonDirectoryFiles(new PrefixFilter(this, language));	

		for(int i = 0; i<langLst.size(); i++){
			String filePath = AppSettings.dataDirectory+langLst.get(i).toLowerCase();
			File file=new File(filePath);		

			AppSettings appSettings = VelocityIMETrial.getAppSettings(getApplicationContext());
			String languageCode = appSettings.getFirstEntry(language);
			
			File vic = new File(AppSettings.dataDirectory  + languageCode + vicExtension);
			File vsw = new File(AppSettings.dataDirectory  + languageCode + vswExtension);
			vic.delete();
			vsw.delete();
			file.delete();
		}
	}
	
	/**
	 * Static counterpart that uses the activity's listing and suffixes. With language "english"
	 * and newPath "/x/", "english-user.vic" becomes "/x/english-custom.vic".
	 * "english-user-freq.fac" becomes "/x/english-custom-freqtrained.fac", and a new
	 * "/x/english-custom-frequser.fac" of the same size is created. Other matching files stay in
	 * place.
	 */
	public static void moveLanguageFiles(UpdateActivity up, String language, String newPath){
		ArrayList<String> langLst = new ArrayList<String>();
		langLst.clear();
		langLst = up.listNonDirectoryFiles(new PrefixFilter(up, language));	

		for(int i = 0; i<langLst.size(); i++){
			String filePath = AppSettings.dataDirectory+langLst.get(i).toLowerCase();
			File file=new File(filePath);	
			
			if (filePath.endsWith(up.userVicSuffix)) {
				file.renameTo(new File(newPath + language + up.customVicSuffix));
			} else if (filePath.endsWith(up.userFreqSuffix)) {
				// The size is read before renameTo, because after the move the old path no longer
				// exists and length() would return 0.
				long size = file.length();

				String pathTrained = newPath + language
						+ up.customFreqTrainedSuffix;
				String pathUser = newPath + language
						+ up.customFreqUserSuffix;
				file.renameTo(new File(pathTrained));
				AppSettings appSettings = VelocityIMETrial.getAppSettings(up);
				AppSettings.createFrequencyFile(pathUser, size);
			}
			
		}
	}

	private  ArrayList<String> listNonDirectoryFiles(FilenameFilter  filter) {
		ArrayList<String> matchingFiles = new ArrayList<String>();
		File directory = new File(AppSettings.dataDirectory);

		// get all the files from a directory
		if (directory.isDirectory()) {
			String []fList = directory.list(filter);

			// directory.list can return null on an I/O error, which yields an empty list here
			// rather than an exception.
			if(fList!=null){
				for ( int i = 0; i < fList.length; i++){
					String fileName = fList[i].toLowerCase();
					File file = new File(AppSettings.dataDirectory+fileName);

					if(file.isDirectory()){
						continue;
					}

					if(!fileName.equalsIgnoreCase(configFileName)){
						matchingFiles.add(fileName);
					}
				}
			}
		}else{
			throw new SecurityException();
		}
		return matchingFiles;
	}

	private  void deleteMatchingFiles() {
		String[] matchingFiles;
		FilenameFilter filter = new SuffixFilter(kmpExtension);
		File directory = new File(AppSettings.dataDirectory);

		// Names are used exactly as listed, without lowercasing, unlike listNonDirectoryFiles.
		matchingFiles = directory.list(filter);

		if(matchingFiles != null){
			for ( int i = 0; i < matchingFiles.length; i++) {
				File file = new File(AppSettings.dataDirectory + matchingFiles[i]);
				file.delete();
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Only the list is cleared; the static updatedCount keeps its value until the next
		// onCreate.
		languageFiles.clear();
	}

	public static int getUpdatedCount() {
		return updatedCount;
	}

	public static void setUpdatedCount(int updatedCount) {
		UpdateActivity.updatedCount = updatedCount;
	}

	//  Set up the callbacks for the popup dialog fields
	@Override
	public void onClick(View target) {

		if (alertDialog != null) {
			alertDialog.dismiss();
		}

		switch(target.getId()) {
		case R.id.alertdialog_acceptbutton :
			switch ((DialogId) target.getTag()){
			case DIALOG_VELOCITY_NOT_UPDATED_ID: 
				new LanguageUpdateTask(this, this).execute("abc");
				break;
			}
			break;
		case R.id.alertdialog_cancelbutton :
			switch ((DialogId) target.getTag()){
			case DIALOG_VELOCITY_NOT_UPDATED_ID:
				Intent intent = new Intent();		
				intent.putExtra("update_activity", 321);			
				setResult(RESULT_CANCELED, intent);
				finish();
			}
			break;
		}

	}
}
