package com.evsalix.velocity.trial;

import static com.evsalix.velocity.trial.AppHost.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import server.ServerStandIn;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipFile;

import unnamed.AppSettings;
import unnamed.SettingsItemView;
import unnamed.SettingsOption;

/** Issue 9: the community upload, the usage statistics and the trial checks, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CommunityTest {
	private static final long WEEK = 7L * 24 * 60 * 60 * 1000;
	private Application app;
	private SharedPreferences prefs;
	private File server;
	private ServerStandIn standIn;
	private File staging;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		LanguageFixture.installEnglish(app);
		prefs = app.getSharedPreferences("noema2", Context.MODE_PRIVATE);
		server = Files.createTempDirectory("standin").toFile();
		standIn = AppHost.startServer(server);
		// A phone with a mounted, roomy SD card, where the upload is staged.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 50000, 50000);
		staging = new File(Environment.getExternalStorageDirectory() + AppSettings.tdDir);
	}

	/** Frees the stand-in's port for the next test class. */
	@After
	public void tearDown() {
		standIn.stop();
	}

	private ShadowAlarmManager alarms() {
		return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
	}

	private void setOnline(boolean online) {
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(online
				? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
						true, NetworkInfo.State.CONNECTED)
				: null);
	}

	/** The started services' class names, in order; the list is emptied. */
	private List<String> startedServices() {
		List<String> names = new ArrayList<>();
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			names.add(intent.getComponent().getShortClassName());
		}
		return names;
	}

	private static List<String> texts(Dialog dialog) {
		return AppHost.texts(dialog.getWindow().getDecorView());
	}

	private static <T extends View> T find(View view, Class<T> type, SettingsOption option) {
		if (type.isInstance(view) && SettingsItemView.getItem((SettingsItemView) view) == option) {
			return type.cast(view);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				T found = find(((ViewGroup) view).getChildAt(i), type, option);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** The settings screen on its first launch, with the upload licence dialog it shows. */
	private Dialog openSettingsAtUploadLicence() {
		Robolectric.buildActivity(VelocityIMESettings.class).setup();
		Dialog licence = ShadowDialog.getShownDialogs().get(0);
		assertEquals("Data upload", texts(licence).get(0));
		return licence;
	}

	/** The settings screen, opened again, with the dialog its "Data upload" option shows when tapped. */
	private Dialog openUploadOption() {
		VelocityIMESettings settings = Robolectric.buildActivity(VelocityIMESettings.class).setup().get();
		find(settings.getWindow().getDecorView(), SettingsItemView.class, SettingsOption.Data_Upload_checkbox)
				.findViewById(R.id.lyt_itemtext).performClick();
		Dialog licence = ShadowDialog.getLatestDialog();
		assertEquals("Data upload", texts(licence).get(0));
		return licence;
	}

	/** The keyboard service started on a plain text field, as Android binds it. */
	private VelocityIMETrial startKeyboard() {
		VelocityIMETrial ime = Robolectric.buildService(VelocityIMETrial.class).create().get();
		ime.setInputView(ime.onCreateInputView());
		ime.setCandidatesView(ime.onCreateCandidatesView());
		AppHost.startInput(ime, new EditText(Robolectric.buildActivity(Activity.class).setup().get()),
				InputType.TYPE_CLASS_TEXT);
		return ime;
	}

	/** What the engine has learned from typing: "hello" (word 15 of the list) chosen 3 times. */
	private static void learnHello() throws Exception {
		ByteBuffer counts = ByteBuffer.allocate(4 * LanguageFixture.ENGLISH.length);
		counts.putInt(4 * 15, 3);
		Files.write(new File(AppSettings.dataDirectory + "english/english-en-frequser.fac").toPath(), counts.array());
	}

	/** Runs TransferDataService as startService does and waits for its upload task to end. */
	private static void runTransferService() throws Exception {
		Robolectric.buildService(TransferDataService.class).create().startCommand(0, 1);
		await(() -> TransferDataService.uploadTask == null);
	}

	// Job 1: accepting the upload licence in the settings screen sets the weekly alarm and starts the upload.
	@Test
	public void acceptingTheUploadLicenceSchedulesTheWeeklyAlarmAndStartsTheUpload() {
		long now = System.currentTimeMillis();
		openSettingsAtUploadLicence().findViewById(R.id.alertdialog_acceptbutton).performClick();

		assertTrue(prefs.getBoolean("noema.uploadlicenseaccepted", false));
		assertEquals(List.of(".TransferDataService"), startedServices());
		ShadowAlarmManager.ScheduledAlarm alarm = alarms().getNextScheduledAlarm();
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
		assertEquals(WEEK, alarm.getIntervalMs());
		assertTrue(Math.abs(alarm.getTriggerAtMs() - (now + WEEK)) < 60000);
		assertEquals(TransferInvokeService.class.getName(),
				shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
		assertTrue(shadowOf(alarm.operation).isBroadcastIntent());
	}

	// Job 1, offline: the upload waits for the network, and the connectivity broadcast starts it.
	@Test
	public void offlineTheUploadStartsWhenTheNetworkComesBack() {
		prefs.edit().putBoolean("noema.uploadlicenseshown", true).commit();
		setOnline(false);
		openUploadOption().findViewById(R.id.alertdialog_acceptbutton).performClick();
		assertEquals(List.of(), startedServices());
		assertNull(alarms().getNextScheduledAlarm());

		setOnline(true);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(List.of(".TransferDataService"), startedServices());
		assertEquals(WEEK, alarms().getNextScheduledAlarm().getIntervalMs());
	}

	// Job 1: the keyboard sets the weekly alarm once the licence is accepted; the alarm's broadcast reaches the
	// receiver declared in the manifest, which starts the upload.
	@Test
	public void theWeeklyAlarmFromTheKeyboardStartsTheUpload() throws Exception {
		prefs.edit().putBoolean("noema.uploadlicenseaccepted", true).commit();
		startKeyboard();
		assertTrue(prefs.getBoolean("noema.broadcaststarted", false));
		startedServices();

		alarms().getNextScheduledAlarm().operation.send();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(List.of(".TransferDataService"), startedServices());
	}

	// Job 2: the learned data is written and packed, then the archive's encryption stops the upload: the
	// hidden cryptoKey ({}) makes AppSettings.encryptFile's key setup throw, so nothing reaches upload.php.
	@Test
	public void theUploadPacksTheLearnedDataAndStopsAtTheArchiveKey() throws Exception {
		learnHello();
		runTransferService();

		try (ZipFile zip = new ZipFile(new File(staging, "lang/english.zip"))) {
			assertEquals("hello\t3\n", new String(zip.getInputStream(zip.getEntry("english-freq.dif")).readAllBytes(),
					StandardCharsets.UTF_8));
		}
		assertTrue(new File(staging, "lang/alllang.zip").isFile());
		assertEquals(0, new File(staging, "lang").list((dir, name) -> name.startsWith("velocitytd_alllang_")).length);
		assertFalse(new File(server, "uploads").exists());
		assertEquals("Upload : english Not transfered. error: java.lang.IllegalArgumentException: Empty key",
				ShadowToast.getTextOfLatestToast());
		assertEquals(1, prefs.getInt("noema.datatransfer.attempts", 0));
		assertFalse(prefs.getBoolean("noema.datatransfer.complete", true));
		assertNull(prefs.getString("noema.datatransfer", null));
	}

	// The upload's failures: with nothing learned, and offline, each counts an attempt; only the second says why.
	@Test
	public void aFailedUploadCountsAnAttempt() throws Exception {
		runTransferService();
		assertEquals(1, prefs.getInt("noema.datatransfer.attempts", 0));
		assertNull(ShadowToast.getTextOfLatestToast());

		setOnline(false);
		runTransferService();
		assertEquals(2, prefs.getInt("noema.datatransfer.attempts", 0));
		assertEquals("Upload : Internet connection error", ShadowToast.getTextOfLatestToast());
	}

	// uploadFile, the step after the encryption: it posts the archive to upload.php and returns the token text;
	// a server error comes back as text with "error", which keeps the archive for the next run.
	@Test
	public void uploadFilePostsTheArchiveAndReturnsTheServersAnswer() throws Exception {
		File archive = new File(staging, "velocitytd_alllang_1.zip");
		byte[] data = new byte[3000];
		for (int i = 0; i < data.length; i++) {
			data[i] = (byte) (i * 7);
		}
		LanguageFixture.write(archive, "");
		Files.write(archive.toPath(), data);

		String answer = TransferDataService.uploadFile(archive.getPath(), AppSettings.uploadUrl);
		assertTrue(answer, answer.matches("Received 3000 bytes\\. Token: [0-9a-f]{32}\\."));
		assertTrue(Arrays.equals(data,
				Files.readAllBytes(new File(server, "uploads/velocitytd_alllang_1.zip").toPath())));

		String refused = TransferDataService.uploadFile(archive.getPath(), AppSettings.baseUrl + "nothing.php");
		assertTrue(refused, refused.startsWith("error : server answered 404"));
	}

	// Job 3: the counters the keyboard kept while typing are posted to kpStatistics.php when the keyboard starts.
	@Test
	public void theUsageCountersArePostedToTheStatisticsServer() throws Exception {
		prefs.edit().putInt("noema.totalchars", 60).putInt("noema.keyspressed", 40).putInt("noema.totalwords", 12)
				.putInt("noema.nextwords", 3).putInt("noema.wordcompletion", 5).putInt("noema.totalwordcompletion", 8)
				.putInt("noema.commitCount", 8).commit();
		startKeyboard();
		File log = new File(server, "kpStatistics.log");
		await(log::isFile);
		String line = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
		assertTrue(line, line.endsWith("totalChars=60, keyspressed=40, totalWords=12, nextWords=3, wordCompletion=5,"
				+ " totalWordCompletions=8, commitCount=8}\n"));
	}

	// Job 4, keyboard: the trial check asks the validity server, which refuses: word mode and gestures go off
	// and the settings screen opens, once.
	@Test
	public void theRefusedTrialCheckTurnsWordModeOffAndOpensTheSettings() throws Exception {
		prefs.edit().putBoolean("noema.gesture", true).commit();
		VelocityIMETrial ime = startKeyboard();
		await(() -> prefs.getBoolean("noema.expired_dialog", false));

		assertFalse(prefs.getBoolean("noema.gesture", true));
		java.lang.reflect.Field wordMode = VelocityIMETrial.class.getDeclaredField("inWordMode");
		wordMode.setAccessible(true);
		assertFalse((Boolean) wordMode.get(ime));
		List<String> started = new ArrayList<>();
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
			started.add(intent.getComponent().getShortClassName());
		}
		assertEquals(1, started.stream().filter(".VelocityIMESettings"::equals).count());
	}

	// Job 4, settings screen: with a stored evaluation that has run out, the expiry check asks the server,
	// which refuses, and the expired dialog shows; offline the screen shows it at once. (A real stored date
	// cannot be written here: ImeSwitchHelper's key derivation, kept as written, needs a provider the JDK
	// lacks; any stored value reads as 0 days left.)
	@Test
	public void theSettingsScreenShowsTheTrialExpiredDialog() throws Exception {
		prefs.edit().putBoolean("noema.uploadlicenseshown", true).putString("noema.evaluation", "00").commit();
		Robolectric.buildActivity(VelocityIMESettings.class).setup();
		await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
				&& texts(ShadowDialog.getLatestDialog()).contains("Trial expired"));

		ShadowDialog.reset();
		setOnline(false);
		Robolectric.buildActivity(VelocityIMESettings.class).setup();
		assertEquals("Trial expired", texts(ShadowDialog.getLatestDialog()).get(0));
	}

	// The rule the trial checks rest on: the validity server's date of today, with or without an upload's
	// token, leaves 0 days; so does an error; a later date would leave days.
	@Test
	public void todayOrAnErrorFromTheValidityServerLeavesNoDays() {
		assertEquals(0, AppSettings.daysUntil(AppSettings.getActivationDate("356938035643809", "0", "")));
		assertEquals(0, AppSettings.daysUntil(AppSettings.getActivationDate("356938035643809", "0", "4f1c")));
		assertEquals(0, AppSettings.daysUntil("Expdt_error: java.net.ConnectException"));
		Calendar later = Calendar.getInstance();
		later.add(Calendar.DATE, 3);
		assertEquals(3, AppSettings.daysUntil(new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(later.getTime())));
	}

	// Job 5: refusing the upload in the settings option cancels the weekly alarm and clears the transfer counters.
	@Test
	public void refusingTheUploadCancelsTheAlarmAndTheCounters() {
		openSettingsAtUploadLicence().findViewById(R.id.alertdialog_acceptbutton).performClick();
		prefs.edit().putString("noema.datatransfer", "2026-01-05").putInt("noema.datatransfer.attempts", 2).commit();
		assertEquals(1, alarms().getScheduledAlarms().size());

		openUploadOption().findViewById(R.id.alertdialog_cancelbutton).performClick();

		assertEquals(0, alarms().getScheduledAlarms().size());
		assertFalse(prefs.getBoolean("noema.uploadlicenseaccepted", true));
		assertFalse(prefs.getBoolean("noema.broadcaststarted", true));
		assertNull(prefs.getString("noema.datatransfer", null));
		assertEquals(0, prefs.getInt("noema.datatransfer.attempts", -1));
	}
}
