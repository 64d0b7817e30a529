/*
 * Runs the first-run setup screen of an input-method app. On creation it loads preferences and
 * assets and may start an update activity for the active language; it then requires acceptance of
 * a license agreement, shown in a shared message dialog. Each time the window gains focus it shows
 * one of four pages (choose a language, enable the input method, make it the default, or what's
 * new) or hands over to the settings activity. The choice depends on installed languages, enabled
 * input methods and the system default. Static accessors let the separate listener and task
 * classes read fields and call back into the screen.
 */
package com.evsalix.velocity.trial;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import unnamed.AppSettings;
import unnamed.BackButtonDialogClickListener;
import unnamed.BackButtonPromptClickListener;
import unnamed.DialogFactory;
import unnamed.DialogId;
import unnamed.DismissOnCancelListener;
import unnamed.ExitOnCancelListener;
import unnamed.InputMethodPickerRunnable;
import unnamed.ListCallback;
import unnamed.MainScreenActionClickListener;
import unnamed.MainScreenAltClickListener;
import unnamed.MessageDialog;
import unnamed.NetworkCheckClickListener;
import unnamed.NetworkRetryClickListener;
import unnamed.LanguageListTask;
import unnamed.LanguageDownloadClickListener;
import unnamed.WhatsNewDismissClickListener;

/**
 * Is the ListCallback that LanguageListTask reports to through onResult, and is passed to
 * MessageDialog, whose button clicks come to onClick with the dialog's accept or cancel id and a
 * DialogId in the view tag.
 */
public class MainScreen extends Activity implements ListCallback,
		View.OnClickListener {

	private ScrollView scrollView;
	/**
	 * Staying null until initViews runs, this field is the marker that makes the layout inflate
	 * only once.
	 */
	private ImageView imageAboveText = null;
	private TextView openingTextView;
	private TextView bodyTextView;
	private TextView textBelowImage;
	private ImageView imageBelowText = null;
	private Button actionBtn;
	/**
	 * Read and written only through the static accessors below, never by this class itself.
	 */
	private String pendingLanguage = null;
	private Activity activity;
	/**
	 * Created on the first message dialog and reused after that; onCreate checks it for null to
	 * tell whether an error dialog is already showing.
	 */
	private MessageDialog dialog;
	private Resources resources;
	private AppSettings app;
	private SharedPreferences preferences;
	/**
	 * Version string that onWindowFocusChanged parses as an int and compares with the stored
	 * what's-new value.
	 */
	private String version = null;
	/**
	 * Passed to every savePreference call that writes the license acceptance flag.
	 */
	private String keyString = null;
	/**
	 * Filled by onResult and read by the language picker in buildDialog.
	 */
	private String[] langs = null;
	/**
	 * Result of requestWindowFeature in onCreate; initViews applies the custom title layout only
	 * when it is true.
	 */
	private boolean hasCustomTitle;

	/**
	 * Get the version code of the application
	 * 
	 * @return the versionCode
	 */
	public static String getVersionCode(MainScreen screen) {
		// These static accessors take the screen as a parameter so outside listener and task
		// classes can reach its private fields.
		return screen.version;
	}

	/**
	 * Set the pending language
	 * 
	 * @param pendingLanguage
	 *            the pendingLanguage to set
	 */
	public static void setPendingLanguage(MainScreen screen, String pendingLanguage) {
		screen.pendingLanguage = pendingLanguage;
	}

	/**
	 * Get the pending language
	 * 
	 * @return the pending language
	 */
	public static String getPendingLanguage(MainScreen screen) {
		return screen.pendingLanguage;
	}

	/**
	 * Get shared preferences for the application
	 * 
	 * @return the preferences
	 */
	public static SharedPreferences getPrefs(MainScreen screen) {
		return screen.preferences;
	}

	/**
	 * Get messageDialog for the application controlling the dialog objects
	 * 
	 * @return the messageDialog
	 */
	public static MessageDialog getMessageDialog(MainScreen screen) {
		return screen.dialog;
	}

	/**
	 * Get AppSetting for the application
	 * 
	 * @return the AppSetting
	 */
	public static AppSettings getAppSettings(MainScreen screen) {
		return screen.app;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Window features must be requested before any content view is set, and initViews sets the
		// content later, so this call comes first.
		hasCustomTitle = requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		activity = this;
		resources = getResources();
		keyString = getString(R.string.noema123);
		preferences = getSharedPreferences("noema2", MODE_PRIVATE);
		// Set to true on every creation; onWindowFocusChanged needs this flag and a nonzero
		// language count before it checks the enabled input methods.
		preferences.edit().putBoolean("noema.download", true).commit();
		AppSettings.loadLicenseKey(this, preferences);
		version = AppSettings.getVersionCode(this);
		// If the copy fails, the assets error dialog is built; its cancel listener exits, and the
		// non-null dialog also stops the EULA check at the end.
		boolean copied = AppSettings.copyAssets(preferences, activity);
		if (!copied) {
			buildDialog(DialogId.DIALOG_ASSETS_COPY_ERROR_ID);
		}

		app = VelocityIMETrial.getAppSettings(getApplicationContext());

		// Only with languages installed: a missing directory for the active language starts
		// UpdateActivity (request 1); otherwise a failed trigram check starts NGramUpdateActivity
		// (request 2); offline, either case shows the network error dialog.
		if (app.getInstalledLanguages().size() > 0) {
			if (!app.isLanguageDirectory(app.getActiveName())) {
				boolean isOnline = AppSettings.isOnline(this);

				if (isOnline) {
					Intent myIntent = new Intent();

					myIntent.setClass(this, UpdateActivity.class);
					startActivityForResult(myIntent, 1);
				} else {
					buildDialog(DialogId.DIALOG_NETWORK_ERR_IN_UPDATE_ID);
				}
			} else if (!app.checkTrigramUpdate(app.getActiveName())) {
				boolean isOnline = AppSettings.isOnline(this);

				if (isOnline) {
					Intent myIntent = new Intent();
					myIntent.setClass(this, NGramUpdateActivity.class);
					startActivityForResult(myIntent, 2);
				} else {
					buildDialog(DialogId.DIALOG_NETWORK_ERR_IN_UPDATE_ID);
				}
			}
		}
		/**
		 * Check the EULA status, unless an error dialog above already shows: it closes the screen
		 */
		if (dialog == null) {
			// If an update activity was just started, no dialog exists yet, so this check runs now
			// and onActivityResult runs it again when the update returns.
			ensureEulaAccepted();
		}
	}

	private void initViews() {
		// Inflation and view lookups happen only on the first call; later focus changes only
		// rewrite texts, images and listeners on the same views.
		if (imageAboveText == null) {
			/**
			 * Setting Content view
			 */
			setContentView(R.layout.set_ime);
			String title = getText(R.string.app_name).toString();
			/**
			 * Setting custom Title bar
			 */
			if (hasCustomTitle) {
				getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
						R.layout.customtitlebar);
				((ImageView) findViewById(R.id.titlebar_image))
						.setImageResource(R.drawable.velocity_icon);
				((TextView) findViewById(R.id.titlebar_text)).setText(title);
			}
			/**
			 * Set Image on top
			 */
			imageAboveText = (ImageView) findViewById(R.id.ImageView01);
			imageAboveText.setImageResource(R.drawable.velocity_icon);
			/**
			 * Text below that image
			 */
			openingTextView = (TextView) findViewById(R.id.TextAfterImage01);
			/**
			 * Scroll View
			 */
			scrollView = (ScrollView) findViewById(R.id.SetImeScrollView01);
			// Each page starts scrolled to the top, and every caller of initViews resets it again
			// after changing the text.
			scrollView.scrollTo(0, 0);
			/**
			 * Text on Scroll View
			 */
			bodyTextView = (TextView) findViewById(R.id.TextView01);
			/**
			 * Set Image below that Scroll view
			 */
			imageBelowText = (ImageView) findViewById(R.id.ImageView02);
			/**
			 * Set text below that image
			 */
			textBelowImage = (TextView) findViewById(R.id.TextAfterImage02);
			/**
			 * Set button on screen
			 */
			actionBtn = (Button) findViewById(R.id.Button01);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {

		super.onActivityResult(requestCode, resultCode, data);

		// Request codes match the launches in onCreate: 1 for UpdateActivity, 2 for
		// NGramUpdateActivity.
		switch (requestCode) {
		case 1:
			// A cancelled update is still accepted if the language directory now exists. Otherwise
			// an online device gets the update-cancelled dialog, whose accept restarts this
			// screen, and an offline one gets the network error dialog, which exits on cancel.
			if (resultCode == RESULT_CANCELED) {
				if (!app.isLanguageDirectory(app.getActiveName())) {
					boolean isOnline = AppSettings.isOnline(this);
					if (isOnline) {
						buildDialog(DialogId.DIALOG_UPDATE_CANCELLED_ID);
					} else {
						buildDialog(DialogId.DIALOG_NETWORK_ERR_IN_UPDATE_ID);
					}
				} else {
					ensureEulaAccepted();
				}
			} else {
				ensureEulaAccepted();
			}
			break;

		case 2:
			if (resultCode == RESULT_CANCELED) {
				boolean updated = false;
				// This case checks a stored flag, not app.checkTrigramUpdate.
				updated = preferences.getBoolean("noema.trigramupdated2.1.3",
						false);

				// Without the stored flag, the same online/offline choice as request 1 follows.
				if (!updated) {
					boolean isOnline = AppSettings.isOnline(this);
					if (isOnline) {
						buildDialog(DialogId.DIALOG_UPDATE_CANCELLED_ID);
					} else {
						buildDialog(DialogId.DIALOG_NETWORK_ERR_IN_UPDATE_ID);
					}
				} else {
					ensureEulaAccepted();
				}
			} else {
				ensureEulaAccepted();
			}
			break;
		}

	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		boolean isvelocityset = false;

		// Version code for which the what's-new page was last shown; it is 0 when nothing is
		// stored, so the page shows for any nonzero version.
		int whatsNewDialogShown = preferences.getInt("noema.whatsnewdialogshown", 0);
		// Integer.valueOf throws NumberFormatException if version is null or not a decimal
		// integer.
		int currentVersionCode = Integer.valueOf(version);
		String strPkgName = getPackageName();
		String defaultInputMethod = Settings.Secure
				.getString(getContentResolver(),
						Settings.Secure.DEFAULT_INPUT_METHOD);

		// The default input method is matched by a substring of its stored component string; none
		// may be stored.
		if (defaultInputMethod != null && defaultInputMethod.contains(".velocity.trial")) {
			isvelocityset = true;
		} else {
			isvelocityset = false;
		}

		// Only gaining focus changes the page. With no languages or the download flag false, it
		// shows the language page; if not enabled, the enable page; if enabled but not default,
		// the set-default page; if default but what's new is unseen for this version, that page;
		// otherwise settings.
		if (hasFocus) {
			boolean isvelocityenabled = false;
			if ((app.getLanguageCount() != 0)
					&& (preferences.getBoolean("noema.download", false))) {
				InputMethodManager imm = (InputMethodManager) this
						.getBaseContext()
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				List<InputMethodInfo> imlist = imm.getEnabledInputMethodList();

				for (InputMethodInfo imi : imlist) {
					// An input method counts as this app's when its service class name contains
					// the package name.
					if (imi.getServiceName().contains(strPkgName)) {
						isvelocityenabled = true;
						break;
					}
				}

				if (isvelocityenabled) {
					if (!isvelocityset) {
						// The broadcast flag is cleared before the set-default page is shown.
						preferences.edit()
								.putBoolean("noema.broadcaststarted", false)
								.commit();
						/**
						 * Initialization for setting custom view for using
						 * Velocity
						 */
						initViews();
						openingTextView.setText("Set Velocity as default input method");
						scrollView.scrollTo(0, 0);
						bodyTextView.setText(R.string.set_ime);
						imageBelowText.setImageResource(R.drawable.set_velocity_ime);
						imageBelowText.setOnClickListener(new MainScreenActionClickListener(this));
						actionBtn.setText("Set");
						actionBtn.setOnClickListener(new MainScreenAltClickListener(this));
						// INVISIBLE, unlike GONE, keeps the view's layout space.
						textBelowImage.setVisibility(View.INVISIBLE);

					} else {

						// Example: stored value 0 and version "14" give 14 != 0, so the what's-new
						// page shows; when they are equal, control goes straight to settings.
						if (whatsNewDialogShown != currentVersionCode) {
							initViews();
							scrollView.scrollTo(0, 0);
							openingTextView.setText("Velocity: What's New");
							bodyTextView.setText(R.string.whatsnew);
							actionBtn.setText("Next");
							actionBtn.setOnClickListener(new WhatsNewDismissClickListener(this));
							imageBelowText.setVisibility(View.INVISIBLE);
							textBelowImage.setVisibility(View.INVISIBLE);
							preferences.edit()
							.putBoolean("noema.broadcaststarted", false)
							.commit();
							// Runs each time the what's-new page is built, which can happen on
							// every focus gain until the stored version matches.
							app.rewriteIniFile();
						} else {
							// startSettingsActivity finishes this screen, so no page is drawn
							// here.
							startSettingsActivity();
						}
					}
				} else {
					/**
					 * Initialization for setting custom view for enabling
					 * Velocity
					 */
					initViews();
					openingTextView.setText("Enable Velocity");
					scrollView.scrollTo(0, 0);
					bodyTextView.setText(R.string.enable_ime);
					imageBelowText.setImageResource(R.drawable.enable_velocity_ime);
					// On the enable page both the image and the button get listener classes named
					// for the back-button dialog.
					imageBelowText.setOnClickListener(new BackButtonDialogClickListener(this));
					textBelowImage.setText(R.string.ime_warning);
					actionBtn.setText("Enable");
					actionBtn.setOnClickListener(new BackButtonPromptClickListener(this));
				}
			} else {

				/**
				 * Initialization for setting custom view for language download
				 * Velocity
				 */
				initViews();
				openingTextView.setText("Set Language");
				scrollView.scrollTo(0, 0);
				bodyTextView.setText(R.string.select_language_line1);
				imageBelowText.setImageResource(R.drawable.language_picker);
				imageBelowText.setOnClickListener(new NetworkCheckClickListener(this));
				textBelowImage.setText(R.string.select_language_line2);
				actionBtn.setText("Select Language");
				actionBtn.setOnClickListener(new NetworkRetryClickListener(this));

			}
		}
	}

	public static void loadLanguageList(MainScreen screen) {
		// The screen goes in twice, once as the task's context and once as the ListCallback whose
		// onResult receives the list.
		new LanguageListTask(screen, screen).execute();
	}

	@Override
	public final void onResult(ArrayList list) {

		// Each entry is split on DialogFactory.newLine and its first part is kept as the language
		// name. Any entry containing "error" stops the loop and shows the network error dialog
		// instead of the picker.
		langs = new String[list.size()];
		int cnt = 0;
		for (Iterator it = list.iterator(); it.hasNext();) {
			String entry = (String) it.next();
			if (entry.contains("error")) {
				buildDialog(DialogId.DIALOG_NETWORK_ERR_ID);
				return;
			}
			String[] parts = entry.split(DialogFactory.newLine);
			langs[cnt] = parts[0];
			cnt++;
		}

		// An empty list shows no dialog at all.
		if (langs.length > 0) {
			buildDialog(DialogId.DIALOG_SELECT_LANGUAGE_ID);
		}
	}

	/**
	 * Posts an InputMethodPickerRunnable that runs after 250 milliseconds.
	 * 
	 * @param screen
	 */
	public static void scheduleDelayedLaunch(MainScreen screen) {
		Runnable r = new InputMethodPickerRunnable(screen);
		// Handler() binds to the calling thread's looper, so this must be called from a thread
		// that has one, such as the main thread.
		new Handler().postDelayed(r, 250);
	}

	/**
	 * Show the settings of application to the user
	 */

	public static void openSettings(MainScreen screen) {
		screen.startSettingsActivity();

	}

	/**
	 * Start the Settings activity and finish the Main Screen
	 */
	private void startSettingsActivity() {
		Intent intent = new Intent();
		intent.setClass(this, VelocityIMESettings.class);
		// Starts settings in a new task and finishes this screen so back does not return here.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
		finish();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Public static entry to buildDialog for the outside listener classes.
	 */
	public static void showDialog(MainScreen screen, DialogId dialogId) {
		screen.buildDialog(dialogId);
	}

	/**
	 * Shows the language picker, or a message dialog whose title, message,
	 * button labels and checkbox label are looked up from string resources
	 * named after the dialog id.
	 */
	private void buildDialog(DialogId dialogId) {
		switch (dialogId) {

		// The names are sorted case-insensitively before display: "german", "English", "french"
		// become English, french, german. Any exception, such as langs still being null, is
		// swallowed and no picker appears.
		case DIALOG_SELECT_LANGUAGE_ID:
			try {
				ArrayList<String> nameList = new ArrayList<String>();
				nameList.clear(); 

				for (String name : langs) {
					nameList.add(name);
				}
				Collections.sort(nameList, String.CASE_INSENSITIVE_ORDER);
				CharSequence[] languageNames = nameList.toArray(new CharSequence[nameList.size()]);

				AlertDialog.Builder langBuilder = new AlertDialog.Builder(this);
				langBuilder.setIcon(R.drawable.velocity_icon);
				langBuilder.setTitle(R.string.Select_Language);
				langBuilder.setCancelable(true);
				langBuilder.setItems(languageNames,
						new LanguageDownloadClickListener(this, languageNames));
				final AlertDialog langDialog = langBuilder.create();
				/**
				 * Removing only title from Dialog Box
				 */
				langDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				langDialog.show();
			} catch (Exception e) {
			}
			break;
		default:
			// The one MessageDialog is reused, so each call resets every text, button and checkbox
			// visibility and must not rely on earlier state.
			if (dialog == null) {
				dialog = new MessageDialog(activity, this);
			}
			/**
			 * Title and message from string resources for the Dialog Box
			 */
			dialog.setTitleText(resources.getString(resources.getIdentifier(
					dialogId.name() + "_title", "string", getPackageName())));
			// Resource names are the enum constant name plus a suffix, e.g.
			// DIALOG_NETWORK_ERR_ID_message. A missing title or message gives identifier 0, and
			// getString then throws Resources.NotFoundException.
			dialog.setMessage(resources.getString(resources.getIdentifier(
					dialogId.name() + "_message", "string", getPackageName())));
			
			/**
			 * Label accept and reject buttons accordingly for Dialog Box
			 */
			int acceptTextViewId = resources.getIdentifier(dialogId.name() + "_acceptText", "string", getPackageName());
			// getIdentifier returns 0 when no resource exists, which hides the button; accept and
			// reject are optional per dialog.
			if(acceptTextViewId != 0) {
				dialog.setAcceptVisible(true);
				// The dialog id goes with the button so that onClick can read it back from the
				// view tag.
				dialog.setAcceptButton(resources.getString(acceptTextViewId),
						dialogId);
			} else {
				dialog.setAcceptVisible(false);
			}
			int rejectTextViewId = resources.getIdentifier(dialogId.name() + "_rejectText", "string", getPackageName());
			if(rejectTextViewId != 0) {
				dialog.setCancelVisible(true);
				dialog.setCancelButton(resources.getString(rejectTextViewId),
						dialogId);
			} else {
				dialog.setCancelVisible(false);
			}
			/**
			 * Checkbox label, shown only when a resource exists for it
			 */
			int checkBoxId = resources.getIdentifier(dialogId.name() + "_checkboxMessage", "string", getPackageName());
			if (checkBoxId != 0) {
				dialog.setCheckBoxLabel(resources.getString(checkBoxId), dialogId);
				dialog.setCheckBoxVisible(true);
			} else {
				dialog.setCheckBoxVisible(false);
			}
			/**
			 * Setting the On Cancel operation depending on the dialog
			 */
			switch (dialogId) {
			// These six ids close the app on cancel (back key); every other dialog is only
			// dismissed.
			case DIALOG_ASSETS_COPY_ERROR_ID:
			case DIALOG_NETWORK_ERR_IN_UPDATE_ID:
				dialog.setOnCancelListener(new ExitOnCancelListener(this));
				break;
			case DIALOG_UNLICENSED_ID:
				dialog.setOnCancelListener(new ExitOnCancelListener(this));
				break;
			case DIALOG_TRIAL_VERSION_ID:
				dialog.setOnCancelListener(new ExitOnCancelListener(this));
				break;
			case DIALOG_BACKUP_DATA_DETECTED_ID:
				dialog.setOnCancelListener(new ExitOnCancelListener(this));
				break;
			case DIALOG_SDCARD_INACCESSIBLE_ID:
				dialog.setOnCancelListener(new ExitOnCancelListener(this));
				break;
			case DIALOG_EULA_LICENSE_ID:
				dialog.setOnCancelListener(new ExitOnCancelListener(this));
				break;
			default:
				dialog.setOnCancelListener(new DismissOnCancelListener(this));
				break;
			}
			dialog.show();
			break;
		}
	}

	@Override
	public void onClick(View v) {
		// Each click arrives from the shared message dialog, so it is dismissed before acting; ids
		// not listed below only dismiss.
		dialog.dismiss();

		// Set Listener for accept and reject button
		switch (v.getId()) {
		case R.id.alertdialog_acceptbutton:
			switch ((DialogId) v.getTag()) {
			case DIALOG_ASSETS_COPY_ERROR_ID:
			case DIALOG_NETWORK_ERR_IN_UPDATE_ID:
				finish();
				break;
			case DIALOG_UPDATE_CANCELLED_ID:
				// Relaunches this screen with its own intent and no animation, so onCreate runs
				// its update checks again.
				Intent intent = getIntent();
				overridePendingTransition(0, 0);
				intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				finish();
				overridePendingTransition(0, 0);
				startActivity(intent);
				break;
			case DIALOG_BACK_BTN_MSG_ID:
				// Open the system input method settings
				startActivity(new Intent(Settings.ACTION_INPUT_METHOD_SETTINGS));
				break;
			case DIALOG_EULA_LICENSE_ID:
				// Accepting the agreement stores "true" for the acceptance key.
				AppSettings.savePreference(keyString, "noema.accepted2", "true", preferences);
				break;
			}
			break;
		case R.id.alertdialog_cancelbutton:
			switch ((DialogId) v.getTag()) {
			case DIALOG_UPDATE_CANCELLED_ID:
				// Declining after a cancelled update goes on to the license check without
				// updating.
				ensureEulaAccepted();
				break;
			case DIALOG_EULA_LICENSE_ID:
				// Declining the agreement stores "false" and closes the screen; the next launch
				// asks again.
				AppSettings.savePreference(keyString, "noema.accepted2", "false", preferences);
				finish();
				break;
			}
			break;

		}
	}

	/**
	 * Shows the EULA dialog unless it has been accepted, otherwise stores the
	 * acceptance again
	 */
	private void ensureEulaAccepted() {
		// If the flag reads false, the EULA dialog is shown and onClick records the answer; if it
		// reads true, "true" is written again with keyString.
		boolean isAccepted = AppSettings.readBooleanPreference("noema.accepted2",
				this, preferences);
		if (!isAccepted) {
			buildDialog(DialogId.DIALOG_EULA_LICENSE_ID);
		} else {
			AppSettings.savePreference(keyString, "noema.accepted2", "true", preferences);
		}
	}
}
