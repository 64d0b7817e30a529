/*
 * Builds an input-method settings screen whose options are stored in a private SharedPreferences
 * file and shown as collapsible blocks of items, one block per group of SettingsOption values.
 * Helper views and dialogs report user actions through the public static methods, which take the
 * activity as an argument and reach its private fields and preferences. Those methods open list
 * dialogs (filled by populateDialog) or message dialogs (built by showDialog), write preferences,
 * and then refresh the affected item text or visibility. The blocks list is built in onCreate, and
 * every lookup walks it, so it must exist before any refresh or collapse call. Message dialog
 * buttons come back through onClick, routed by the DialogId on the view's tag, and changes to two
 * preference keys are posted back to the UI thread as runnables.
 */
package com.evsalix.velocity.trial;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import unnamed.AppSettings;
import unnamed.BackupRestoreTask;
import unnamed.DialogId;
import unnamed.DictionaryResetTask;
import unnamed.FileDownloadTask;
import unnamed.HelpDialog;
import unnamed.ImeSwitchHelper;
import unnamed.LanguageInfo;
import unnamed.LanguageListTask;
import unnamed.ListCallback;
import unnamed.ListItem;
import unnamed.MessageDialog;
import unnamed.SettingsBlockView;
import unnamed.SettingsCallbacks;
import unnamed.SettingsDialog;
import unnamed.SettingsItemView;
import unnamed.SettingsListAdapter;
import unnamed.SettingsOption;
import unnamed.SettingsRefreshRunnable;
import unnamed.SettingsResetRunnable;
import unnamed.ThemeColor;

public class VelocityIMESettings extends Activity implements SettingsCallbacks, ListCallback, SharedPreferences.OnSharedPreferenceChangeListener, View.OnClickListener {
	/**
	 * Raw list of SettingsBlockView in layout order, filled only in onCreate; collapse, visibility
	 * and text lookups all iterate it, and it stays null when onCreate hands off to MainScreen.
	 */
	private ArrayList blocks;
	private Context context;
	private Resources resources;
	/**
	 * Created on the first onOptionClicked and reused for every list-type option; onResult,
	 * onItemsChanged and onListItemClicked dereference it without a null check, so they rely on
	 * that first click having happened.
	 */
	private SettingsDialog settingsDialog;
	/**
	 * Created on the first showDialog call and reused; each showDialog call rewrites its title,
	 * message, buttons, checkbox and message gravity, so no state carries over between dialogs.
	 */
	private MessageDialog messageDialog;
	/**
	 * Result of requestWindowFeature; the custom title layout is filled in only when the feature
	 * was granted.
	 */
	private boolean customTitleRequested;
	/**
	 * Alias of this, set in the constructor, handed to dialogs and intents that need an Activity.
	 */
	private Activity activity;
	private AppSettings appSettings;
	private SharedPreferences pref;
	/**
	 * Extra rows shown after the active language in the Reset_Dictionary list, so they sit at
	 * positions 1 and 2 and those positions reach DictionaryResetTask unchanged.
	 */
	private String[] modeNames = {"Custom", "Both"};
	
	
	public VelocityIMESettings() {
		activity = this;
	}

	/**
	 * Static accessors let the helper classes read private fields of a given settings activity.
	 */
	public static SettingsDialog getSettingsDialog(VelocityIMESettings settings) {
		return settings.settingsDialog;
	}

	public static AppSettings getAppSettings(VelocityIMESettings settings) {
		return settings.appSettings;
	}

	public static Resources getSettingsResources(VelocityIMESettings settings) {
		return settings.resources;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The listener registered here is removed in onDestroy; it is registered before the
		// hand-off check, so it is in place even when the activity finishes immediately.
		pref = getSharedPreferences("noema2", Context.MODE_PRIVATE);
		pref.registerOnSharedPreferenceChangeListener(this);
		context = getApplicationContext();
		resources = context.getResources();
		appSettings = VelocityIMETrial.getAppSettings(context);
		AppSettings.copyAssets(pref, context);
	
		// Without an enabled current language, hand over to MainScreen instead
		if (appSettings.getLanguageCount() <= 0 || !appSettings.isLanguageDirectory(appSettings.getActiveName())) {
			Intent intent = new Intent();
			intent.setClass(this, MainScreen.class);
			intent.addFlags (Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
			// finish plus return stops the rest of setup, so no blocks are built and the screen is
			// never shown in this case.
			finish();
			return;
		}
		
		// Built fresh on each create; the later visibility, collapse and refresh calls all need it
		// filled.
		blocks = new ArrayList();
		View contentView = getLayoutInflater().inflate(R.layout.settings, null);
		LinearLayout settingsMain = (LinearLayout) contentView.findViewById(R.id.lyt_settingsmain);
		SettingsBlockView current = null;
		// Relies on the declaration order of SettingsOption: each non-block option is added to the
		// nearest preceding block option.
		for (SettingsOption option : SettingsOption.values()) {		
			// Options named "option_..." start a new block; the others are items of the current block
			if (option.name().indexOf("option_") != -1) {
				// A block is only added to the layout and to blocks once the next block starts,
				// which is why the last one is added after the loop.
				if (current != null) {
					settingsMain.addView(current);
					blocks.add(current);
				}
				current = new SettingsBlockView(this, context, option);
			}
			else {
				SettingsItemView item = new SettingsItemView(this, context, option);
				current.addItem(item);
			}
		}      	
		if (current != null) {
			settingsMain.addView(current);
			blocks.add(current);
		}

		// A package name containing "trial" hides the whole Backup block.
		if (getPackageName().contains("trial"))
			setOptionVisible(SettingsOption.option_Backup, false);
		// Visibility is applied before collapsing, so every block starts collapsed with only the
		// options the active language file allows.
		syncOptionVisibility();
		collapseAll();

		// requestWindowFeature must run before setContentView; Android rejects feature requests
		// once content has been added.
		customTitleRequested = requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(contentView);
		String title = getText(R.string.settings_name).toString();
		if (customTitleRequested) {		
			getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.customtitlebar);			
			ImageView titleIcon = (ImageView) findViewById(R.id.titlebar_image);
			titleIcon.setImageResource(R.drawable.velocity_icon);
			TextView titleText = (TextView) findViewById(R.id.titlebar_text);
			titleText.setText(title);
		}

		// First-run path: it presets the custom-word checkbox to true, shows the upload license
		// dialog, and marks it shown straight away, so the dialog appears only once whatever the
		// user answers.
		if (pref.getBoolean("noema.uploadlicenseshown", false) == false) {
			pref.edit().putBoolean("noema.uploadcustomword", true).commit();
			showDialog(DialogId.DIALOG_UPLOAD_LICENSE_ID, null);
			pref.edit().putBoolean("noema.uploadlicenseshown", true).commit();
		}
		
		// Trial builds check the license here: results 1, 2 and 3 each show their dialog and stop;
		// any other value falls through; an exception is printed and also ends onCreate.
		if (getPackageName().contains("trial")) 
		{		
			try
			{
				switch(appSettings.checkLicense(pref, this)) 
				{
					case 1:	showDialog(DialogId.DIALOG_EXPIRY_DATE_NULL_ID, null);						
							return;
							
					case 2:	showDialog(DialogId.DIALOG_EVAL_EXPIRED_ID, null);						
							return;
					
					case 3:
							showDialog(DialogId.DIALOG_NETWORK_ERR_ID, null);
							return;												
					
					default: break;
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
				return;
			}
		}
	}

	/**
	 * Re-applies the visibility rules after the active language data changes.
	 */
	public static void notifyReset(VelocityIMESettings settings) {
		settings.syncOptionVisibility();
	}
	
	/**
	 * updateActiveFile runs first so that both visibility flags are read from the currently active
	 * file.
	 */
	private void syncOptionVisibility() {
		appSettings.updateActiveFile();
		setOptionVisible(SettingsOption.Force_Keyboard_Display_checkbox, appSettings.isKeyboardForced());	
		setOptionVisible(SettingsOption.Keyboard_Layout, appSettings.isKeyboardLayoutVisible());	
	}
	
	/**
	 * Looks up a string resource named exactly like the enum constant, e.g. Sound_checkbox
	 * resolves to R.string.Sound_checkbox, so every option needs such a resource; getIdentifier
	 * returns 0 for a missing name and getString(0) throws.
	 */
	public static String getOptionLabel(VelocityIMESettings settings, SettingsOption option) {
		return settings.resources.getString(settings.resources.getIdentifier(option.name(), "string", settings.getApplicationContext().getPackageName()));
	}
	
	public static String getOptionSummary(VelocityIMESettings settings, SettingsOption option) {
		return settings.buildSecondaryText(option);
	}
	
	/**
	 * Builds the second line of an item: four options compose text from preferences or
	 * AppSettings, and every other option uses the resource named after the option plus
	 * "_secondary", e.g. Gesture_checkbox_secondary.
	 */
	private String buildSecondaryText(SettingsOption option) {
		String secondary = "";
		
		switch (option) {
			case Data_Upload_checkbox:
				if (getPackageName().contains("trial")) {
					// In trial builds the decrypted evaluation date is appended; if it cannot be
					// read, the expiry dialog is shown and a fixed "not set" text is used instead.
					secondary = getEvaluationDate();
					if (secondary == null) {
						showDialog(DialogId.DIALOG_EXPIRY_DATE_NULL_ID, null); 
						secondary = getString(R.string.Expiry_Date_not_set);
					}				
					secondary =  getString(R.string.Data_Upload_checkbox_secondary) + " " + secondary;
				}
				else
					secondary = getString(R.string.Data_Upload_checkbox_secondary_paid_version);
				break;			
			case Current_Theme:
				String selectedIndex = pref.getString("noema.keyboardtheme", "0");
				// The stored theme is the ThemeColor ordinal as a string: with "2" the third
				// constant is named, underscores turned into spaces.
				String colorName = ThemeColor.values()[Integer.valueOf(selectedIndex)].name();
				secondary = getString(R.string.Current_Theme_secondary) + " " + colorName.replace('_', ' ');
				break;
			case Current_Language:
				secondary = getString(R.string.Current_Language_secondary) + " " + appSettings.getActiveName();
				break;			
			case Keyboard_Layout:
				secondary = getString(R.string.Keyboard_Layout_secondary) + " " + appSettings.getLayoutName().toUpperCase();			
				break;
			default:	
				secondary = resources.getString(resources.getIdentifier(option.name() + "_secondary", "string", getApplicationContext().getPackageName()));
				break;
		}
		return secondary;
	}
	
	public static boolean isOptionChecked(VelocityIMESettings settings, SettingsOption option) {
		return settings.readOptionChecked(option);
	}
	
	/**
	 * Maps each checkbox option to its preference key and defaults to unchecked; the
	 * forced-keyboard option is stored as a string and counts as checked only for "Display",
	 * compared ignoring case. Any option without a case returns false.
	 */
	private boolean readOptionChecked(SettingsOption option) {
		boolean checked = false;
		switch (option) {
			case Force_Keyboard_Display_checkbox:				
				checked = pref.getString("noema.showsoftkeyboard", "Hide").equalsIgnoreCase("Display");
				break;
			case Spellcheck_checkbox:
				checked = pref.getBoolean("noema.spellcheck2",false);
				break;
			case Gesture_checkbox:
				checked = pref.getBoolean("noema.gesture", false);
				break;
			case Sound_checkbox:
				checked = pref.getBoolean("noema.sound2", false);
				break;
			case Vibrate_checkbox:
				checked = pref.getBoolean("noema.vibration2", false);
				break;
			case Popup_checkbox:
				checked = pref.getBoolean("noema.keypopup2", false);
				break;
			case Data_Upload_checkbox:
				checked = pref.getBoolean("noema.uploadlicenseaccepted", false);
				break;
		}				
		return checked;
	}
	
	private void collapseAll() {
		for (SettingsBlockView block : (ArrayList<SettingsBlockView>) blocks) {
			block.collapse();
		}
	}
	
	/**
	 * Back first collapses every block; if any collapse call reports true the key is consumed,
	 * otherwise the default handling runs and the activity closes.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    switch(event.getKeyCode()) {
	        case KeyEvent.KEYCODE_BACK:
	        	boolean collapsed = false;
	        	for (SettingsBlockView block : (ArrayList<SettingsBlockView>) blocks) {
	        		if (block.collapse()) {
	        			collapsed = true;
	        		}
	        	}
	        	if (collapsed) return true;
	            break;
	    }
	    return super.onKeyDown(keyCode, event);
	}
	
	@Override
	protected void onDestroy() {
		pref.unregisterOnSharedPreferenceChangeListener(this);
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.settings, menu);
		return true;
	}	
	
	/**
	 * The menu actions expand or collapse every block at once.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.action_expandAll:
				for (SettingsBlockView block : (ArrayList<SettingsBlockView>) blocks) {
					block.expand();
				}
				return true;
			case R.id.action_collapseAll:
				collapseAll();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}
	
	/**
	 * Accordion behaviour: clicking one block collapses every other block, leaving only the
	 * clicked one as it was.
	 */
	public static void onBlockClicked(VelocityIMESettings settings, SettingsOption option) {
		for (SettingsBlockView block : (ArrayList<SettingsBlockView>) settings.blocks) {
			if (block.block != option) block.collapse();
		}		
	}

	/**
	 * Checks each block header and then its items, and stops at the first match; GONE removes the
	 * view from layout rather than just hiding it. An option that is found nowhere is ignored.
	 */
	private void setOptionVisible(SettingsOption option, boolean visible) {
		for (SettingsBlockView block : (ArrayList<SettingsBlockView>) blocks) {
			if (option == block.block) {
				block.setVisibility((visible == false)? View.GONE : View.VISIBLE);
				return;
			}
			for (SettingsItemView item : (ArrayList<SettingsItemView>) block.items) {
				if (option == SettingsItemView.getItem(item)) {
					item.setVisibility((visible == false)? View.GONE : View.VISIBLE);
					return;
				}
			}
		}
	}
	
	public static void updateOption(VelocityIMESettings settings, SettingsOption option) {
		settings.refreshOptionText(option);
	}
	
	/**
	 * Only item options are matched, not block headers. After rewriting the secondary text, the
	 * checkbox and upload button are synced only for Data_Upload_checkbox, and only while its
	 * toggle is visible.
	 */
	private void refreshOptionText(SettingsOption option) {
		for (SettingsBlockView block : (ArrayList<SettingsBlockView>) blocks) {
			for (SettingsItemView item : (ArrayList<SettingsItemView>) block.items) {
				if (option == SettingsItemView.getItem(item)) {
					SettingsItemView.getSecondaryLabel(item).setText(buildSecondaryText(option));
					if (SettingsItemView.getToggle(item).getVisibility() == View.VISIBLE) {
						switch (option) {
							case Data_Upload_checkbox:
								boolean state = readOptionChecked(option);
								SettingsItemView.getToggle(item).setChecked(state);
								// The upload button needs both the accepted flag read above and
								// the attempt-or-age rule in shouldShowUploadDetails.
								if (state == true && shouldShowUploadDetails()) {
									SettingsItemView.getUploadButton(item).setVisibility(View.VISIBLE);									
								}
								else
									SettingsItemView.getUploadButton(item).setVisibility(View.GONE);	
								break;										
						}
					}
					return;
				}
			}
		}
	}
	
	// upload details are shown once the upload is accepted and a transfer was attempted or more than 7 days have passed
	public static boolean canUploadData(VelocityIMESettings settings) {
		return settings.shouldShowUploadDetails();
	}
	/**
	 * For example, with acceptance, 0 attempts and 8 days the result is true, while 0 attempts and
	 * 7 days gives false; without acceptance it is always false.
	 */
	private boolean shouldShowUploadDetails() {			
		int attempts = pref.getInt("noema.datatransfer.attempts", 0);
		boolean uploadAccepted = pref.getBoolean("noema.uploadlicenseaccepted", false);
		int days = appSettings.getDaysSinceTransfer();
		return (attempts > 0 || days > 7) && uploadAccepted;
	}
	
	/**
	 * The state argument is treated as the value before the click: each preference branch stores
	 * !state and sets the checkbox to !state. For the forced keyboard, state false stores
	 * "Display". Data upload changes nothing here and leaves the decision to the license dialog's
	 * buttons.
	 */
	public static void onCheckboxToggled(VelocityIMESettings settings, CheckBox checkbox, SettingsOption option, boolean state) {		
		switch (option) {
			
			case Data_Upload_checkbox:
				settings.showDialog(DialogId.DIALOG_UPLOAD_LICENSE_ID, null);
				break;
			case Force_Keyboard_Display_checkbox:
				settings.pref.edit().putString("noema.showsoftkeyboard", (state == false)? "Display" : "Hide").commit();				
				checkbox.setChecked(!state);			
				break;
			case Spellcheck_checkbox:
				// The spellcheck setting is also pushed to AppSettings at once, not just written
				// to preferences.
				settings.pref.edit().putBoolean("noema.spellcheck2", !state).commit();
				settings.appSettings.setSpellcheck(!state);
				checkbox.setChecked(!state);
				break;
			case Gesture_checkbox:
				settings.pref.edit().putBoolean("noema.gesture", !state).commit();
				checkbox.setChecked(!state);
				break;
			case Sound_checkbox:
				settings.pref.edit().putBoolean("noema.sound2", !state).commit();
				checkbox.setChecked(!state);
				break;
			case Vibrate_checkbox:
				settings.pref.edit().putBoolean("noema.vibration2", !state).commit();
				checkbox.setChecked(!state);
				break;
			case Popup_checkbox:
				settings.pref.edit().putBoolean("noema.keypopup2", !state).commit();
				checkbox.setChecked(!state);
				break;
		}
	}
	
	/**
	 * Options without a case of their own go to the shared list dialog: it is created once,
	 * pointed at the new option, retitled, and then filled by populateDialog. If populateDialog
	 * has no case for the option, the list is only cleared and nothing is shown.
	 */
	public static void onOptionClicked(VelocityIMESettings settings, SettingsOption option) {
		switch (option) {
			default:
				if (settings.settingsDialog == null) {					 
					settings.settingsDialog = new SettingsDialog(settings, settings.activity, option);
					settings.settingsDialog.setCanceledOnTouchOutside(true);
				}
				SettingsDialog.setBlock(settings.settingsDialog, option);
				settings.settingsDialog.refreshTitle();
				settings.populateDialog(option, settings.settingsDialog);
				break;
			case Backup_Data:
				// Backup and restore use the same task type and differ only in the string argument
				// given to execute.
				new BackupRestoreTask(settings, settings.pref).execute(new String[] {"Creating backup : "});
				break;
			case About_Velocity:
				settings.showDialog(DialogId.DIALOG_ABOUT_VELOCITY, null);
				break;
			case Restore_Data:
				new BackupRestoreTask(settings, settings.pref).execute(new String[] {"Retriving backup : "});
				break;
			case Help:
				new HelpDialog(settings.activity, null).show();
				break;		
			case KPC_Statistics:
				settings.showDialog(DialogId.DIALOG_KEYPRESS_STATS_ID, null);
				break;
			case Custom_Theme_Designer:
				Intent themeIntent = new Intent();
				themeIntent.setClass(settings.activity, ThemeCustomizer_MainActivity.class);
				settings.startActivityForResult(themeIntent, 0);
				break;
			case Auto_Text_Replacement:
				Intent atrIntent = new Intent();
				atrIntent.setClass(settings.activity, ATRActivity.class);
				settings.startActivityForResult(atrIntent, 0);
				break;
			case Share_Velocity:
				Intent shareIntent = new Intent();
				shareIntent.setAction(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_SUBJECT, settings.getText(R.string.try_velocity));
				shareIntent.putExtra(Intent.EXTRA_TEXT, settings.getText(R.string.share_content));
				settings.startActivity(Intent.createChooser(shareIntent, "Share about Velocity"));
				break;
			case Rate_Us:
				VelocityIMESettings.openMarket(settings, false);
				break;
			case Contact_Us:
				// Builds a diagnostics body for the support email: the name and loaded flag of
				// each installed language, the app version code and package, and device and OS
				// fields from Build. It is sent through a chooser as a message/rfc822 intent.
				ArrayList<String> installedLanguages = settings.appSettings.getInstalledLanguages();
				LanguageInfo li;
				StringBuilder languages = new StringBuilder();
				for (String language : installedLanguages) {
					li = settings.appSettings.getLanguageInfo(language);
					if (li != null) 
						languages.append("\nname: ").append(li.name).append("; customFontEnabled: ").append(li.loaded);
				}			
				StringBuilder sb = new StringBuilder();
				sb.append("\n\ndevice details:"); 
				sb.append("\nvelocity_version_code: ").
						append(AppSettings.getVersionCode(settings.context));
				sb.append("\npackage: ").
						append(AppSettings.packageName);
				sb.append("\nlist of languages installed:").
						append(languages);
				sb.append("\nmanufacturer: ").
						append(Build.MANUFACTURER);			
				sb.append("\ndevice: ").
						append(Build.DEVICE);
				sb.append("\nmodel: ").
						append(Build.MODEL);
				sb.append("\nandroid.version: ").
						append(Build.VERSION.RELEASE);
				sb.append("\nandroid.sdk_int: ").
						append(Build.VERSION.SDK_INT);
				sb.append("\n");
			
				String emailID = "support@vendor.example";
				String subject = "Support";
				Intent emailIntent = new Intent(Intent.ACTION_SEND);			
				emailIntent.setType("message/rfc822");
				emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{emailID});
				emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
				emailIntent.putExtra(Intent.EXTRA_TEXT   , sb.toString()); 
				settings.startActivity(Intent.createChooser(emailIntent, "Contact us"));
				break;
		}
	}
		
	
	/**
	 * The adapter is cleared first so rows from the previously opened option do not remain.
	 */
	private void populateDialog(SettingsOption option, SettingsDialog dialog) {		
		SettingsListAdapter adapter = dialog.adapter;
		adapter.clear();
		switch (option) {
			case Current_Language:
				String current = appSettings.getActiveName();
				ArrayList<String> languages = appSettings.getInstalledLanguages();
				// Sorting ignores case, so "b" and "A" list as A, b; the index counted below is
				// the sorted position, used to preselect the active language.
				Collections.sort(languages, String.CASE_INSENSITIVE_ORDER);
				LanguageInfo li;
				int index = 0;
				for (String language : languages) {
					ListItem item = new ListItem(language, false);
					li = appSettings.getLanguageInfo(language);
					// The per-row button appears only for enabled languages and starts enabled
					// only when the language's font is loaded; onListButtonClicked toggles it.
					if (li != null && li.enabled) {
						item.buttonVisible = true;
						if (li.loaded) item.buttonEnabled = true;
					}
					adapter.add(item);
					if (language.equals(current)) {
						adapter.setSelectedPosition(index);
					}
					index++;
				}
				dialog.listView.setSelection(dialog.adapter.getSelectedPosition());
				dialog.show();
				break;
			case Keyboard_Layout:
				ArrayList<String> layouts = appSettings.getKeyboardLayouts();
				for (String layout : layouts) {
					adapter.add(new ListItem(layout.toUpperCase()));
				}
				// Layout names are upper-cased for display, and the current layout index from
				// AppSettings selects the matching row.
				dialog.adapter.setSelectedPosition(appSettings.getLayoutIndex());
				dialog.listView.setSelection(dialog.adapter.getSelectedPosition());
				dialog.show();
				break;
			// The list position equals the ThemeColor ordinal; onListItemClicked stores that
			// position back as the theme preference.
			case Current_Theme:
				int selectedId = Integer.parseInt(pref.getString("noema.keyboardtheme", "0"));
				for (ThemeColor color : ThemeColor.values()) {
					ListItem item = new ListItem(color.name(), true);
					item.iconResource = resources.getIdentifier("themeicon_" + color.name().toLowerCase().replaceAll("_", ""),
							"drawable", getApplicationContext().getPackageName());
					adapter.add(item);
				}
				adapter.setSelectedPosition(selectedId);
				dialog.listView.setSelection(dialog.adapter.getSelectedPosition());
				dialog.show();
				break;
			case Remove_Language:
				ArrayList<String> installedLanguages = appSettings.getInstalledLanguages();
				Collections.sort(installedLanguages, String.CASE_INSENSITIVE_ORDER);
				for (String language : installedLanguages) {
					// Rows carry no selection; tapping a row removes that language in
					// onListItemClicked.
					adapter.add(new ListItem(language, (byte) 0));
				}
				dialog.show();
				break;
			case Reset_Dictionary:
				// Row 0 is the active language and rows 1 and 2 come from modeNames; the tapped
				// position is what DictionaryResetTask receives.
				ListItem currentDict = new ListItem(appSettings.getActiveName(), (byte) 0);
				adapter.add(currentDict);
				for (String mode : modeNames) {
					ListItem modeDict = new ListItem(mode, (byte) 0);
					adapter.add(modeDict);
				}
				dialog.listView.setSelection(0);
				dialog.show();
				break;
			case Add_Language:
				// Offline shows the network dialog instead; otherwise the list is fetched
				// asynchronously and the dialog is shown later by onResult.
				if (AppSettings.isOnline(this) == false) {
					showDialog(DialogId.DIALOG_NETWORK_ERR_ID, null);
					break;
				}
				new LanguageListTask(this, this).execute(new Void[0]);
				break;					
		}		
	}
	
	@Override
	public final void onResult(ArrayList languages) {
		String language = "";
		for (Iterator i = languages.iterator(); i.hasNext();) {			
			language = (String) i.next();
			if (language.contains("error")) {
				 showDialog(DialogId.DIALOG_NETWORK_ERR_ID, null);
				 return;
			}	
			else {
				ListItem item = new ListItem(language, (byte) 0);
				settingsDialog.adapter.add(item);
			}
		}
		if (languages.size() > 0)
			settingsDialog.show();
	}
	
	public static void onListItemClicked(VelocityIMESettings settings, SettingsOption option, SettingsListAdapter adapter, int position) {
		switch (option) {
			case Reset_Dictionary:
				new DictionaryResetTask(position, settings, settings.pref).execute(new String[0]);
				settings.settingsDialog.dismiss();
				break;
			case Add_Language: 
				// The row text loses whitespace and is lower-cased to form the file name, e.g.
				// "New Language" becomes languagesLayoutsUrl + "velocity_newlanguage.vcd".
				String language = ((ListItem) adapter.getItem(position)).text.replaceAll("\\s", "").toLowerCase();
				String address = AppSettings.languagesLayoutsUrl + "velocity_" + language + ".vcd";						 
				new FileDownloadTask(settings, settings.settingsDialog, position).execute(new String[] {address});
				break;
			case Remove_Language:
				boolean removed = settings.appSettings.removeLanguage(((ListItem) adapter.getItem(position)).text);
				// The row is removed and the dialog dismissed only when AppSettings reports
				// success; otherwise the dialog stays open unchanged.
				if (removed) {
					adapter.remove(adapter.getItem(position));
					settings.settingsDialog.dismiss();
				}
				break;
			case Current_Theme:	
				String text = ((ListItem) adapter.getItem(position)).text.replace('_', ' ');
				// The position is stored as the theme, which works because the rows were added in
				// ThemeColor order.
				settings.pref.edit().putString("noema.keyboardtheme",
						String.valueOf(position)).commit();
				Toast.makeText(settings, text + " selected as current theme", Toast.LENGTH_LONG).show();
				adapter.notifyDataSetChanged();
				settings.refreshOptionText(option);
				settings.settingsDialog.dismiss();				
				break;
			case Current_Language:
				// The dialog stays open here. Visibility is resynced, and the layout text is
				// refreshed as well, because the layout belongs to the active language.
				settings.appSettings.setCurrentLanguage(((ListItem) adapter.getItem(position)).text);
				settings.syncOptionVisibility();
				adapter.notifyDataSetChanged();
				settings.refreshOptionText(SettingsOption.Keyboard_Layout);
				settings.refreshOptionText(option);				
				break;
			case Keyboard_Layout:
				// The tapped position is used directly as the layout index, matching the order
				// from getKeyboardLayouts.
				settings.appSettings.setKeyboardLayout(position);
				adapter.notifyDataSetChanged();
				settings.refreshOptionText(option);
				settings.settingsDialog.dismiss();
				break;
				
		}		
	}
	public static void onListImageButtonClicked(SettingsOption option) {
		switch (option) {
			case Reset_Dictionary:
				
				break;
		}
	}
	/**
	 * For a language that is not installed, the font download dialog is shown with its name.
	 * Otherwise the row button flips the loaded flag, which is applied to AppSettings and saved
	 * under "noema." + toKey(name) + "fontenabled".
	 */
	public static void onListButtonClicked(VelocityIMESettings settings, SettingsOption option,SettingsListAdapter adapter, int position) {
		ListItem item = (ListItem) adapter.getItem(position);		
		switch(option) {
			case Current_Language:
				if (settings.appSettings.isLanguageInstalled(item.text) == false) {
					settings.showDialog(DialogId.DIALOG_FONT_DOWNLOAD_ID, item.text);
				}
				else {
					item.buttonEnabled = !item.buttonEnabled;
					settings.appSettings.setLanguageLoaded(item.text, item.buttonEnabled);								
					settings.pref.edit().putBoolean(
							"noema." + AppSettings.toKey(item.text) + "fontenabled", 
							item.buttonEnabled).commit();
				}
				adapter.notifyDataSetChanged();
				break;			
		}
	}
	
	public static void showSettingsDialog(VelocityIMESettings settings, DialogId dialogId) {
		settings.showDialog(dialogId, null);
	}
	
	/**
	 * Text comes from string resources named after the DialogId: "_title" and "_message" must
	 * exist, while a missing "_acceptText", "_rejectText" or "_checkboxMessage" (identifier 0)
	 * hides that control. For example, DIALOG_ABOUT_VELOCITY reads DIALOG_ABOUT_VELOCITY_title.
	 */
	private void showDialog(DialogId dialogId, String langName) {
		if (messageDialog == null) messageDialog = new MessageDialog(activity, this);

		messageDialog.setTitleText(resources.getString(
				resources.getIdentifier(dialogId.name() + "_title", "string", getPackageName())));
		// Gravity is reset on every call because the about dialog switches the shared dialog to
		// centred text.
		messageDialog.messageView.setGravity(Gravity.LEFT);
		messageDialog.setMessage(resources.getString(
				resources.getIdentifier(dialogId.name() + "_message", "string", getPackageName())));
		
		int acceptId = resources.getIdentifier(dialogId.name() + "_acceptText", "string", getPackageName());
		if (acceptId != 0) {
			messageDialog.setAcceptVisible(true);
			messageDialog.setAcceptButton(resources.getString(acceptId), dialogId);
		}			
		else 
			messageDialog.setAcceptVisible(false);
		int cancelId = resources.getIdentifier(dialogId.name() + "_rejectText", "string", getPackageName());
		if (cancelId != 0) {
			messageDialog.setCancelVisible(true);
			messageDialog.setCancelButton(resources.getString(cancelId), dialogId);
		}	
		else 
			messageDialog.setCancelVisible(false);
		
		int checkId = resources.getIdentifier(dialogId.name() + "_checkboxMessage", "string", getPackageName());
		if (checkId != 0) {
			messageDialog.setCheckBoxLabel(resources.getString(checkId), dialogId);
			messageDialog.setCheckBoxVisible(true);
		}
		else 
			messageDialog.setCheckBoxVisible(false);
	
		switch (dialogId) {
			case DIALOG_UPLOAD_LICENSE_ID: 
				boolean checkboxChecked = pref.getBoolean("noema.uploadcustomword", false);
				messageDialog.setCheckBoxChecked(checkboxChecked);
				// Once the license has been accepted, the accept button is hidden so only
				// rejection remains.
				boolean showAccept = (pref.getBoolean("noema.uploadlicenseaccepted", false) == true) ? false : true;				
				messageDialog.setAcceptVisible(showAccept);
				break;	
			case DIALOG_FONT_DOWNLOAD_ID: 
				String msg = resources.getString(R.string.custom_font_secondary_dialog_msg1) + " " + langName + " " + resources.getString(R.string.custom_font_secondary_dialog_msg2);
				messageDialog.setMessage(msg);
				break;
			case DIALOG_KEYPRESS_STATS_ID: 
				int total_keypress = pref.getInt("noema.totalchars", 0),
					keypress_saved = pref.getInt("noema.keysaved", 0),
					next_words = pref.getInt("noema.nextwords", 0),
					word_completion = pref.getInt("noema.wordcompletion", 0);					
				StringBuilder sb = new StringBuilder();
				sb.append(resources.getString(R.string.keypressstats_efficiency).toUpperCase() ).append("\n"); 
				// The percentage is saved * 100 / total, truncated to an int, e.g. 250 of 1000 key
				// presses gives 25.
				sb.append("You saved ").append(String.valueOf((int)(keypress_saved * 100.0F / total_keypress))).append("% of typing efforts by using Velocity.").append("\n\n");
				sb.append(resources.getString(R.string.keypressstats_keypress_saved).toUpperCase() ).append("\n");
				sb.append("Velocity saved ").append(String.valueOf(keypress_saved)).append(" key presses for you.").append("\n\n");
				sb.append(resources.getString(R.string.keypressstats_words_predicted).toUpperCase() ).append("\n");
				sb.append("Velocity predicted ").append(String.valueOf(next_words)).append(" words for you.").append("\n\n");
				sb.append(resources.getString(R.string.keypressstats_words_completed).toUpperCase() ).append("\n");
				sb.append("Velocity completed ").append(String.valueOf(word_completion)).append(" words for you.");
				messageDialog.setMessage(sb.toString());				
				break;
			case DIALOG_ABOUT_VELOCITY:
				// Non-trial builds hide the accept button of the about dialog, so only the cancel
				// action (opening the website) remains.
				if (getPackageName().contains("trial") == false)
					messageDialog.setAcceptVisible(false);
				messageDialog.messageView.setGravity(Gravity.CENTER_HORIZONTAL);				
				break;
		}
		messageDialog.show();
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.alertdialog_checkbox:
			case R.id.alertdialog_acceptbutton:
			case R.id.alertdialog_cancelbutton:				
				switch ((DialogId) v.getTag()) { 
					case DIALOG_UPLOAD_LICENSE_ID: 
						switch (v.getId()) {
							case R.id.alertdialog_checkbox:
								boolean state = ((CheckBox) v).isChecked();			
								pref.edit().putBoolean("noema.uploadcustomword", state).commit();
								return;
							// The first accept calls uploadOnInstall and sets
							// noema.uploadoninstall. Later accepts call startCommunity directly. A
							// cancel also sets the flag, so an accept after a cancel goes straight
							// to startCommunity.
							case R.id.alertdialog_acceptbutton:
								pref.edit().putBoolean("noema.uploadlicenseaccepted", true).commit();
								refreshOptionText(SettingsOption.Data_Upload_checkbox);
								boolean isUploadOnInstall = pref.getBoolean("noema.uploadoninstall", false);
								if (isUploadOnInstall == false) {
									appSettings.uploadOnInstall(pref);
									pref.edit().putBoolean("noema.uploadoninstall", true).commit();
								} else { 
									appSettings.startCommunity();
								}		
								break;
							case R.id.alertdialog_cancelbutton:
								// A cancel also sets noema.uploadoninstall, so a later accept goes
								// straight to startCommunity.
								pref.edit().putBoolean("noema.uploadlicenseaccepted", false).commit();
								pref.edit().putBoolean("noema.uploadoninstall", true).commit();
								refreshOptionText(SettingsOption.Data_Upload_checkbox);		
								appSettings.cancelUpload();
								break;
						}
					break;				
					case DIALOG_FONT_DOWNLOAD_ID:
						switch (v.getId()) {
							case R.id.alertdialog_acceptbutton:
								// The file name and URL are both derived from the active language,
								// not from the name shown in the dialog.
								String localFileName = AppSettings.toKey(appSettings.getActiveName());
								String downloadUrl = AppSettings.SERVER_URL + appSettings.getFirstEntry(appSettings.getActiveName()) + AppSettings.suffix;
								new FileDownloadTask(this, this).execute(new String[] {downloadUrl, localFileName});
								break;
						}
						break;					
					case DIALOG_ABOUT_VELOCITY:
						switch (v.getId()) {
							case R.id.alertdialog_acceptbutton:
								VelocityIMESettings.openMarket(this, true);
								break;
							case R.id.alertdialog_cancelbutton:
								Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(resources.getString(R.string.velocity_noema_website_url)));
	                            this.startActivity(intent);
	                            break;
						}
						break;
					case DIALOG_EXPIRY_DATE_NULL_ID:
						switch (v.getId()) {
							case R.id.alertdialog_acceptbutton:	
								// Restarts this activity with its own intent and no transition
								// animation, which runs onCreate and the license check again.
								Intent intent = getIntent();
								overridePendingTransition(0, 0);
								intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
								finish();
								overridePendingTransition(0, 0);
								startActivity(intent);
								break;
						}
                        break;
                    case DIALOG_NETWORK_ERR_ID:
                        switch (v.getId()) {
                            case R.id.alertdialog_acceptbutton:
                            
                            break;
                        }
                        break;
                    case DIALOG_EVAL_EXPIRED_ID:
						switch (v.getId()) {
							case R.id.alertdialog_acceptbutton:
								VelocityIMESettings.openMarket(this, true);
								break;
						}
                        break;
                    case MANUAL_TRANSFER_ID:
                        switch (v.getId()) {
                            case R.id.alertdialog_acceptbutton:
                                // A manual transfer starts only when online; otherwise the network
                                // dialog replaces this one, because the dismiss below runs first.
                                if (AppSettings.isOnline(this)) {
								    appSettings.startCommunity();
								}
								else {
									showDialog(DialogId.DIALOG_NETWORK_ERR_ID, null);
								}								
                                break;
                        }
                        break;
				}				
             messageDialog.dismiss();
             break;
        }
    }
	
    /**
     * Checks whether any installed activity handles market: URIs. If one does, a market details
     * link is built; otherwise the web store URL resource is prefixed to the package name. When
     * trial is true, the caller's package name is replaced by a fixed id.
     */
    public static void openMarket(Context context, boolean trial) {
		String packageName = context.getPackageName();
		
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_VIEW);
		intent.setData(Uri.parse("market://search?q=foo"));		
		PackageManager packageManager = context.getPackageManager();
		List activities = packageManager.queryIntentActivities(intent, 0);
		String marketLink;
		if(trial)
			packageName = "com.evsalix.velocityime";
		if(activities.size() > 0) {
			marketLink = "market://details?id=" + packageName;		
		} else {
			marketLink = context.getResources().getString(R.string.velocity_googleplay_url)+packageName;			
		}
		Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(marketLink));
		context.startActivity(marketIntent);
	}
	
	/**
	 * Decrypts the stored evaluation value with a key from a string resource, then parses it as
	 * yyyy-MM-dd and reformats it as dd MMM yyyy in English. It returns null when nothing is
	 * stored or when decryption or parsing throws.
	 */
	private String getEvaluationDate() {
		String encryptedEval = pref.getString("noema.evaluation", null);
		if (encryptedEval != null) {
			Locale locale = Locale.ENGLISH;
			String key = resources.getString(R.string.noema123);		
			SimpleDateFormat inputDateFormat = new SimpleDateFormat("yyyy-MM-dd", locale);
			SimpleDateFormat outputDateFormat = new SimpleDateFormat("dd MMM yyyy", locale);
			String dateString = null;
			Date evalDate = null;
			try {
				dateString = ImeSwitchHelper.decrypt(key, encryptedEval);
				evalDate = inputDateFormat.parse(dateString);
			} catch(Exception e) {
				e.printStackTrace();			
				evalDate = null;
				dateString = null;
			}
			return (dateString != null) ? outputDateFormat.format(evalDate) : null;
		}
		return null;
	}
			
	@Override
	public final void onItemsChanged() {
		((ListItem) settingsDialog.adapter.getItem(settingsDialog.adapter.selectedPosition)).buttonEnabled = true;
		settingsDialog.adapter.notifyDataSetChanged();
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		if (key.equals("noema.activecontext")) {
			runOnUiThread(new SettingsResetRunnable(this));
		}
		else if (key.equals("noema.datatransfer.attempts"))  {
			runOnUiThread(new SettingsRefreshRunnable(this));
		}
	}
}
