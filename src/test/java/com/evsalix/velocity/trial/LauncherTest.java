/*
 * Drives the app's launch screen and its two update activities under Robolectric, against a local
 * HTTP server that serves files from a temporary folder, and checks the dialog, title, started
 * activity, result or file that each step leaves. Every test begins from setUp's cleaned data
 * directory and preferences, with another keyboard as the default input method, and builds
 * MainScreen through start(). A focus() call makes the screen act as it does when the user comes
 * back from elsewhere, and dialog() and click() read and press the most recently shown dialog.
 * Background work is awaited by polling a condition with AppHost.await. Tests swap the default
 * uncaught exception handler, or queue a marker on the serial AsyncTask executor, to learn how or
 * when a background task has ended.
 */
package com.evsalix.velocity.trial;

import static com.evsalix.velocity.trial.AppHost.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.provider.Settings;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import server.ServerStandIn;
import unnamed.AppSettings;

/**
 * The launcher's jobs (issue 8), run from MainScreen as Android starts it, with the server stand-in on
 * 127.0.0.1: first run, EULA, Set Language, enable/pick/What's New, and the two update activities.
 */
@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
	private Context context;
	private SharedPreferences prefs;
	/**
	 * Started afresh in setUp; tests that call stop() on it exercise the unreachable-server
	 * branches.
	 */
	private ServerStandIn server;
	/**
	 * Root of the files the server serves; tests overwrite or grow files under languages_layouts/
	 * here to change what the app fetches.
	 */
	private File folder;

	@Before
	public void setUp() throws Exception {
		context = RuntimeEnvironment.getApplication();
		// A new temporary folder per test, so a list or archive written by one test never reaches
		// another.
		folder = Files.createTempDirectory("standin").toFile();
		File list = new File(folder, "languages_layouts/languagenames_versioned0.lst");
		list.getParentFile().mkdirs();
		// The list is copied in before the server starts, so the first request from MainScreen
		// already finds it.
		Files.copy(new File("stubs/server-data/languages_layouts/languagenames_versioned0.lst").toPath(), list.toPath());
		server = AppHost.startServer(folder);
		// Clears the data directory, both preference files and the cached AppSettings, so the
		// prefs read below start empty.
		LanguageFixture.clean(context);
		prefs = context.getSharedPreferences("noema2", Context.MODE_PRIVATE);
		// A device always has a default input method; here it is another keyboard.
		Settings.Secure.putString(context.getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD,
				"com.android.inputmethod.latin/.LatinIME");
	}

	/**
	 * Each call builds a new MainScreen on the same data, as a relaunch does. setup() runs it
	 * through create, start, resume and visible, so any first dialog is already showing on return.
	 */
	private static ActivityController<MainScreen> start() {
		AppHost.install();
		return Robolectric.buildActivity(MainScreen.class).setup();
	}

	private static void focus(ActivityController<?> controller) {
		// A false then true pair makes the second call a real focus gain even when the window
		// already had focus.
		controller.windowFocusChanged(false);
		controller.windowFocusChanged(true);
	}

	/** The texts of the dialog on top, or none. */
	private static List<String> dialog() {
		Dialog d = ShadowDialog.getLatestDialog();
		// Returns an empty list once the latest dialog is dismissed, so tests can assert emptiness
		// after a click. Element 0 is the first text in view order, which for these dialogs is the
		// title.
		return d == null || !d.isShowing() ? new ArrayList<>() : AppHost.texts(d.getWindow().getDecorView());
	}

	private static String title(MainScreen screen) {
		return ((TextView) screen.findViewById(R.id.TextAfterImage01)).getText().toString();
	}

	private static void click(int button) {
		// Works on the latest dialog only; if that dialog has no view with this id, findViewById
		// gives null and performClick throws.
		ShadowDialog.getLatestDialog().findViewById(button).performClick();
	}

	private String string(int id) {
		return context.getString(id);
	}

	/** Old layout: Velocity.ini lists English, whose files lie in the data root, not in english/. */
	private static void oldLayoutEnglish() throws Exception {
		// Version=1 and a Location of the data root describe the earlier layout; the tests that
		// use this expect MainScreen to start UpdateActivity with request code 1.
		LanguageFixture.write(new File(AppSettings.iniPath), "ActiveContext=english\nLocation=" + AppSettings.dataDirectory
				+ "\nSpellCheckMode=true\n[Context]\nName=english\nLanguage=en\nKeymaps=androidlatinqwerty\nLayouts=QWERTY\n"
				+ "HasCustomFont=0\nVersion=1\n");
		LanguageFixture.write(new File(AppSettings.dataDirectory + "english.ini"), "Name=english\nLanguage=en\n");
	}

	@Test
	public void firstRunLicenceAndLanguageListThenThePickStopsAtTheBlankFontSuffix() throws Exception {
		ActivityController<MainScreen> controller = start();
		MainScreen screen = controller.get();
		// Job 1: the listed assets are copied (the blank endsWith("") filters send every one to help/) and
		// the first-run defaults are written.
		assertTrue(new File(AppSettings.dataDirectory + "help/Velocity.ini").isFile());
		assertTrue(new File(AppSettings.dataDirectory + "help/help.html").isFile());
		assertEquals("6", prefs.getString("noema.keyboardtheme", null));
		assertTrue(prefs.getBoolean("noema.spellcheck2", false));
		// Job 2: the EULA comes first; the acceptance cannot be stored here (no "Crypto" random provider).
		assertEquals(string(R.string.DIALOG_EULA_LICENSE_ID_title), dialog().get(0));
		click(R.id.alertdialog_acceptbutton);
		assertTrue(dialog().isEmpty());
		assertNull(prefs.getString("noema.accepted2", null));
		// Job 3: Set Language; the list comes from the stand-in.
		focus(controller);
		assertEquals("Set Language", title(screen));
		screen.findViewById(R.id.Button01).performClick();
		// Element 0 is the progress dialog's title, so its message is at index 1.
		assertEquals(string(R.string.retrieving_list), dialog().get(1));
		// The list is fetched on a background thread, so the alert appears only after the response
		// arrives.
		await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
		assertArrayEquals(new CharSequence[] { "English", "Hindi", "Korean" }, shadowOf(list).getItems());
		// The pick starts the download with its progress dialog. The blank AppSettings.suffix (the font
		// suffix) makes every URL a font URL, so FileDownloadTask reads a second argument it was not given.
		AtomicReference<Throwable> failure = new AtomicReference<>();
		Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
		// Catches the exception of the download thread instead of letting it end the run; the
		// finally block puts back the previous handler so later tests are not affected.
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> failure.set(e));
		try {
			shadowOf(list).clickOnItem(0);
			assertEquals("english", MainScreen.getPendingLanguage(screen));
			assertEquals(Arrays.asList("Adding ", string(R.string.Dialog_message_downloading), "Cancel"), dialog());
			await(() -> failure.get() != null);
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(previous);
		}
		// The wrapped cause and the method at the top of its stack pin down where the download
		// stopped.
		assertTrue(failure.get().getCause() instanceof ArrayIndexOutOfBoundsException);
		assertEquals("downloadFile", failure.get().getCause().getStackTrace()[0].getMethodName());
		// No language folder is left behind by the stopped download.
		assertFalse(new File(AppSettings.dataDirectory + "english").exists());
	}

	@Test
	public void licenceIsAskedAgainOnEachStartAndDeclineCloses() throws Exception {
		start();
		click(R.id.alertdialog_acceptbutton);
		// Because the acceptance was not stored, the licence dialog appears again on the new
		// instance.
		MainScreen second = start().get();
		assertEquals(string(R.string.DIALOG_EULA_LICENSE_ID_title), dialog().get(0));
		click(R.id.alertdialog_cancelbutton);
		assertTrue(second.isFinishing());
		assertNull(prefs.getString("noema.accepted2", null));
	}

	@Test
	public void languageListShowsTheNetworkDialogOfflineOrWhenTheServerIsUnreachable() throws Exception {
		ActivityController<MainScreen> controller = start();
		click(R.id.alertdialog_acceptbutton);
		focus(controller);
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Kept so the second half of the test can go back online before stopping the server.
		android.net.NetworkInfo online = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(null);
		controller.get().findViewById(R.id.Button01).performClick();
		assertEquals(string(R.string.DIALOG_NETWORK_ERR_ID_title), dialog().get(0));
		click(R.id.alertdialog_acceptbutton);
		shadowOf(cm).setActiveNetworkInfo(online);
		server.stop();
		// This image starts the same list request as Button01; with the server stopped the request
		// fails on a background thread, hence the await.
		controller.get().findViewById(R.id.ImageView02).performClick();
		await(() -> dialog().contains(string(R.string.DIALOG_NETWORK_ERR_ID_title)));
		// No language list was shown at all.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void enableThenPickThenWhatsNewOnceThenSettings() throws Exception {
		LanguageFixture.installEnglish(context);
		ActivityController<MainScreen> controller = start();
		MainScreen screen = controller.get();
		click(R.id.alertdialog_acceptbutton);
		focus(controller);
		assertEquals("Enable Velocity", title(screen));
		screen.findViewById(R.id.Button01).performClick();
		click(R.id.alertdialog_acceptbutton);
		// Accepting the enable dialog opens the system input method settings.
		assertEquals(Settings.ACTION_INPUT_METHOD_SETTINGS, shadowOf(screen).getNextStartedActivity().getAction());
		// The user switches Velocity on in the system settings and comes back.
		InputMethodInfo velocity = new InputMethodInfo(context.getPackageName(), VelocityIMETrial.class.getName(), "Velocity", null);
		shadowOf((InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE))
				.setEnabledInputMethodInfoList(Arrays.asList(velocity));
		focus(controller);
		assertEquals("Set Velocity as default input method", title(screen));
		screen.findViewById(R.id.Button01).performClick();
		// The picker is posted to the main looper; subtracting the current uptime from the next
		// task's time gives the 250 ms delay.
		assertEquals(Duration.ofMillis(250), shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime()
				.minus(Duration.ofMillis(android.os.SystemClock.uptimeMillis())));
		// Running the looper forward 250 ms runs the posted picker call.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
		// The user picks Velocity in the input-method picker.
		Settings.Secure.putString(context.getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD, velocity.getId());
		focus(controller);
		assertEquals("Velocity: What's New", title(screen));
		screen.findViewById(R.id.Button01).performClick();
		// The stored version code is what stops What's New from showing again on the next start
		// with the same version.
		assertEquals(Integer.parseInt(AppSettings.getVersionCode(context)), prefs.getInt("noema.whatsnewdialogshown", 0));
		assertEquals(VelocityIMESettings.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		assertTrue(screen.isFinishing());
		// Next start, same version: no What's New, straight to the settings.
		ActivityController<MainScreen> again = start();
		click(R.id.alertdialog_acceptbutton);
		focus(again);
		assertEquals(VelocityIMESettings.class.getName(), shadowOf(again.get()).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void oldLayoutLanguageRunsUpdateActivityWhichFetchesAndReportsBack() throws Exception {
		oldLayoutEnglish();
		MainScreen screen = start().get();
		IntentForResult started = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(UpdateActivity.class.getName(), started.intent.getComponent().getClassName());
		// UpdateActivity is started with request code 1; NGramUpdateActivity below uses 2.
		assertEquals(1, started.requestCode);
		ActivityController<UpdateActivity> update = Robolectric.buildActivity(UpdateActivity.class, started.intent).setup();
		// The progress dialog is dismissed when the background task ends, so an empty dialog list
		// marks completion.
		await(() -> dialog().isEmpty());
		// The archive is fetched from the stand-in, then stops at the hidden archive key: nothing updated.
		focus(update);
		assertEquals(string(R.string.DIALOG_VELOCITY_NOT_UPDATED_ID_title), dialog().get(0));
		click(R.id.alertdialog_cancelbutton);
		assertTrue(update.get().isFinishing());
		assertEquals(android.app.Activity.RESULT_CANCELED, shadowOf(update.get()).getResultCode());
		Intent result = shadowOf(update.get()).getResultIntent();
		// The result intent carries 321 under the activity's key even when the result is
		// cancelled.
		assertEquals(321, result.getIntExtra("update_activity", 0));
		// The old-layout English file in the data root is left in place.
		assertTrue(new File(AppSettings.dataDirectory + "english.ini").exists());
		// The task left an (empty) english/ folder, which MainScreen counts as updated: on to the EULA.
		shadowOf(screen).receiveResult(started.intent, android.app.Activity.RESULT_CANCELED, result);
		assertEquals(string(R.string.DIALOG_EULA_LICENSE_ID_title), dialog().get(0));
	}

	@Test
	public void updateWithTheServerDownCleansUpAndMainScreenOffersToTryAgain() throws Exception {
		oldLayoutEnglish();
		MainScreen screen = start().get();
		IntentForResult started = shadowOf(screen).getNextStartedActivityForResult();
		// Stopping the server before the activity is built makes its first request fail.
		server.stop();
		ActivityController<UpdateActivity> update = Robolectric.buildActivity(UpdateActivity.class, started.intent).setup();
		await(() -> dialog().isEmpty());
		// The failed update removes the english/ folder it started.
		assertFalse(new File(AppSettings.dataDirectory + "english").exists());
		focus(update);
		click(R.id.alertdialog_cancelbutton);
		shadowOf(screen).receiveResult(started.intent, shadowOf(update.get()).getResultCode(), shadowOf(update.get()).getResultIntent());
		assertEquals(string(R.string.DIALOG_UPDATE_CANCELLED_ID_title), dialog().get(0));
		click(R.id.alertdialog_acceptbutton);
		assertTrue(screen.isFinishing());
		// Accepting the dialog finishes this screen and starts a new MainScreen, a fresh attempt.
		assertEquals(MainScreen.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void languageWithoutItsNGramUpdateRunsNGramUpdateActivity() throws Exception {
		// A language in the current layout but without the n-gram update flag leads MainScreen to
		// NGramUpdateActivity.
		LanguageFixture.installEnglish(context);
		MainScreen screen = start().get();
		IntentForResult started = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(NGramUpdateActivity.class.getName(), started.intent.getComponent().getClassName());
		assertEquals(2, started.requestCode);
		ActivityController<NGramUpdateActivity> update = Robolectric.buildActivity(NGramUpdateActivity.class, started.intent).setup();
		await(() -> dialog().isEmpty());
		focus(update);
		assertEquals(string(R.string.DIALOG_VELOCITY_NOT_UPDATED_ID_title), dialog().get(0));
		click(R.id.alertdialog_cancelbutton);
		assertEquals(android.app.Activity.RESULT_CANCELED, shadowOf(update.get()).getResultCode());
		assertEquals(321, shadowOf(update.get()).getResultIntent().getIntExtra("ngram_update_activity", 0));
		// The English files are kept; MainScreen reads its own trigram flag (set at first run) and goes on.
		assertTrue(new File(AppSettings.dataDirectory + "english/en.vic").exists());
		shadowOf(screen).receiveResult(started.intent, shadowOf(update.get()).getResultCode(), shadowOf(update.get()).getResultIntent());
		assertEquals(string(R.string.DIALOG_EULA_LICENSE_ID_title), dialog().get(0));
	}

	@Test
	public void oldLayoutOfflineStartsNoUpdate() throws Exception {
		oldLayoutEnglish();
		// With no active network, MainScreen starts no update activity and shows the update
		// network dialog instead.
		shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		MainScreen screen = start().get();
		assertNull(shadowOf(screen).getNextStartedActivityForResult());
		// The update's network dialog stays up, not covered by the EULA, and cancelling it closes the screen.
		assertEquals(string(R.string.DIALOG_NETWORK_ERR_IN_UPDATE_ID_title), dialog().get(0));
		ShadowDialog.getLatestDialog().cancel();
		// Idling runs the cancel callbacks that the dialog posted to the main looper.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(screen.isFinishing());
	}

	@Test
	public void noDefaultInputMethodStoredStillShowsTheScreen() {
		// A null default input method must not stop the screen from reaching its first step.
		Settings.Secure.putString(context.getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD, null);
		ActivityController<MainScreen> controller = start();
		focus(controller);
		assertEquals("Set Language", title(controller.get()));
	}

	@Test
	public void updatesWithoutTheDataDirectoryFinishCancelled() {
		// The directory that clean() recreated is removed again, so both activities find no data
		// at create.
		LanguageFixture.deleteTree(new File(AppSettings.dataDirectory));
		for (Class<? extends android.app.Activity> type : Arrays.asList(NGramUpdateActivity.class, UpdateActivity.class)) {
			android.app.Activity update = Robolectric.buildActivity(type).create().get();
			assertTrue(update.isFinishing());
			assertEquals(android.app.Activity.RESULT_CANCELED, shadowOf(update).getResultCode());
		}
	}

	@Test
	public void nothingToUpdateSetsTheTrigramFlagAndReturnsAtOnce() {
		AppHost.install();
		// After install() alone there is nothing to update, so the activity finishes during create
		// with RESULT_OK.
		NGramUpdateActivity update = Robolectric.buildActivity(NGramUpdateActivity.class).create().get();
		assertTrue(update.isFinishing());
		assertEquals(android.app.Activity.RESULT_OK, shadowOf(update).getResultCode());
		assertEquals(321, shadowOf(update).getResultIntent().getIntExtra("ngram_update_activity", 0));
		assertTrue(prefs.getBoolean("noema.trigramupdated2.1.3", false));
	}

	@Test
	public void downloadedArchiveStopsAtTheHiddenKey() throws Exception {
		String archive = AppSettings.dataDirectory + "english/velocity_english.vcd";
		LanguageFixture.write(new File(archive), "encrypted bytes");
		// The returned string reports the failure; no extracted file is written next to the
		// archive.
		assertEquals("English file Not added. onFileClick Error", AppSettings.extractLanguageFile("velocity_english.vcd", archive));
		assertFalse(new File(AppSettings.dataDirectory + "english/english.vcd").exists());
	}

	@Test
	public void languageListSkipsABlankLineBetweenEntries() throws Exception {
		// Overwrites the served list with an empty line between two entries; the picker must show
		// exactly two items.
		LanguageFixture.write(new File(folder, "languages_layouts/languagenames_versioned0.lst"), "English:1\n\nHindi:1\n");
		ActivityController<MainScreen> controller = start();
		click(R.id.alertdialog_acceptbutton);
		focus(controller);
		controller.get().findViewById(R.id.Button01).performClick();
		await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertArrayEquals(new CharSequence[] { "English", "Hindi" }, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems());
	}

	@Test
	public void failedNGramUpdatePutsTheUserDictionaryBack() throws Exception {
		LanguageFixture.installEnglish(context);
		// A learned-word file present before the n-gram update must still exist after the task has
		// ended.
		File learned = new File(AppSettings.dataDirectory + "english/english-en-frequser.fac");
		LanguageFixture.write(learned, "learned");
		Robolectric.buildActivity(NGramUpdateActivity.class).setup();
		await(() -> dialog().isEmpty());
		assertTrue(learned.exists());
	}

	@Test
	public void cancelledUpdateStopsBeforeTheNextLanguage() throws Exception {
		oldLayoutEnglish();
		LanguageFixture.write(new File(AppSettings.dataDirectory + "hindi.ini"), "Name=hindi\nLanguage=hi\n");
		prefs.edit().putString("noema.activecontext", "english").commit();
		// An earlier update that found nothing left the languages' folders.
		new File(AppSettings.dataDirectory + "hindi").mkdirs();
		try (RandomAccessFile big = new RandomAccessFile(new File(folder, "languages_layouts/velocity_english"), "rw")) {
			// 64 << 20 is 67,108,864 bytes (64 MiB), large enough that the download is still
			// running when the cancel is pressed.
			big.setLength(64 << 20);
		}
		Robolectric.buildActivity(UpdateActivity.class).setup();
		// The user cancels once the large English archive is coming in; then the task ends (tasks run in turn).
		File part = new File(AppSettings.dataDirectory + "english/velocity_english.vcd");
		// Polls about 5 s at most, in 1 ms steps, until the partial archive has received bytes.
		for (int i = 0; i < 5000 && part.length() == 0; i++) {
			Thread.sleep(1);
		}
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		AtomicReference<Boolean> done = new AtomicReference<>(false);
		// AsyncTask's serial executor runs one task at a time, so this marker runs only after the
		// update task has finished.
		AsyncTask.SERIAL_EXECUTOR.execute(() -> done.set(true));
		await(done::get);
		assertFalse(new File(AppSettings.dataDirectory + "english").exists());
		// The hindi folder being untouched shows the task did not go on to the next language after
		// the cancel.
		assertTrue(new File(AppSettings.dataDirectory + "hindi").exists());
	}

	@Test
	public void standInRefusesTheValidityCheck() {
		String date = AppSettings.getActivationDate("0000-0000", AppSettings.getVersionCode(context), "");
		// The returned activation date is today's date as yyyy-MM-dd, so daysUntil reports 0 days
		// remaining.
		assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(new Date()), date);
		assertEquals(0, AppSettings.daysUntil(date));
	}
}
