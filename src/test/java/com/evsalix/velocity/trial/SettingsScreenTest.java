/*
 * Robolectric tests that drive the settings activity through its own views (block labels, item
 * rows, dialog list rows, menu items and keys). Each test checks what an action leaves behind in
 * preferences, the ini file, started intents and shown dialogs. Before each test, setUp provides
 * the application, the "noema2" preferences, an AsyncTask executor that runs on the caller, a
 * served language list and an installed English language. Helpers open the activity and drain the
 * main looper so posted work finishes before any assertion. The dialog helpers read the latest
 * shown dialog, so each step must open its dialog before reading or choosing from it.
 */
package com.evsalix.velocity.trial;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import unnamed.AppSettings;
import unnamed.KeyboardManager;
import unnamed.ListItem;
import unnamed.ResizeKeyboardDialog;
import unnamed.SettingsBlockView;
import unnamed.SettingsDialog;
import unnamed.SettingsItemView;
import unnamed.SettingsOption;

/** The settings screen (issue 5): each job through the screen's own views, then the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreenTest {
	/** What the server stand-in serves: its language list. */
	private static File serverFolder;

	private Application app;
	/**
	 * The preferences file the keyboard listens on; tests seed and read keys here, while
	 * AppSettings' own file is opened separately under a blank name.
	 */
	private SharedPreferences prefs;

	/**
	 * Runs before each test; the executor override is installed before any activity is built, so
	 * tasks started while the screen opens use it.
	 */
	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		prefs = app.getSharedPreferences("noema2", Context.MODE_PRIVATE);
		// AsyncTasks run at once on the caller; their onPostExecute then waits for idle().
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		startServer();
		LanguageFixture.installEnglish(app);
	}

	/**
	 * The temp folder and its language list are created once per test run, guarded by the static
	 * field, but the server is restarted on every call. With English installed by setUp, the
	 * served list of English, Hindi and Korean later leaves Hindi and Korean for Add Language.
	 */
	private static synchronized void startServer() throws Exception {
		if (serverFolder == null) {
			serverFolder = Files.createTempDirectory("settings-server").toFile();
			LanguageFixture.write(new File(serverFolder, "languages_layouts/languagenames_versioned0.lst"), "English:1\nHindi:1\nKorean:1\n");
		}
		AppHost.startServer(serverFolder);
	}

	/**
	 * setup() carries the activity through its start-up callbacks; idle() then runs what those
	 * callbacks posted, such as dialogs and AsyncTask results.
	 */
	private VelocityIMESettings open() {
		VelocityIMESettings s = Robolectric.buildActivity(VelocityIMESettings.class).setup().get();
		idle();
		return s;
	}

	/**
	 * Runs every runnable queued on the main looper; posted work stays pending until this call.
	 */
	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Each child of the main layout is cast to SettingsBlockView, so a child of another type fails
	 * here with a ClassCastException.
	 */
	private static List<SettingsBlockView> blocks(Activity a) {
		LinearLayout main = a.findViewById(R.id.lyt_settingsmain);
		List<SettingsBlockView> list = new ArrayList<>();
		for (int i = 0; i < main.getChildCount(); i++) list.add((SettingsBlockView) main.getChildAt(i));
		return list;
	}

	/**
	 * Matches rows by identity on their option across every block; an option with no row fails the
	 * test with that option as the message.
	 */
	private static SettingsItemView item(Activity a, SettingsOption option) {
		for (SettingsBlockView b : blocks(a))
			for (Object i : b.items)
				if (SettingsItemView.getItem((SettingsItemView) i) == option) return (SettingsItemView) i;
		throw new AssertionError(option);
	}

	/**
	 * Clicks the row's text area rather than its checkbox, then drains the looper so the dialog or
	 * preference write it triggers is done.
	 */
	private static void tap(Activity a, SettingsOption option) {
		item(a, option).findViewById(R.id.lyt_itemtext).performClick();
		idle();
	}

	/**
	 * A block counts as expanded when its inner item layout is visible, not when the block view
	 * itself is.
	 */
	private static boolean expanded(SettingsBlockView b) {
		return b.findViewById(R.id.lyt_settingsblock).getVisibility() == View.VISIBLE;
	}

	/**
	 * Fails unless the latest dialog is still showing, so a dialog closed by the last step cannot
	 * pass as current.
	 */
	private static String dialogTitle() {
		Dialog d = ShadowDialog.getLatestDialog();
		assertTrue(d.isShowing());
		return ((TextView) d.findViewById(R.id.alertdialog_title)).getText().toString();
	}

	private static void click(int id) {
		ShadowDialog.getLatestDialog().findViewById(id).performClick();
		idle();
	}

	/**
	 * Texts come back in adapter order, so the list equality checks below also check the order of
	 * the rows.
	 */
	private static List<String> listed() {
		SettingsDialog d = (SettingsDialog) ShadowDialog.getLatestDialog();
		assertTrue(d.isShowing());
		List<String> texts = new ArrayList<>();
		for (int i = 0; i < d.adapter.getCount(); i++) texts.add(((ListItem) d.adapter.getItem(i)).text);
		return texts;
	}

	/**
	 * Finds the row by its text and clicks that position; a text not in the list gives position
	 * -1.
	 */
	private static void choose(String text) {
		SettingsDialog d = (SettingsDialog) ShadowDialog.getLatestDialog();
		d.listView.performItemClick(null, listed().indexOf(text), 0);
		idle();
	}

	private String string(int id) {
		return app.getString(id);
	}

	/**
	 * Each call consumes one started intent, so calls must follow the order in which the screen
	 * started them. A chooser intent is unwrapped to the intent it carries, so the share and plain
	 * intents are checked the same way.
	 */
	private static Intent started(Activity a) {
		Intent i = shadowOf(a).getNextStartedActivity();
		assertNotNull(i);
		return Intent.ACTION_CHOOSER.equals(i.getAction()) ? (Intent) i.getParcelableExtra(Intent.EXTRA_INTENT) : i;
	}

	/**
	 * Set only by startIme; tests that never call it leave this null.
	 */
	private BaseKeyboardView keyboardView;

	/**
	 * Creates the keyboard service and its input and candidate views before input starts on a text
	 * field in a throwaway activity. This gives the settings screen a live keyboard to update.
	 */
	private void startIme() {
		VelocityIMETrial ime = Robolectric.buildService(VelocityIMETrial.class).create().get();
		View input = ime.onCreateInputView();
		keyboardView = (BaseKeyboardView) input;
		ime.setInputView(input);
		ime.setCandidatesView(ime.onCreateCandidatesView());
		AppHost.startInput(ime, new EditText(Robolectric.buildActivity(Activity.class).setup().get()), InputType.TYPE_CLASS_TEXT);
		idle();
	}

	/**
	 * With no active network info, the screen's connectivity check finds no network.
	 */
	private void goOffline() {
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
	}

	// Job 1
	@Test
	public void opensCollapsedOneBlockAGroupAndExpandsOneAtATime() {
		VelocityIMESettings s = open();
		List<SettingsBlockView> blocks = blocks(s);
		// Seven blocks, all closed on opening.
		assertEquals(7, blocks.size());
		for (SettingsBlockView b : blocks) assertFalse(expanded(b));
		assertEquals(View.GONE, blocks.get(5).getVisibility()); // option_Backup in the trial package
		// Opening block 2 after block 1 closes block 1: only one block stays open at a time.
		blocks.get(1).findViewById(R.id.tv_settingsblocklabel).performClick();
		blocks.get(2).findViewById(R.id.tv_settingsblocklabel).performClick();
		assertFalse(expanded(blocks.get(1)));
		assertTrue(expanded(blocks.get(2)));
		shadowOf(s).clickMenuItem(R.id.action_expandAll);
		for (SettingsBlockView b : blocks) assertTrue(expanded(b));
		// Back is consumed while blocks are open and closes all of them.
		assertTrue(s.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		for (SettingsBlockView b : blocks) assertFalse(expanded(b));
		shadowOf(s).clickMenuItem(R.id.action_expandAll);
		shadowOf(s).clickMenuItem(R.id.action_collapseAll);
		for (SettingsBlockView b : blocks) assertFalse(expanded(b));
	}

	@Test
	public void withoutALanguageHandsOverToMainScreen() throws Exception {
		// With no installed language, setup itself starts MainScreen and finishes the settings
		// activity, so no idle() is needed before the checks.
		LanguageFixture.clean(app);
		VelocityIMESettings s = Robolectric.buildActivity(VelocityIMESettings.class).setup().get();
		assertEquals(MainScreen.class.getName(), shadowOf(s).getNextStartedActivity().getComponent().getClassName());
		assertTrue(s.isFinishing());
	}

	// Job 2
	@Test
	public void checkBoxesStoreTheirPreferenceAndTheKeyboardFollows() throws Exception {
		// The keyboard is started first so the static flags in KeyboardManager can be checked
		// against the tap.
		startIme();
		VelocityIMESettings s = open();
		// The old value is read first, so the test holds whatever the default is; using it as the
		// default below means an unwritten key fails the check.
		boolean popup = prefs.getBoolean("noema.keypopup2", false);
		tap(s, SettingsOption.Popup_checkbox);
		assertEquals(!popup, prefs.getBoolean("noema.keypopup2", popup));
		assertEquals(!popup, KeyboardManager.keyPopupEnabled);
		assertEquals(!popup, ((android.widget.CheckBox) item(s, SettingsOption.Popup_checkbox).findViewById(R.id.cb_itemtoggle)).isChecked());
		tap(s, SettingsOption.Gesture_checkbox);
		// Gesture is asserted true outright, so it must start off in a fresh run.
		assertTrue(prefs.getBoolean("noema.gesture", false));
		assertTrue(KeyboardManager.gestureEnabled);
		boolean spell = prefs.getBoolean("noema.spellcheck2", false);
		// the box itself, tapped, passes on the state before the tap
		item(s, SettingsOption.Spellcheck_checkbox).findViewById(R.id.cb_itemtoggle).performClick();
		assertEquals(!spell, prefs.getBoolean("noema.spellcheck2", spell));
		// The spell-check state is also written to the ini file, as SpellCheckMode=true or
		// SpellCheckMode=false.
		assertTrue(new String(Files.readAllBytes(new File(AppSettings.iniPath).toPath())).contains("SpellCheckMode=" + !spell));
		boolean sound = prefs.getBoolean("noema.sound2", false), vibration = prefs.getBoolean("noema.vibration2", false);
		tap(s, SettingsOption.Sound_checkbox);
		tap(s, SettingsOption.Vibrate_checkbox);
		assertEquals(!sound, prefs.getBoolean("noema.sound2", sound));
		assertEquals(!vibration, prefs.getBoolean("noema.vibration2", vibration));
	}

	// Job 3
	@Test
	public void currentLanguageListsTheInstalledOnesAndATapMakesItCurrent() throws Exception {
		// Hindi is added beside the English from setUp, so the dialog has two installed languages
		// to offer.
		LanguageFixture.add(app, "hindi", "hi", "androiddevanagari", "", false, "namaste");
		VelocityIMESettings s = open();
		tap(s, SettingsOption.Current_Language);
		assertEquals(List.of("English", "Hindi"), listed());
		choose("Hindi");
		String ini = new String(Files.readAllBytes(new File(AppSettings.iniPath).toPath()));
		assertTrue(ini, ini.contains("ActiveContext=hindi"));
		assertEquals("Hindi", VelocityIMETrial.getAppSettings(app).getActiveName());
		// AppSettings writes the current language and the engine's reload flag to its own preferences file, whose name
		// is a blank literal: the keyboard listens on "noema2", so its engine reload stops there.
		SharedPreferences own = app.getSharedPreferences("", Context.MODE_PRIVATE);
		assertEquals("hindi", own.getString("noema.activecontext", null));
		assertEquals("hi", own.getString("noema.activecontextcode", null));
		assertTrue(own.getBoolean("noema.reloadvelocity", false));
		// The "noema2" file still holds English, while AppSettings' own file above holds Hindi.
		assertEquals("english", prefs.getString("noema.activecontext", null));
		assertTrue(((TextView) item(s, SettingsOption.Current_Language).findViewById(R.id.tv_itemsecondary)).getText().toString().endsWith("Hindi"));
		// Hindi has no layouts: the Keyboard layout item goes
		assertEquals(View.GONE, item(s, SettingsOption.Keyboard_Layout).getVisibility());
	}

	// Job 4
	@Test
	public void keyboardLayoutAndThemeAreChosenFromTheirLists() {
		VelocityIMESettings s = open();
		// The English fixture has one layout, so the item shows and its list holds only QWERTY.
		assertEquals(View.VISIBLE, item(s, SettingsOption.Keyboard_Layout).getVisibility());
		tap(s, SettingsOption.Keyboard_Layout);
		assertEquals(List.of("QWERTY"), listed());
		choose("QWERTY");
		assertEquals("QWERTY layout is selected", ShadowToast.getTextOfLatestToast());
		tap(s, SettingsOption.Current_Theme);
		List<String> themes = listed();
		// One row per ThemeColor value, and the first row carries an icon.
		assertEquals(unnamed.ThemeColor.values().length, themes.size());
		SettingsDialog d = (SettingsDialog) ShadowDialog.getLatestDialog();
		assertNotEquals(0, ((ListItem) d.adapter.getItem(0)).iconResource);
		choose("Silver");
		// The theme is stored as its ordinal written as a string, not as its name.
		assertEquals(String.valueOf(unnamed.ThemeColor.Silver.ordinal()), prefs.getString("noema.keyboardtheme", null));
		assertTrue(((TextView) item(s, SettingsOption.Current_Theme).findViewById(R.id.tv_itemsecondary)).getText().toString().endsWith("Silver"));
		tap(s, SettingsOption.Custom_Theme_Designer);
		assertEquals(ThemeCustomizer_MainActivity.class.getName(), started(s).getComponent().getClassName());
	}

	// Job 5
	@Test
	public void customFontIsOfferedForDownloadWhenNotInstalledAndToggledWhenInstalled() throws Exception {
		// Hindi is installed without its font file, so its row offers the font button.
		LanguageFixture.install(app, "hindi", "hi", "androiddevanagari", "", "namaste");
		VelocityIMESettings s = open();
		tap(s, SettingsOption.Current_Language);
		SettingsDialog d = (SettingsDialog) ShadowDialog.getLatestDialog();
		// getView builds row 0 directly, because a dialog list shown under Robolectric is not laid
		// out with child rows to find.
		View row = d.adapter.getView(0, null, d.listView);
		View button = row.findViewById(R.id.btn_sett_listitem);
		assertEquals(View.VISIBLE, button.getVisibility());
		button.performClick();
		idle();
		assertEquals(string(R.string.DIALOG_FONT_DOWNLOAD_ID_title), dialogTitle());
		// installed: the same button turns the font on
		LanguageFixture.write(new File(AppSettings.dataDirectory + "hindi/hi" + AppSettings.suffix), "font");
		// The download dialog is dismissed so the next tap opens a fresh language list whose row
		// sees the font file.
		ShadowDialog.getLatestDialog().dismiss();
		tap(s, SettingsOption.Current_Language);
		d = (SettingsDialog) ShadowDialog.getLatestDialog();
		d.adapter.getView(0, null, d.listView).findViewById(R.id.btn_sett_listitem).performClick();
		// With the font file present, the same button sets the per-language key
		// noema.hindifontenabled and marks the row enabled.
		assertTrue(prefs.getBoolean("noema.hindifontenabled", false));
		assertTrue(((ListItem) d.adapter.getItem(0)).buttonEnabled);
	}

	// Job 6
	@Test
	public void resetDictionaryResetsFrequenciesTheUserDictionaryOrBoth() throws Exception {
		// English gets a trained frequency file of ten bytes, a user frequency file and a custom
		// word list, so each reset choice has a file to act on.
		File dir = new File(AppSettings.dataDirectory + "english");
		LanguageFixture.write(new File(dir, "english-en-freqtrained.fac"), "0123456789");
		LanguageFixture.write(new File(dir, "english-en-frequser.fac"), "learned");
		LanguageFixture.write(new File(dir, "english-custom.vic"), "mywords\n");
		VelocityIMESettings s = open();
		tap(s, SettingsOption.Reset_Dictionary);
		assertEquals(List.of("English", "Custom", "Both"), listed());
		choose("English");
		assertEquals("Reset successful", ShadowToast.getTextOfLatestToast());
		// Choosing "English" replaces the user frequencies with ten zero bytes and leaves the
		// custom list alone; the folder's file names are the failure message.
		assertArrayEquals(String.join(",", dir.list()), new byte[10], Files.readAllBytes(new File(dir, "english-en-frequser.fac").toPath()));
		assertTrue(new File(dir, "english-custom.vic").exists());
		assertTrue(prefs.getBoolean("noema.reloadvelocity", false)); // the keyboard service reloads its engine on it
		tap(s, SettingsOption.Reset_Dictionary);
		// "Custom" deletes only the custom word list; the trained frequencies stay.
		choose("Custom");
		assertFalse(new File(dir, "english-custom.vic").exists());
		assertTrue(new File(dir, "english-en-freqtrained.fac").exists());
	}

	@Test
	public void bulgarianLayoutStoresItsKeymapValue() throws Exception {
		// Two layouts are given, Phonetic then Standard, and the list shows their names in upper
		// case.
		LanguageFixture.install(app, "bulgarian", "bg", "androidbulgarianph;androidbulgarianstd", "Phonetic;Standard", "zdravei");
		VelocityIMESettings s = open();
		tap(s, SettingsOption.Keyboard_Layout);
		choose("STANDARD");
		// Standard is the second of "Phonetic;Standard", so its zero-based index 1 is stored as
		// "1" under the layout's kmpvalue key in AppSettings' own file.
		assertEquals("1", app.getSharedPreferences("", Context.MODE_PRIVATE).getString("androidbulgarianstd.kmpvalue", null));
	}

	// Job 7
	@Test
	public void addLanguageListsTheServersLanguagesNotInstalled() {
		VelocityIMESettings s = open();
		tap(s, SettingsOption.Add_Language);
		// Served English, Hindi and Korean, minus the installed English.
		assertEquals(List.of("Hindi", "Korean"), listed());
	}

	@Test
	public void removeLanguageRefusesTheCurrentOneAndRemovesAnother() throws Exception {
		LanguageFixture.add(app, "hindi", "hi", "androiddevanagari", "", false, "namaste");
		SharedPreferences own = app.getSharedPreferences("", Context.MODE_PRIVATE); // AppSettings' own file
		// Hindi's font and layout keys are seeded so the removal can be shown to drop them.
		own.edit().putBoolean("hindifontenabled", true).putString("hindilayout", "0").commit();
		VelocityIMESettings s = open();
		tap(s, SettingsOption.Remove_Language);
		assertEquals(List.of("English", "Hindi"), listed());
		// The current language is refused with a toast, its folder stays, and the list dialog
		// stays open for the next choice.
		choose("English");
		assertTrue(ShadowToast.getTextOfLatestToast().endsWith(string(R.string.error_del_current_language)));
		assertTrue(new File(AppSettings.dataDirectory + "english").isDirectory());
		// Removing Hindi deletes its folder, its ini entries, its keys in AppSettings' own file
		// and its place in the installed list, then closes the dialog.
		choose("Hindi");
		assertFalse(new File(AppSettings.dataDirectory + "hindi").exists());
		assertFalse(new String(Files.readAllBytes(new File(AppSettings.iniPath).toPath())).contains("hindi"));
		assertEquals(List.of("English"), VelocityIMETrial.getAppSettings(app).getInstalledLanguages());
		assertFalse(own.contains("hindifontenabled") || own.contains("hindilayout"));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	// Job 8
	@Test
	public void wordShortcutsOpensTheAtrScreen() {
		VelocityIMESettings s = open();
		tap(s, SettingsOption.Auto_Text_Replacement);
		assertEquals(ATRActivity.class.getName(), started(s).getComponent().getClassName());
	}

	// Job 9
	@Test
	public void uploadLicenceAcceptStartsTheTransferAndRejectStopsIt() {
		// Mounted storage is set for the upload path, and the shown flag stops the first-open
		// licence dialog from covering the one under test.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		prefs.edit().putBoolean("noema.uploadlicenseshown", true).commit();
		VelocityIMESettings s = open();
		tap(s, SettingsOption.Data_Upload_checkbox);
		assertEquals(string(R.string.DIALOG_UPLOAD_LICENSE_ID_title), dialogTitle());
		// Accepting records the acceptance, marks the broadcast as started and starts
		// TransferDataService.
		click(R.id.alertdialog_acceptbutton);
		assertTrue(prefs.getBoolean("noema.uploadlicenseaccepted", false));
		assertTrue(prefs.getBoolean("noema.broadcaststarted", false));
		assertEquals(TransferDataService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		// A second tap shows the licence again; rejecting clears both flags.
		tap(s, SettingsOption.Data_Upload_checkbox);
		click(R.id.alertdialog_cancelbutton);
		assertFalse(prefs.getBoolean("noema.uploadlicenseaccepted", true));
		assertFalse(prefs.getBoolean("noema.broadcaststarted", true));
	}

	@Test
	public void uploadNowButtonShowsWhenDueAndStartsTheTransfer() {
		// One recorded transfer attempt makes an upload due, so the Upload now button shows on
		// opening.
		prefs.edit().putBoolean("noema.uploadlicenseshown", true).putBoolean("noema.uploadlicenseaccepted", true)
				.putInt("noema.datatransfer.attempts", 1).commit();
		VelocityIMESettings s = open();
		View button = item(s, SettingsOption.Data_Upload_checkbox).findViewById(R.id.btn_sett_uploaditem);
		assertEquals(View.VISIBLE, button.getVisibility());
		// A click hides the button and starts the transfer service.
		button.performClick();
		idle();
		assertEquals(View.GONE, button.getVisibility());
		assertEquals(TransferDataService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
	}

	// Job 10
	@Test
	public void velocityBlockShowsStatisticsHelpAboutAndSendsItsIntents() {
		// 150 saved keys out of 600 characters gives 150 / 600 = 25%, the figure the statistics
		// dialog must show.
		prefs.edit().putInt("noema.totalchars", 600).putInt("noema.keysaved", 150).commit();
		VelocityIMESettings s = open();
		tap(s, SettingsOption.KPC_Statistics);
		assertEquals(string(R.string.DIALOG_KEYPRESS_STATS_ID_title), dialogTitle());
		assertTrue(((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.alertdialog_message)).getText().toString().contains("You saved 25%"));
		tap(s, SettingsOption.Help);
		Dialog help = ShadowDialog.getLatestDialog();
		// The help dialog's layout holds four child views.
		assertEquals(4, ((LinearLayout) help.findViewById(R.id.help_dialog_layout)).getChildCount());
		tap(s, SettingsOption.About_Velocity);
		assertEquals(string(R.string.DIALOG_ABOUT_VELOCITY_title), dialogTitle());
		// Accepting About opens a page whose data ends in the full product's package name.
		click(R.id.alertdialog_acceptbutton);
		assertTrue(started(s).getData().toString().endsWith("com.evsalix.velocityime"));
		tap(s, SettingsOption.Share_Velocity);
		Intent share = started(s);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals(string(R.string.share_content), share.getStringExtra(Intent.EXTRA_TEXT));
		// Rate Us uses this app's own package name instead.
		tap(s, SettingsOption.Rate_Us);
		assertTrue(started(s).getData().toString().endsWith(app.getPackageName()));
		tap(s, SettingsOption.Contact_Us);
		Intent mail = started(s);
		assertEquals("support@vendor.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		// The mail body carries the current language's name and font state.
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("name: English; customFontEnabled: false"));
	}

	// Job 11
	@Test
	public void resizeKeyboardStoresTheSizeAndTheKeyboardApplies() {
		startIme();
		// The first key's height is kept to compare after the resize.
		int height = keyboardView.getKeyboard().getKeys().get(0).height;
		InputMethodManager imm = (InputMethodManager) app.getSystemService(Context.INPUT_METHOD_SERVICE);
		// The enabled input methods list this keyboard and one other.
		shadowOf(imm).setEnabledInputMethodInfoList(List.of(new InputMethodInfo(app.getPackageName(), VelocityIMETrial.class.getName(), "Velocity", null),
				new InputMethodInfo("other.keyboard", "other.keyboard.Ime", "Other", null)));
		// Key code -100 sent to the keyboard's listener opens its options dialog, from which
		// Resize Keyboard is picked.
		BaseKeyboardView.getKeyboardActionListener(keyboardView).onKey(-100, new int[] { -100 }, true, 0, 0);
		idle();
		ShadowDialog.getLatestDialog().findViewById(R.id.keyboard_option_resizekeyboard).performClick();
		Dialog d = ShadowDialog.getLatestDialog();
		assertTrue(d instanceof ResizeKeyboardDialog);
		((ListView) d.findViewById(R.id.lv_resizekeyboard_dialog)).performItemClick(null, 3, 0);
		idle();
		assertEquals(3, prefs.getInt("noema.keyboardsize", 1));
		assertEquals(1.2, AppSettings.getKeyScale(prefs), 0.001);
		assertTrue(keyboardView.getKeyboard().getKeys().get(0).height > height);
	}

	// Job 13
	@Test
	public void trialCheckOnOpenShowsTheExpiredDialogWhenTheServerRefuses() {
		// With an evaluation value already stored and the server refusing, opening shows the
		// expired dialog.
		prefs.edit().putBoolean("noema.uploadlicenseshown", true).putString("noema.evaluation", "stored").commit();
		VelocityIMESettings s = open();
		assertEquals(string(R.string.DIALOG_EVAL_EXPIRED_ID_title), dialogTitle());
		// Its accept button opens the full product's store page.
		click(R.id.alertdialog_acceptbutton);
		assertTrue(started(s).getData().toString().endsWith("com.evsalix.velocityime"));
	}

	@Test
	public void withoutAnExpiryDateTheScreenSaysSoAndItsAcceptReopensTheScreen() {
		prefs.edit().putBoolean("noema.uploadlicenseshown", true).commit();
		VelocityIMESettings s = open();
		// the server's date of today is not stored (ImeSwitchHelper's key derivation fails here), so none is set
		assertNull(prefs.getString("noema.evaluation", null));
		// The expiry dialog is found among all shown dialogs, since it need not be the latest.
		Dialog expiry = showing(R.string.DIALOG_EXPIRY_DATE_NULL_ID_title);
		expiry.findViewById(R.id.alertdialog_acceptbutton).performClick();
		assertTrue(s.isFinishing());
		// Accepting finishes this screen and starts a new settings activity.
		assertEquals(VelocityIMESettings.class.getName(), started(s).getComponent().getClassName());
	}

	@Test
	public void trialCheckOfflineShowsTheExpiredOrTheNetworkDialog() {
		// Offline, a stored evaluation value still leads to the expired dialog; without one the
		// screen shows the network error instead.
		prefs.edit().putBoolean("noema.uploadlicenseshown", true).putString("noema.evaluation", "stored").commit();
		goOffline();
		open();
		assertEquals(string(R.string.DIALOG_EVAL_EXPIRED_ID_title), dialogTitle());
		prefs.edit().remove("noema.evaluation").commit();
		// A second activity is opened after the key is removed, so its check starts from the
		// changed preferences.
		open();
		assertEquals(string(R.string.DIALOG_NETWORK_ERR_ID_title), dialogTitle());
	}

	// Rules the jobs rest on

	@Test
	public void forcedKeyboardDisplayIsOfferedWithAHardwareKeyboardForANonLatinLanguageOnly() throws Exception {
		// The qwerty qualifier gives the device a hardware keyboard, and Hindi is installed as the
		// current non-Latin language.
		RuntimeEnvironment.setQualifiers("+qwerty");
		LanguageFixture.install(app, "hindi", "hi", "androiddevanagari", "", "namaste");
		LanguageFixture.add(app, "english", "en", "androidlatinqwerty", "QWERTY", false, "the");
		VelocityIMESettings s = open();
		assertEquals(View.VISIBLE, item(s, SettingsOption.Force_Keyboard_Display_checkbox).getVisibility());
		String shown = prefs.getString("noema.showsoftkeyboard", "Hide");
		tap(s, SettingsOption.Force_Keyboard_Display_checkbox);
		// Each tap switches the stored value between "Display" and "Hide".
		assertEquals(shown.equals("Display") ? "Hide" : "Display", prefs.getString("noema.showsoftkeyboard", null));
		tap(s, SettingsOption.Current_Language);
		// With English current, the option is hidden again.
		choose("English");
		assertEquals(View.GONE, item(s, SettingsOption.Force_Keyboard_Display_checkbox).getVisibility());
	}

	@Test
	public void firstOpenShowsTheUploadLicenceOnceWithCustomWordsTicked() {
		// The first opening records that the licence was shown, ticks custom-word upload and shows
		// the licence dialog.
		open();
		assertTrue(prefs.getBoolean("noema.uploadlicenseshown", false));
		assertTrue(prefs.getBoolean("noema.uploadcustomword", false));
		assertTrue(titles().contains(string(R.string.DIALOG_UPLOAD_LICENSE_ID_title)));
		// Clearing the record of shown dialogs means the titles below come only from the second
		// opening.
		ShadowDialog.reset();
		open();
		assertFalse(titles().contains(string(R.string.DIALOG_UPLOAD_LICENSE_ID_title)));
	}

	/**
	 * Returns the first shown dialog that is still showing under the given title; dialogs without
	 * a title view are skipped.
	 */
	private Dialog showing(int title) {
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			View t = d.findViewById(R.id.alertdialog_title);
			if (t != null && d.isShowing() && ((TextView) t).getText().toString().equals(string(title))) return d;
		}
		throw new AssertionError("not showing: " + string(title));
	}

	/**
	 * Collects the titles of every shown dialog still on screen, in the order they were shown.
	 */
	private static List<String> titles() {
		List<String> titles = new ArrayList<>();
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			View t = d.findViewById(R.id.alertdialog_title);
			if (t != null && d.isShowing()) titles.add(((TextView) t).getText().toString());
		}
		return titles;
	}

	@Test
	public void uploadNowButtonStaysHiddenUntilATransferIsDueAndNeedsTheNetwork() {
		prefs.edit().putBoolean("noema.uploadlicenseshown", true).putBoolean("noema.uploadlicenseaccepted", true).commit();
		VelocityIMESettings s = open();
		// No attempts recorded, so no transfer is due and the button stays hidden.
		assertEquals(View.GONE, item(s, SettingsOption.Data_Upload_checkbox).findViewById(R.id.btn_sett_uploaditem).getVisibility());
		// Two attempts make a transfer due; the screen is reopened so the button reads the new
		// count.
		prefs.edit().putInt("noema.datatransfer.attempts", 2).commit();
		s = open();
		// The network is dropped after opening, so the click itself meets no network: the error
		// dialog shows and no service starts.
		goOffline();
		item(s, SettingsOption.Data_Upload_checkbox).findViewById(R.id.btn_sett_uploaditem).performClick();
		assertEquals(string(R.string.DIALOG_NETWORK_ERR_ID_title), dialogTitle());
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void addLanguageOfflineShowsTheNetworkDialog() {
		prefs.edit().putBoolean("noema.uploadlicenseshown", true).putString("noema.evaluation", "stored").commit();
		VelocityIMESettings s = open();
		// Going offline after opening makes the Add Language tap, not the opening check, the step
		// that finds no network.
		goOffline();
		tap(s, SettingsOption.Add_Language);
		assertEquals(string(R.string.DIALOG_NETWORK_ERR_ID_title), dialogTitle());
	}

	@Test
	public void resetDictionaryWithoutTheLanguageFolderShowsTheErrorDialog() {
		VelocityIMESettings s = open();
		// The folder is deleted after opening, so the screen is built normally and only the reset
		// meets the missing folder.
		LanguageFixture.deleteTree(new File(AppSettings.dataDirectory + "english"));
		tap(s, SettingsOption.Reset_Dictionary);
		// "Both" fails with the reset error dialog, whose message names the missing directory; its
		// accept button closes it.
		choose("Both");
		assertEquals(string(R.string.DIALOG_RESET_DICTIONARY_ERR_ID_title), dialogTitle());
		assertTrue(((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.alertdialog_message)).getText().toString().contains("directory not found"));
		click(R.id.alertdialog_acceptbutton);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}
}

