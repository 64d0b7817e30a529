/*
 * Drives the auto text replacement screen, the keyboard's use of shortcuts and the export activity
 * under Robolectric. setUp installs English and writes two shortcuts into english/shortcuts.atr.
 * Tests then open ATRActivity, the settings screen or the keyboard, and check both the rows the
 * list shows and the file contents. The helpers read views as a user sees them: rows lays out the
 * list to get its children, find walks the view tree for a settings item, and addInDialog fills
 * the latest dialog. Keyboard tests go through AppHost.showKeyboard and settle after each key.
 */
package com.evsalix.velocity.trial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Looper;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import unnamed.AppSettings;
import unnamed.KeyboardManager;
import unnamed.SettingsItemView;
import unnamed.SettingsOption;

/** Issue 7: the word-shortcut (ATR) screen and the export activity. */
@RunWith(RobolectricTestRunner.class)
public class AtrExportTest {
	private Application app;
	/**
	 * Set only by tests that call startKeyboard; tearDown destroys it only then.
	 */
	private VelocityIMETrial ime;
	private LatinKeyboardView keyboard;
	private EditText field;
	private SharedPreferences prefs;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		LanguageFixture.installEnglish(app);
		// The "noema2" file that the tests set and check keys in, such as noema.atrstatus and
		// noema.activecontext.
		prefs = app.getSharedPreferences("noema2", Context.MODE_PRIVATE);
		// Each line is a shortcut, a tab and its expansion; omw is written before brb, so the file
		// is not in shortcut order.
		LanguageFixture.write(atrFile("english"), "omw\ton my way\nbrb\tbe right back\n");
	}

	@After
	public void tearDown() {
		// Tests that never start the keyboard leave ime null.
		if (ime != null) {
			ime.onDestroy();
		}
	}

	/** The keyboard on a text field, its window shown as Android shows it. */
	private void startKeyboard() {
		field = new EditText(Robolectric.buildActivity(Activity.class).setup().get());
		ime = AppHost.showKeyboard(field);
		// The view that key() sends its codes through, via the view's action listener.
		keyboard = KeyboardManager.getInstance().getKeyboardView();
		// Lets the engine and gesture threads finish their start-up before any key is sent.
		AppHost.settle();
	}


	private void key(int code) {
		// The code list holds only the code itself, so no nearby key competes with it; settling
		// afterwards lets suggestions and dialogs appear before the next check.
		BaseKeyboardView.getKeyboardActionListener(keyboard).onKey(code, new int[] { code }, true, 0, 0);
		AppHost.settle();
	}

	/** The first activity of the given class among those started so far. */
	private Intent started(Class<?> type) {
		// Drains the started-activity queue while searching, so intents before the match are
		// consumed; null when no queued intent names the class.
		for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null;) {
			if (type.getName().equals(next.getComponent().getClassName())) {
				return next;
			}
		}
		return null;
	}

	private static File atrFile(String language) {
		// Per-language store under the data directory, for example english/shortcuts.atr.
		return new File(AppSettings.dataDirectory + language + "/shortcuts.atr");
	}

	private static String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	private static ATRActivity open() {
		return Robolectric.buildActivity(ATRActivity.class).setup().get();
	}

	/** The rows the list shows, "short=long". */
	private static List<String> rows(ATRActivity atr) {
		ListView list = atr.findViewById(R.id.atr_listview);
		// Runs the main looper first, so any list update the activity posted has been applied.
		shadowOf(Looper.getMainLooper()).idle();
		// A ListView has children only after layout; the 4000-pixel height gives room for every
		// row of these small lists, so getChildCount counts them all.
		list.measure(0, 0);
		list.layout(0, 0, 480, 4000);
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			rows.add(((TextView) row.findViewById(R.id.atr_shortcut_text)).getText() + "="
					+ ((TextView) row.findViewById(R.id.atr_longcut_text)).getText());
		}
		return rows;
	}

	private static View find(View view, SettingsOption option) {
		// Matches the item's SettingsOption by identity, then searches the children depth-first;
		// the first match wins, and null means the option is not in the tree.
		if (view instanceof SettingsItemView && SettingsItemView.getItem((SettingsItemView) view) == option) {
			return view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = find(((ViewGroup) view).getChildAt(i), option);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** Fills the shown add/edit dialog and presses OK; returns the dialog. */
	private static Dialog addInDialog(String shortForm, String longForm) {
		// OK is pressed whether or not the input is valid; callers check isShowing and the error
		// views to see whether it was accepted.
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.addatr_edtshortform)).setText(shortForm);
		((EditText) dialog.findViewById(R.id.addatr_edtlongform)).setText(longForm);
		dialog.findViewById(R.id.addatr_btnok).performClick();
		return dialog;
	}

	// Job 1: the settings screen opens the list of the current language, sorted by shortcut.
	@Test
	public void settingsOpensTheSortedShortcutList() {
		VelocityIMESettings settings = Robolectric.buildActivity(VelocityIMESettings.class).setup().get();
		View item = find(settings.getWindow().getDecorView(), SettingsOption.Auto_Text_Replacement);
		// The click goes to the item's text area, which starts ATRActivity from the settings
		// screen.
		item.findViewById(R.id.lyt_itemtext).performClick();
		Intent started = shadowOf(settings).getNextStartedActivity();
		assertEquals(ATRActivity.class.getName(), started.getComponent().getClassName());
		// The intent that settings started is passed on, so ATRActivity gets what the settings
		// screen sent.
		ATRActivity atr = Robolectric.buildActivity(ATRActivity.class, started).setup().get();
		// The file held omw before brb, so this order shows that the list sorts by shortcut.
		assertEquals(List.of("brb=be right back", "omw=on my way"), rows(atr));
	}

	// Jobs 1 and 2: the keyboard reads the switch; its options popup then offers the list.
	@Test
	public void keyboardOptionsOpenTheListWhenShortcutsAreOn() {
		shadowOf(app.getSystemService(InputMethodManager.class)).setEnabledInputMethodInfoList(Arrays.asList(
				new InputMethodInfo(app.getPackageName(), VelocityIMETrial.class.getName(), "Velocity", null),
				new InputMethodInfo("org.example.other", "org.example.other.Ime", "Other", null)));
		startKeyboard();
		// Code -100 opens the keyboard options dialog; with shortcuts off, its shortcut row is
		// GONE.
		key(-100);
		assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.keyboard_option_atr).getVisibility());
		ShadowDialog.getLatestDialog().dismiss();

		open().findViewById(R.id.atr_checkbox).performClick();
		// Input is started again on the field before the next -100, so that the popup reflects the
		// switch just clicked.
		AppHost.startInput(ime, field, InputType.TYPE_CLASS_TEXT);
		key(-100);
		View option = ShadowDialog.getLatestDialog().findViewById(R.id.keyboard_option_atr);
		assertEquals(View.VISIBLE, option.getVisibility());
		option.performClick();
		// Picking the row starts ATRActivity through the application.
		assertNotNull(started(ATRActivity.class));
	}

	// Job 3: with shortcuts on, the keyboard offers the expansion of a typed shortcut, and picking it types it.
	@Test
	public void keyboardOffersTheExpansion() throws Exception {
		prefs.edit().putBoolean("noema.atrstatus", true).commit();
		startKeyboard();
		// behind the trial check (refused here): the state a passed check leaves, word mode on
		VelocityIMETrial.setWordMode(ime, true);
		prefs.edit().putBoolean("noema.reloadvelocity", true).commit();
		AppHost.settle();
		for (char c : "brb".toCharArray()) {
			// Each char is sent as its own code, so the shortcut is typed letter by letter.
			key(c);
		}
		// The candidate view's private suggestions list is read by reflection; the expansion is
		// offered as the shortcut followed by an ellipsis.
		List<?> shown = ReflectionHelpers.getField(KeyboardManager.getInstance().getCandidateView(), "suggestions");
		assertTrue(shown.toString(), shown.contains("brb\u2026"));
		ime.pickSuggestion(shown.indexOf("brb\u2026"));
		AppHost.settle();
		// Picking the suggestion replaces the typed shortcut with its expansion and a trailing
		// space.
		assertEquals("be right back ", field.getText().toString());
	}

	// Job 2: the switch stores noema.atrstatus.
	@Test
	public void switchStoresTheStatus() {
		ATRActivity atr = open();
		// Each click flips the stored status; the default of false means a missing key also reads
		// as off.
		atr.findViewById(R.id.atr_checkbox).performClick();
		assertTrue(prefs.getBoolean("noema.atrstatus", false));
		atr.findViewById(R.id.atr_checkbox).performClick();
		assertFalse(prefs.getBoolean("noema.atrstatus", false));
	}

	// Job 3: add, edit, delete one, delete all; the list and the store follow.
	@Test
	public void addEditDeleteFollowInListAndStore() throws Exception {
		ATRActivity atr = open();
		atr.findViewById(R.id.atr_btnadd).performClick();
		// Pressing add alone already stores the status as true, before any entry is saved.
		assertTrue("adding turns the shortcuts on", prefs.getBoolean("noema.atrstatus", false));
		// A valid entry closes the dialog and adds one tab-separated line to the store.
		assertFalse(addInDialog("ttyl", "talk to you later").isShowing());
		assertTrue(rows(atr).contains("ttyl=talk to you later"));
		assertTrue(read(atrFile("english")).contains("ttyl\ttalk to you later\n"));

		ListView list = atr.findViewById(R.id.atr_listview);
		int omw = rows(atr).indexOf("omw=on my way");
		// The row index serves as position and id; clicking a row opens the edit dialog filled
		// with that entry.
		list.performItemClick(list.getChildAt(omw), omw, omw);
		assertEquals("omw", ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.addatr_edtshortform)).getText().toString());
		addInDialog("omw", "on my way home");
		assertTrue(rows(atr).contains("omw=on my way home"));
		// Editing replaces the old line instead of adding a second one beside it.
		assertFalse(read(atrFile("english")).contains("omw\ton my way\n"));

		int brb = rows(atr).indexOf("brb=be right back");
		// Each row has its own delete image; the confirmation message ends with a line of the form
		// "brb : be right back".
		list.getChildAt(brb).findViewById(R.id.delete_atr_image).performClick();
		Dialog confirm = ShadowDialog.getLatestDialog();
		assertTrue(((TextView) confirm.findViewById(R.id.delatr_message)).getText().toString().endsWith("\nbrb : be right back"));
		confirm.findViewById(R.id.delatr_btnyes).performClick();
		assertFalse(rows(atr).contains("brb=be right back"));
		assertFalse(read(atrFile("english")).contains("brb"));

		atr.findViewById(R.id.atr_btndelall).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.delatr_btnyes).performClick();
		assertEquals(List.of(), rows(atr));
		// Once confirmed, delete all empties both the list and the file, and the file stays in
		// place as empty.
		assertEquals("", read(atrFile("english")));
	}

	// Job 3: an empty field or a shortcut already there is refused with its message.
	@Test
	public void emptyOrDuplicateShortcutIsRefused() throws Exception {
		ATRActivity atr = open();
		atr.findViewById(R.id.atr_btnadd).performClick();
		// Every call below reuses this dialog, which stays open while input is refused; each error
		// view shows the matching string resource.
		Dialog dialog = addInDialog("", "something");
		TextView error = dialog.findViewById(R.id.addatr_shortformerror);
		assertTrue(dialog.isShowing());
		assertEquals(View.VISIBLE, error.getVisibility());
		assertEquals(app.getString(R.string.addatr_error_insufficientchars_shortform), error.getText().toString());

		// An empty long form is reported in its own error view, not in the shortcut's.
		addInDialog("brb", "");
		assertEquals(app.getString(R.string.addatr_error_insufficientchars_longform),
				((TextView) dialog.findViewById(R.id.addatr_longformerror)).getText().toString());

		// A dot in the shortcut is refused with the symbols message.
		addInDialog("b.r", "be right back soon");
		assertEquals(app.getString(R.string.addatr_error_symbols), error.getText().toString());

		addInDialog("brb", "be right back soon");
		assertTrue(dialog.isShowing());
		assertEquals(app.getString(R.string.addatr_error_shortcutexists), error.getText().toString());
		// Refused entries change nothing: the list keeps its two rows, and the file keeps its brb
		// line.
		assertEquals(2, rows(atr).size());
		assertTrue(read(atrFile("english")).contains("brb\tbe right back\n"));
	}

	// Job 3 on the Korean keymap: the shortcut is stored as typed, and a second one like it is refused.
	@Test
	public void koreanDuplicateShortcutIsRefused() {
		// The Korean keymap is chosen through noema.activekeymap before the screen opens.
		prefs.edit().putString("noema.activekeymap", "androidkorean").commit();
		ATRActivity atr = open();
		atr.findViewById(R.id.atr_btnadd).performClick();
		addInDialog("\ud55c\uad6d", "\ub300\ud55c\ubbfc\uad6d");
		atr.findViewById(R.id.atr_btnadd).performClick();
		// The same escaped shortcut, added a second time, is refused: the dialog stays open, and
		// the list holds the two fixture rows plus one, which makes 3.
		assertTrue(addInDialog("\ud55c\uad6d", "\ub300\ud55c\ubbfc\uad6d").isShowing());
		assertEquals(3, rows(atr).size());
	}

	// Job 4: the list follows a switch of the current language on the keyboard (long press on space).
	@Test
	public void listFollowsLanguageSwitch() throws Exception {
		LanguageFixture.add(app, "french", "fr", "androidlatinqwerty", "AZERTY", false, "le", "la");
		// French gets a store of its own with one entry, stp.
		LanguageFixture.write(atrFile("french"), "stp\ts'il te plait\n");
		ATRActivity atr = open();
		startKeyboard();
		// Code -106 is the switch of the current language; the already open ATRActivity then lists
		// only the French entry.
		key(-106);
		assertEquals("french", prefs.getString("noema.activecontext", null));
		assertEquals(List.of("stp=s'il te plait"), rows(atr));
	}

	// Job 5: another app starts the export for a result; the data goes to external storage.
	@Test
	public void exportCopiesToExternalStorageAndAnswersOk() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Marks external storage as mounted and gives it free blocks, so the export finds room to
		// write.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000, 1000, 1000);
		Intent intent = new Intent("com.evsalix.velocity.trial.EXPORT").setPackage(app.getPackageName());
		// The export action must resolve to an exported activity, or other apps could not start
		// it.
		assertTrue("open to other apps", app.getPackageManager().resolveActivity(intent, 0).activityInfo.exported);
		Activity export = Robolectric.buildActivity(ExportActivity.class, intent).setup().get();
		waitFor(export);
		assertEquals(Activity.RESULT_OK, shadowOf(export).getResultCode());
		// The answer carries export_activity = 123 as an int extra.
		assertEquals(123, shadowOf(export).getResultIntent().getIntExtra("export_activity", 0));
		assertTrue(new File(Environment.getExternalStorageDirectory(), AppSettings.trialExternalDir).isDirectory());
	}

	// Job 5: a storage without write access is logged, and the caller still gets its answer.
	@Test
	public void exportToReadOnlyStorageWritesTheErrorLog() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
		Activity export = Robolectric.buildActivity(ExportActivity.class).setup().get();
		waitFor(export);
		assertEquals(Activity.RESULT_OK, shadowOf(export).getResultCode());
		// The error text goes to trialVelocityErr.txt under the storage directory of external
		// storage, and the result is still RESULT_OK.
		File log = new File(Environment.getExternalStorageDirectory() + AppSettings.storageDirectory + "trialVelocityErr.txt");
		assertEquals("sd card does not have write access", read(log));
	}

	private static void waitFor(Activity activity) throws InterruptedException {
		// Polls up to 200 times at 10 ms each, about two seconds, running the main looper between
		// sleeps until the activity finishes itself.
		for (int i = 0; i < 200 && !activity.isFinishing(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(activity.isFinishing());
	}
}
