/*
 * Robolectric tests that build the trial keyboard service, drive its prediction engine through
 * EngineHandler's request methods, and read results back from the service's private fields. Most
 * tests begin with reload(), which writes the preference the service watches to load the engine.
 * settle() then runs the engine thread's looper and the main looper so queued requests and the
 * delayed candidate update finish. Taps are MultiKeyEvents that carry the hit key and its
 * neighbours, and suggest() copies the service's candidate list. Some tests call VelocityJNI
 * directly and check the shortcut and transfer files written under AppSettings.dataDirectory.
 */
package com.evsalix.velocity.trial;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.HandlerThread;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import unnamed.AppSettings;
import unnamed.DictionaryResetTask;
import unnamed.EngineHandler;
import unnamed.MultiKeyEvent;

/** Issue 3: the prediction engine (velocity-jni) as the keyboard service drives it through EngineHandler. */
@RunWith(RobolectricTestRunner.class)
public class EngineTest {
	private Application app;
	/**
	 * The controller is kept so tearDown destroys the same service instance that setUp created.
	 */
	private ServiceController<VelocityIMETrial> service;
	private VelocityIMETrial ime;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		AppHost.install();
		LanguageFixture.installEnglish(app);
		// The service is only created here; tests load the engine through reload() or restart().
		service = Robolectric.buildService(VelocityIMETrial.class).create();
		ime = service.get();
	}

	@After
	public void tearDown() {
		service.destroy();
	}

	/** The engine is ended (the service's end request) and loaded again from its files. */
	private void restart() throws Exception {
		// Ending is queued on the engine thread, so settle must run before isLoaded reports false;
		// the reload then reads only what was saved to the language files.
		engine().requestEndVelocity();
		settle();
		assertFalse(engine().isLoaded());
		reload();
	}

	private EngineHandler engine() {
		return VelocityIMETrial.getSuggestionEngine(ime);
	}

	/** Runs the engine thread's queue, then the service's delayed candidate update. */
	private void settle() throws Exception {
		// engineThread is private and may be null before the engine starts, hence the reflection
		// and the null check.
		Field f = EngineHandler.class.getDeclaredField("engineThread");
		f.setAccessible(true);
		HandlerThread thread = (HandlerThread) f.get(engine());
		// Two rounds, so work that one looper posts to the other while it is being idled also
		// runs.
		for (int i = 0; i < 2; i++) {
			if (thread != null) {
				shadowOf(thread.getLooper()).idle();
			}
			// Advancing the main clock by 100 ms lets the service's delayed candidate update fire.
			ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
		}
	}

	/** The app's own reload trigger (a language switch or dictionary reset writes it). */
	private void reload() throws Exception {
		// commit writes synchronously, so the trigger is in place before settle idles the loopers.
		VelocityIMETrial.getPrefs(ime).edit().putBoolean("noema.reloadvelocity", true).commit();
		settle();
	}

	/** A tap as the keyboard view reports it: the key hit first, then its neighbours, -1 padded. */
	private void tap(String keys) {
		// For "tyrgf" the codes are 116, 121, 114, 103, 102, then -1 up to MAX_NEARBY_KEYS; the
		// full padded length is passed as the count.
		int[] codes = new int[BaseKeyboardView.MAX_NEARBY_KEYS];
		Arrays.fill(codes, -1);
		for (int i = 0; i < keys.length(); i++) {
			codes[i] = keys.charAt(i);
		}
		engine().requestAdjacentKeyPress(new MultiKeyEvent(codes, codes.length, 1, 1, true));
	}

	/** The autocorrection index the service received with the list (TrialMessageHandler.applyState). */
	private int selectedCandidate() throws Exception {
		// Read by reflection and widened through Number, whatever boxed integer type the field
		// holds.
		Field f = VelocityIMETrial.class.getDeclaredField("selectedCandidate");
		f.setAccessible(true);
		return ((Number) f.get(ime)).intValue();
	}

	@SuppressWarnings("unchecked")
	private List<String> suggest() throws Exception {
		engine().requestSuggestions(false);
		settle();
		// A new list, so later engine updates to the service's list cannot change what the test
		// checks.
		return new ArrayList<String>(VelocityIMETrial.getSuggestions(ime));
	}

	@Test
	public void typedKeysOfferWordsStartingWithThem() throws Exception {
		reload();
		// t with its neighbours, then h with its neighbours; "the" and "this" must lead the list.
		tap("tyrgf");
		tap("hgjyubn");
		List<String> words = suggest();
		assertEquals(Arrays.asList("the", "this"), words.subList(0, 2));
		for (String word : words) {
			assertTrue(words.toString(), word.startsWith("th"));
		}
	}

	@Test
	public void slipToNeighbourOffersIntendedWordAsAutocorrection() throws Exception {
		reload();
		tap("tyrgf");
		tap("gfhtyvb"); // g hit, h meant
		tap("ewrsd");
		List<String> words = suggest();
		assertTrue(words.toString(), words.contains("the"));
		// The index the service stores must point at "the" in the list it received.
		assertEquals(words.indexOf("the"), selectedCandidate());
	}

	@Test
	public void learnedWordIsOfferedAfterRestart() throws Exception {
		reload();
		engine().requestWordUpdate("zorblax", true); // picked from the list: a new word
		// The new word survives only if the engine saved it before ending.
		restart();
		tap("zxas");
		tap("oipkl");
		tap("retdf");
		assertEquals(Arrays.asList("zorblax"), suggest());
	}

	@Test
	public void learnedPairIsPredictedAfterItsFirstWord() throws Exception {
		reload();
		engine().requestHistory("hello ");
		// Before the pair is learned, the history "hello " predicts nothing.
		assertEquals(Arrays.asList(), suggest());
		engine().requestHistory(""); // a new field
		engine().requestWordUpdate("hello", false);
		engine().requestWordUpdate("world", false);
		// The prediction follows the last word of the history, so the earlier "well, " does not
		// block it.
		engine().requestHistory("well, hello ");
		assertEquals(Arrays.asList("world"), suggest());
	}

	@Test
	public void shortcutsAreAddedListedLookedUpAndDeleted() throws Exception {
		String folder = AppSettings.dataDirectory + "english/";
		assertTrue(VelocityJNI.loadAtrValues(folder, "english"));
		VelocityJNI.writeToAtrFile("omw", "on my way");
		VelocityJNI.writeToAtrFile("brb", "be right back");
		assertEquals(Arrays.asList("omw", "brb"), Arrays.asList(VelocityJNI.getAllAtrkeys()));
		assertEquals(Arrays.asList("on my way", "be right back"), Arrays.asList(VelocityJNI.getAllAtrValues()));
		// Shortcuts are stored as key, tab, value lines in the order they were written.
		assertEquals("omw\ton my way\nbrb\tbe right back\n", read(new File(folder, "shortcuts.atr")));
		reload(); // the engine reads the language's shortcuts when it starts
		assertEquals("on my way", VelocityJNI.getAtrValueFor("omw"));
		// An unknown key yields an empty string, not null.
		assertEquals("", VelocityJNI.getAtrValueFor("xyz"));
		VelocityJNI.deleteOneAtrValue("omw", "on my way");
		assertEquals(Arrays.asList("brb"), Arrays.asList(VelocityJNI.getAllAtrkeys()));
		assertEquals("", VelocityJNI.getAtrValueFor("omw"));
		VelocityJNI.deleteAllAtr();
		assertEquals(0, VelocityJNI.getAllAtrkeys().length);
		assertEquals("", read(new File(folder, "shortcuts.atr")));
	}

	@Test
	public void unknownContextKeepsTheLanguage() throws Exception {
		reload();
		VelocityIMETrial.getPrefs(ime).edit().putString("noema.activecontext", "klingon").commit();
		reload(); // loaded: the service sends the context; a refused one would be sent again forever
		tap("tyrgf");
		tap("hgjyubn");
		assertEquals("the", suggest().get(0));
	}

	@Test
	public void failedStartIsSafeUntilALanguageIsChosen() throws Exception {
		// Velocity.ini as shipped, before a language is chosen
		Files.copy(new File("src/main/assets/Velocity.ini").toPath(), new File(AppSettings.iniPath).toPath(),
				StandardCopyOption.REPLACE_EXISTING);
		// With the shipped ini the engine reports loaded but offers no words.
		reload();
		assertTrue(engine().isLoaded());
		tap("tyrgf");
		assertEquals(Arrays.asList(), suggest());
		// The pending tap is cancelled so it does not carry into the typing after the reload.
		engine().requestCancel();
		reload(); // a language switch: the service sends noema.activecontext
		tap("tyrgf");
		tap("hgjyubn");
		assertEquals("the", suggest().get(0));
	}

	@Test
	public void typedUnknownWordIsNotLearned() throws Exception {
		reload();
		engine().requestWordUpdate("quuxly", false); // typed and ended with a space
		restart();
		// A typed, unpicked unknown word creates no custom word file.
		assertFalse(new File(AppSettings.dataDirectory + "english/english-custom.vic").exists());
		tap("qwa");
		tap("uyhj");
		tap("uyhj");
		assertFalse(suggest().contains("quuxly"));
	}

	@Test
	public void learnedCountsKeepTheTrainedLengthAndAResetClearsThem() throws Exception {
		File trained = new File(AppSettings.dataDirectory + "english/english-en-freqtrained.fac");
		File user = new File(AppSettings.dataDirectory + "english/english-en-frequser.fac");
		DataOutputStream out = new DataOutputStream(new FileOutputStream(trained));
		// 40 four-byte counts make a 160-byte trained file; the user counts file must take the
		// same length.
		for (int i = 0; i < 40; i++) {
			out.writeInt(1000 - i);
		}
		out.close();
		reload();
		engine().requestWordUpdate("dog", false);
		settle();
		assertEquals(160, user.length());
		// Counts sit at 4 bytes per dictionary index, big-endian as both DataOutputStream and
		// ByteBuffer use.
		assertEquals(1, ByteBuffer.wrap(Files.readAllBytes(user.toPath())).getInt(4 * Arrays.asList(LanguageFixture.ENGLISH).indexOf("dog")));
		// get waits up to 5 seconds for the reset task to finish.
		new DictionaryResetTask(0, ime, VelocityIMETrial.getPrefs(ime)).execute().get(5, TimeUnit.SECONDS);
		settle(); // the reset asks for a reload
		// The reset zeroes the counts but keeps the 160-byte length.
		assertArrayEquals(new byte[160], Files.readAllBytes(user.toPath()));
	}

	@Test
	public void transferWritesLearnedCountsOfDictionaryWordsOnly() throws Exception {
		reload();
		File out = new File(AppSettings.dataDirectory + "transfer/");
		String code = VelocityIMETrial.getAppSettings(app).getFirstEntry("english");
		// With nothing learned, startTransfer still returns true but writes no file.
		assertTrue(VelocityJNI.startTransfer(AppSettings.dataDirectory + "english/", "english", code, out.getPath() + "/"));
		assertEquals(0, out.list().length); // nothing learned: no .dif file, nothing to upload
		engine().requestWordUpdate("hello", false);
		engine().requestWordUpdate("world", false);
		engine().requestWordUpdate("zorblax", true);
		engine().requestWordUpdate("hello", false);
		settle();
		assertTrue(VelocityJNI.startTransfer(AppSettings.dataDirectory + "english/", "english", code, out.getPath() + "/"));
		// The sequence hello, world, zorblax, hello counts hello twice; zorblax, not a dictionary
		// word, is left out of both files, so only the hello-world pair remains.
		assertEquals("hello\t2\nworld\t1\n", read(new File(out, "english-freq.dif")));
		assertEquals("hello\tworld\t1\n", read(new File(out, "english-pairs.dif")));
	}

	private static String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}
}
