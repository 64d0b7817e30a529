/*
 * Scans every language folder under the data directory, deletes its .vcd files and gathers the
 * distinct .ini file names, then either finishes at once when none are found or starts a
 * DictionaryUpdateTask. Progress is tracked by the static updateCount, which other classes read
 * and write through the static accessors. Each time the window regains focus, onWindowFocusChanged
 * compares that count with the number of gathered files. On a mismatch it shows a MessageDialog
 * offering a restart or cancel, handled in onClick. On a match it deletes the trained files of
 * each language and returns RESULT_OK.
 */
package com.evsalix.velocity.trial;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashSet;

import unnamed.AppSettings;
import unnamed.DialogId;
import unnamed.DictionaryUpdateTask;
import unnamed.MessageDialog;
import unnamed.NGramProgressCancelListener;
import unnamed.NGramUpdateCancelListener;
import unnamed.NGramUpdateConfirmClickListener;
import unnamed.NGramUpdateDismissCancelListener;
import unnamed.NGramUpdateStartClickListener;

/**
 * Looks in each language folder under AppSettings.dataDirectory for .ini files, runs
 * DictionaryUpdateTask on them, and finishes with extra "ngram_update_activity" = 321 once
 * updateCount equals the number of files found.
 */
public class NGramUpdateActivity extends Activity implements View.OnClickListener
{

	private String iniExtension = ".ini" ;
	private String vcdExtension = ".vcd" ;
	private String trainedBigramSuffix = "-btrainedprime.fac" ;
	private String trainedPrimeSuffix = "-ptrainedprime.fac" ;
	private String userFreqSuffix ="-frequser.fac" ;
	private String userFreqTmpSuffix ="-frequsertmp.fac" ;
	private String trainedFreqSuffix ="-freqtrained.fac" ;
	/**
	 * Raw list of bare .ini file names, with no folder part; it is replaced by the de-duplicated
	 * list in onCreate and emptied in onDestroy.
	 */
	private ArrayList languageFiles = new ArrayList() ;
	/**
	 * Static, so the value outlives a single activity instance; other classes reach it only
	 * through getUpdateCount and setUpdateCount.
	 */
	private static int updateCount = 0;
	private SharedPreferences prefs ;
	
	private MessageDialog dialog ;
	private Activity activity ;
	private Resources resources ;

	@Override	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState) ;
		setContentView(R.layout.updatedata) ;
		activity = this ;
		this.resources = this.getResources() ;
		prefs = getSharedPreferences("noema2" , MODE_PRIVATE) ;
	
	
	    // Reset before scanning, because a count left over from an earlier instance would be
	    // compared with this run's file list.
	    NGramUpdateActivity.updateCount = 0 ;
		languageFiles.clear() ;
		ArrayList preFiles = new ArrayList() ;
		ArrayList uniqueFiles = new ArrayList() ;
		File dir = new File(AppSettings.dataDirectory);
		// The data directory must already exist. If it does not, the activity finishes at once with
		// RESULT_CANCELED, as a cancelled update does.
		if (dir.isDirectory() == false)
		{
			finish() ;
			return ;
		}
		
		String[] languageNameArray ;
		
		languageNameArray = dir.list();
		if (languageNameArray != null)
		{
			for (int i = 0; i < languageNameArray.length ; ++i)
			{
				
				// The name is added with no separator, so AppSettings.dataDirectory must end in one. The
				// lookup uses the lowercased name, so an entry is opened only if that lowercase
				// path exists.
				File languageDir = new File (AppSettings.dataDirectory + languageNameArray[i].toLowerCase()) ;
				if (languageDir.isDirectory())
				{
					String[] fileArray = languageDir.list();
					if (fileArray != null)
					{
						for (int j = 0; j < fileArray.length; ++j)
						{
							// Every .vcd file in a language folder is deleted, whether or not the
							// folder holds an .ini file; the boolean from delete is ignored, so a
							// failed delete goes unnoticed.
							if (fileArray[j].endsWith(vcdExtension))
							{
								// Built from the lowercased folder name, the same path that
								// languageDir was opened with.
								String vcdPath = AppSettings.dataDirectory + languageNameArray[i].toLowerCase()
								+ "/" + fileArray[j] ;
								File vcdFile = new File(vcdPath) ;
								vcdFile.delete() ;
							}
							// The "Velocity" check is case-sensitive, so a name containing
							// "velocity" in lowercase is still gathered.
							if (fileArray[j].endsWith(iniExtension) && (!fileArray[j].contains("Velocity")))
							{
								// Only the bare name is kept, so the same name in two folders,
								// e.g. "english.ini" in two language folders, becomes one entry
								// after de-duplication.
								String fileName = fileArray[j] ;
								preFiles.add(fileName) ;
							}
						}
					}
				}
			}
		}
		// remove duplicate entries while keeping their order
		LinkedHashSet<String> hs = new LinkedHashSet<String>(preFiles) ;
		uniqueFiles.clear() ;
		uniqueFiles.addAll(hs) ;
		
		languageFiles = uniqueFiles ;
		
		
		// With files found, the update runs asynchronously and this method returns; completion is
		// judged later in onWindowFocusChanged. With none, the activity records the preference
		// flag and finishes right away with RESULT_OK.
		if (languageFiles.size() > 0)
		{
			new DictionaryUpdateTask(this, this).execute("abc") ;
		}
		else
		{
			// commit writes synchronously, so the flag is stored before finish runs.
			prefs.edit().putBoolean("noema.trigramupdated2.1.3", true).commit() ;
			Intent intent = new Intent() ;
			intent.putExtra("ngram_update_activity", 321) ;
			setResult(RESULT_OK, intent) ;
			finish() ;
		}
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
	    Dialog dialog = null;
	    switch(id) {
	    case 1:
	    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
	        builder.setIcon(R.drawable.velocity_icon) ;
			builder.setTitle(R.string.velocity_not_updated);
			builder.setMessage(R.string.restart_update);
			builder.setPositiveButton("Restart", new NGramUpdateStartClickListener(this));
			builder.setCancelable(true) ;
			builder.setOnCancelListener(new NGramUpdateCancelListener(this)) ;
			builder.setNegativeButton("Cancel", new NGramUpdateConfirmClickListener(this));
			dialog = builder.create() ;
	        break;

	    default:
	        dialog = null;
	    }
	    
	    return dialog;
	}
	
	@Override
	public void onWindowFocusChanged (boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus) ;
		
		if (hasFocus)
		{
			// Runs on every focus gain, not only once. Any count other than the file count, lower
			// or higher, shows the not-updated dialog.
			if (languageFiles.size() != NGramUpdateActivity.updateCount)
			{
				DialogId dialogId = DialogId.DIALOG_VELOCITY_NOT_UPDATED_ID ;
			

			// The MessageDialog is created once and reused on later focus gains; each pass below
			// resets its texts, buttons and listener.
			if (dialog == null)
			{
				dialog = new MessageDialog(activity, this) ;
			}
			// Texts are looked up by resource name, built from the enum constant's name plus a
			// suffix. The title and message have no zero check, so those two resources must exist,
			// because getIdentifier returns 0 for an unknown name and getString(0) throws.
			String titleName = dialogId.name() + "_title" ;
			String titleText = this.resources.getString
			(this.resources.getIdentifier(titleName, "string", this.getPackageName())) ;
			dialog.setTitleText(titleText) ;

			String id = dialogId.name() + "_message" ;
			String message = this.resources.getString
			(this.resources.getIdentifier(id, "string", this.getPackageName())) ;
			int n = 0 ;
			dialog.setMessage(message) ;

			String acceptName = dialogId.name() + "_acceptText" ;
			n = 0 ;
			String acceptText = "" ;
			// The accept, reject and checkbox resources are optional. A zero identifier means the
			// resource does not exist, and the matching control is hidden.
			n = this.resources.getIdentifier(acceptName, "string", this.getPackageName()) ;
			if (n != 0)
			{
				acceptText = this.resources.getString(n) ;
				dialog.setAcceptVisible(true);
				dialog.setAcceptButton(acceptText, dialogId);
			}
			else
			{
				dialog.setAcceptVisible(false);
			}



			String cancelName = dialogId.name() + "_rejectText" ;
			n = 0 ;
			String cancelText = "" ;
			n = this.resources.getIdentifier(cancelName, "string", this.getPackageName()) ;
			if (n != 0)
			{
				cancelText = this.resources.getString(n) ;
				dialog.setCancelVisible(true); 
				dialog.setCancelButton(cancelText, dialogId) ;
			}
			else
			{
				dialog.setCancelVisible(false) ;
			}
			
			String checkBoxLabelName = dialogId.name() + "_checkboxMessage" ;
			n = 0 ;
			String checkBoxLabelText = "" ;
			n = this.resources.getIdentifier(checkBoxLabelName, "string", this.getPackageName()) ;
			if (n != 0)
			{
				checkBoxLabelText = this.resources.getString(n) ;
				this.dialog.setCheckBoxLabel(checkBoxLabelText, dialogId);
				dialog.setCheckBoxVisible(true);
			}
			else
			{
				this.dialog.setCheckBoxVisible(false);
			}

			// The enum is turned into a fixed number through dialogIdMap instead of switching on
			// the constant itself; 21 is the number given to DIALOG_VELOCITY_NOT_UPDATED_ID there.
			switch(dialogIdMap()[dialogId.ordinal()])
			{
			case 21: //DIALOG_VELOCITY_NOT_UPDATED_ID
				dialog.setOnCancelListener(new NGramUpdateDismissCancelListener(this)) ;
				break ; 

			default:
				this.dialog.setOnCancelListener(new NGramProgressCancelListener(this)) ;
			}
			dialog.show();
			
			
			}
				
			else
			{
				Toast.makeText(this, "Languages updated with the current version", Toast.LENGTH_LONG).show() ;
				
				// Takes the last four characters off each name (the ".ini"), so "english.ini"
				// becomes the folder path dataDirectory + "english/". The trailing slash is needed
				// because deleteTrainedFiles appends bare file names to it.
				for (int i = 0 ; i < languageFiles.size() ; ++i)
				{
					String languageName = ((String)languageFiles.get(i)).substring
					(0, ((String)languageFiles.get(i)).length() -4);
					String dirPath = AppSettings.dataDirectory + languageName.toLowerCase() + "/" ;
					deleteTrainedFiles(dirPath) ;
				}
				Intent intent = new Intent() ;
				intent.putExtra("ngram_update_activity", 321) ;
				setResult(RESULT_OK, intent) ;
				finish() ;
			}
			
		}
	}

	/**
	 * Deletes only files ending in the trained bigram or trained prime suffix. directoryPath must
	 * end in a separator. A missing folder gives a null list and nothing happens.
	 */
	private void deleteTrainedFiles(String directoryPath) 
	{
		File file = new File(directoryPath) ;
		String[] fileArray = file.list() ;
		if (fileArray != null)
		{
			for (int i = 0 ; i < fileArray.length ; ++i)
			{
				if (fileArray[i].endsWith(this.trainedBigramSuffix) 
				|| fileArray[i].endsWith(this.trainedPrimeSuffix))
				{
					File trainedFile = new File(directoryPath + fileArray[i]) ;
					trainedFile.delete() ;
				}
			}		
		}
		
		
	}

	/**
	 * The static getters take the activity as an argument so that other classes can read its
	 * private fields; they return the field objects themselves.
	 */
	public static String getIniExtension(NGramUpdateActivity ngramUpdateActivity)
	{
		return ngramUpdateActivity.iniExtension ;
	}

	public static String getVcdExtension(NGramUpdateActivity ngramUpdateActivity)
	{
		return ngramUpdateActivity.vcdExtension ;
	}

	public static String getUserFreqSuffix(NGramUpdateActivity ngramUpdateActivity)
	{
		return ngramUpdateActivity.userFreqSuffix ;
	}


	public static String getUserFreqTmpSuffix(NGramUpdateActivity ngramUpdateActivity) 
	{
		return ngramUpdateActivity.userFreqTmpSuffix ;
	}

	public static String getTrainedFreqSuffix(NGramUpdateActivity ngramUpdateActivity)
	{
		return ngramUpdateActivity.trainedFreqSuffix ;
	}

	public static MessageDialog getDialog(NGramUpdateActivity ngramUpdateActivity)
	{
		return ngramUpdateActivity.dialog ;
	}
	

	/**
	 * Returns the live list, so a caller that keeps it sees it emptied once onDestroy runs.
	 */
	public static ArrayList getLanguageFiles(NGramUpdateActivity ngramUpdateActivity)
	{
		return ngramUpdateActivity.languageFiles ;
	}

	public static int getUpdateCount()
	{
		return NGramUpdateActivity.updateCount ;
	}

	public static void setUpdateCount(int count)
	{
		NGramUpdateActivity.updateCount = count ;
	}

	public static boolean shouldSkipUpdate()
	{
		return false ;
	}

	public static SharedPreferences getPrefs(NGramUpdateActivity ngramUpdateActivity) 
	{
		return ngramUpdateActivity.prefs ;
	}

	
	@Override
	protected void onDestroy() 
	{
		super.onDestroy() ;
		
		// Clearing empties the same list object that getLanguageFiles hands out.
		if (languageFiles != null)
		{
			languageFiles.clear() ;
		}
	}
	
	
	/**
	 * Cached table indexed by DialogId ordinal, filled on the first call to dialogIdMap.
	 */
	private static int[] dialogIdMap ;
	static private int[] dialogIdMap()
	{
		// Each constant gets its own try block, so a constant missing at run time
		// (NoSuchFieldError) leaves its slot at 0 and the rest still map. Any constant not listed
		// also reads 0, which matches no case in the switches here.
		int[] cachedMap = NGramUpdateActivity.dialogIdMap ;
		if (cachedMap == null) 
		{
			int[] tempDialogIdMap = new int [DialogId.values().length] ;
			try
			{
				tempDialogIdMap[DialogId.DIALOG_ABOUT_VELOCITY.ordinal()] = 12 ;
			}
			catch (NoSuchFieldError noSuchFieldError)
			{}
			try
			{
				tempDialogIdMap[DialogId.DIALOG_ASSETS_COPY_ERROR_ID.ordinal()]= 6 ;
			}
			catch (NoSuchFieldError noSuchFieldError)
			{}
			try
			{
				tempDialogIdMap[DialogId.DIALOG_BACKUP_DATA_DETECTED_ID.ordinal()]= 14;
			}
			catch (NoSuchFieldError noSuchFieldError)
			{}
			try
			{
				tempDialogIdMap[DialogId.DIALOG_BACK_BTN_MSG_ID.ordinal()]= 7 ; 
			}
			catch (NoSuchFieldError noSuchFieldError)
			{}
			try 
			{
				tempDialogIdMap[DialogId.DIALOG_EULA_LICENSE_ID.ordinal()]= 19 ;
			}
			catch (NoSuchFieldError noSuchFieldError)
			{}
			try
			{
				tempDialogIdMap[DialogId.DIALOG_EVAL_EXPIRED_ID.ordinal()]= 1 ;
			}
			catch (NoSuchFieldError noSuchFieldError) 
			{}
			try
			{
				tempDialogIdMap[DialogId.DIALOG_EXPIRY_DATE_NULL_ID.ordinal()]= 2 ;
			}
			catch (NoSuchFieldError noSuchFieldError)
			{}
			try 
			{
				tempDialogIdMap[DialogId.DIALOG_FONT_DOWNLOAD_ID.ordinal()]= 11 ;
			}
			catch (NoSuchFieldError noSuchFieldError)
			{}
			try 
			{
				tempDialogIdMap[DialogId.DIALOG_KEYPRESS_STATS_ID.ordinal()]= 18; 
			}
			catch (NoSuchFieldError noSuchFieldError)
			{}			
			try
			{
				tempDialogIdMap[DialogId.DIALOG_LICENSE_ERROR_ID.ordinal()]= 20 ;
			}
			catch (NoSuchFieldError noSuchFieldError) 
			{}
			try
			{
				tempDialogIdMap[DialogId.DIALOG_NETWORK_ERR_ID.ordinal()]= 4 ;
			}
			catch (NoSuchFieldError noSuchFieldError)
			{}
			try 
			{
				tempDialogIdMap[DialogId.DIALOG_NETWORK_ERR_IN_UPDATE_ID.ordinal()]= 9 ; 
			}
			catch (NoSuchFieldError noSuchFieldError)
			{}
			try 
			{
				tempDialogIdMap[DialogId.DIALOG_RESET_DICTIONARY_ERR_ID.ordinal()]= 22 ;  
			}
			catch (NoSuchFieldError noSuchFieldError) 
			{}
			try 
			{
				tempDialogIdMap[DialogId.DIALOG_SDCARD_COPY_ERR_ID.ordinal()]= 15 ; 
			}
			catch (NoSuchFieldError noSuchFieldError)
			{}
			try
			{
				tempDialogIdMap[DialogId.DIALOG_SDCARD_INACCESSIBLE_ID.ordinal()]= 17 ;
			}
			catch (NoSuchFieldError noSuchFieldError)
			{}
			try
			{
				tempDialogIdMap[DialogId.DIALOG_SELECT_LANGUAGE_ID.ordinal()]= 8 ; 
			}
			catch (NoSuchFieldError noSuchFieldError)
			{}
			try
			{
				tempDialogIdMap[DialogId.DIALOG_TRIAL_VERSION_ID.ordinal()]= 13 ; 
			}
			catch (NoSuchFieldError noSuchFieldError)
			{}
			try
			{
				tempDialogIdMap[DialogId.DIALOG_UNLICENSED_ID.ordinal()]= 16 ;
			}
			catch (NoSuchFieldError noSuchFieldError)
			{}
			try 
			{
				tempDialogIdMap[DialogId.DIALOG_UPDATE_CANCELLED_ID.ordinal()]= 10 ;
			}
			catch (NoSuchFieldError noSuchFieldError) 
			{}
			try
			{
				tempDialogIdMap[DialogId.DIALOG_UPLOAD_LICENSE_ID.ordinal()] = 5 ; 
			}
			catch (NoSuchFieldError noSuchFieldError)
			{}
			try 
			{
				tempDialogIdMap[DialogId.DIALOG_VELOCITY_NOT_UPDATED_ID.ordinal()] = 21 ;
			}
			catch (NoSuchFieldError noSuchFieldError)
			{}
			try
			{
				tempDialogIdMap[DialogId.MANUAL_TRANSFER_ID.ordinal()]= 3 ;
			}
			catch (NoSuchFieldError noSuchFieldError) 
			{}
			NGramUpdateActivity.dialogIdMap = tempDialogIdMap ;
		}
			return dialogIdMap ;
	}

	@Override
	public void onClick(View view) 
	{
		// The dialog is dismissed first, whichever button was pressed. The view tag must be a
		// DialogId, since it is cast and its ordinal is looked up in the map.
		this.dialog.dismiss() ;
		Intent intent;
		switch(view.getId())
		{
		case R.id.alertdialog_acceptbutton:

			switch (dialogIdMap()[((DialogId)view.getTag()).ordinal()])
			{
			case 21:
				// Accept on the not-updated dialog restarts the update. The count is not reset
				// here, so it carries on from its current value.
				new DictionaryUpdateTask(this, this).execute("abc") ;
				break ;
			}
			break; 

		case R.id.alertdialog_cancelbutton:

			switch(dialogIdMap()[((DialogId)view.getTag()).ordinal()])
			{	
			case 21:
				// Cancel finishes with RESULT_CANCELED and the same extra 321 as a success, so
				// callers must tell the two apart by the result code.
				intent = new Intent() ;
				intent.putExtra("ngram_update_activity", 321) ;
				setResult(RESULT_CANCELED, intent) ;
				finish();
				
				break ;
			}
			break ;
			}
	}

}
