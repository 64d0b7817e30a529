package com.evsalix.velocity.trial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.inputmethodservice.InputMethodService;
import android.inputmethodservice.Keyboard;
import android.media.MediaPlayer;
import android.os.SystemClock;
import android.os.Vibrator;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.ImeTracker;
import android.view.inputmethod.InputMethod;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.infra.AndroidFuture;
import com.android.internal.inputmethod.IInputMethodPrivilegedOperations;
import com.android.internal.inputmethod.InputMethodPrivilegedOperations;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import unnamed.AppSettings;
import unnamed.HelpDialog;
import unnamed.KeyboardManager;
import unnamed.KeyState;
import unnamed.PrefKeys;
import unnamed.ResizeKeyboardDialog;
import unnamed.ThemeColor;

/**
 * Issue 4, second half: pages (shift, symbols, smileys), flings, slide typing, language switch, Korean, the
 * options popup, resize/theme, the custom font, the settings notification and key feedback, run in the keyboard
 * service as Android runs it with the native engine and languages installed by LanguageFixture.
 */
@RunWith(RobolectricTestRunner.class)
public class KeyboardPagesTest {
	private Application app;
	private SharedPreferences prefs;
	private VelocityIMETrial ime;
	private LatinKeyboardView view;
	private EditText field;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		prefs = app.getSharedPreferences("noema2", Context.MODE_PRIVATE);
		LanguageFixture.installEnglish(app);
	}

	@After
	public void tearDown() {
		stop();
	}

	private void stop() {
		if (ime != null) {
			ime.onDestroy();
			// the fixture clears the preferences, which Android reports to live listeners with a null key
			prefs.unregisterOnSharedPreferenceChangeListener(ime);
			prefs.unregisterOnSharedPreferenceChangeListener(KeyboardManager.getInstance());
			ime = null;
		}
	}

	/** Creates the service and its views, binds a field of the given type and shows the keyboard window. */
	private void start(int inputType) {
		ime = Robolectric.buildService(VelocityIMETrial.class).create().get();
		ime.setInputView(ime.onCreateInputView());
		ime.setCandidatesView(ime.onCreateCandidatesView());
		field = new EditText(Robolectric.buildActivity(Activity.class).setup().get());
		showWindow();
		AppHost.startInput(ime, field, inputType);
		showWindow();
		AppHost.settle();
		layout();
	}

	/** The keyboard window is on screen, as showWindow leaves it (Robolectric cannot show an IME window). */
	private void showWindow() {
		for (String shown : new String[] { "mShowInputRequested", "mWindowVisible", "mDecorViewVisible", "mIsInputViewShown" }) {
			ReflectionHelpers.setField(InputMethodService.class, ime, shown, true);
		}
	}


	/** The keyboard view the service shows now, laid out 320 px wide as its window would. */
	private LatinKeyboardView layout() {
		view = KeyboardManager.getInstance().getKeyboardView();
		view.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
		return view;
	}

	private void key(int code) {
		BaseKeyboardView.getKeyboardActionListener(view).onKey(code, new int[] { code }, true, 0, 0);
		AppHost.settle();
		layout();
	}

	/** A finger drawn across the keyboard in 6 moves, 10 ms apart. */
	private void drag(float x0, float y0, float x1, float y1) {
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
		for (int i = 1; i <= 7; i++) {
			ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
			int action = i == 7 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			float f = Math.min(i, 6) / 6f;
			try {
				view.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), action, x0 + (x1 - x0) * f, y0 + (y1 - y0) * f, 0));
			} catch (ArithmeticException e) {
				// Robolectric's ShadowViewAnimator.showNext divides by the child count; the service's empty
				// ViewFlipper makes it throw where Android's showNext does nothing. The slide has started by then.
			}
		}
		AppHost.settle();
		layout();
	}

	private Keyboard.Key keyOf(int code) {
		for (Keyboard.Key k : view.getKeyboard().getKeys()) {
			if (k.codes[0] == code) {
				return k;
			}
		}
		throw new AssertionError("no key " + code + " on " + page());
	}

	/** A finger on a key, lifted after the given time (past the long-press time: a long press). */
	private void touch(int code, long ms) {
		Keyboard.Key k = keyOf(code);
		long t = SystemClock.uptimeMillis();
		int x = k.x + k.width / 2, y = k.y + k.height / 2;
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
		view.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
		AppHost.settle();
		layout();
	}

	private void tap(int code) {
		touch(code, 50);
	}

	private void longPress(int code) {
		touch(code, 1500);
	}

	private String page() {
		return app.getResources().getResourceEntryName(KeyboardManager.getInstance().getCurrentDef().xmlResId);
	}

	private String labels() {
		StringBuilder b = new StringBuilder();
		for (Keyboard.Key k : view.getKeyboard().getKeys()) {
			b.append(k.label).append(' ');
		}
		return b.toString();
	}

	// Job 9: shift, caps lock, shifted pages of the Indic, Arabic, Urdu and Korean layouts.

	@Test
	public void shiftTypesOneCapitalAndCapsLockKeepsThem() {
		start(InputType.TYPE_CLASS_TEXT);
		key(-1);
		assertTrue(view.isShifted());
		tap('h');
		tap('i');
		assertEquals("Hi", field.getText().toString());
		longPress(-1);
		tap('o');
		tap('k');
		assertEquals("HiOK", field.getText().toString());
		assertTrue(view.isShifted());
		tap(-1);
		tap('a');
		assertEquals("HiOKa", field.getText().toString());
	}

	@Test
	public void hardwareShiftKeyCapitalisesTheNextLetter() {
		start(InputType.TYPE_CLASS_TEXT);
		press(KeyEvent.KEYCODE_SHIFT_LEFT);
		assertTrue(view.isShifted());
		press(KeyEvent.KEYCODE_O);
		press(KeyEvent.KEYCODE_K);
		assertEquals("Ok", field.getText().toString());
	}

	/** A hardware key pressed and released. */
	private void press(int keyCode) {
		long t = SystemClock.uptimeMillis();
		ime.onKeyDown(keyCode, new KeyEvent(t, t, KeyEvent.ACTION_DOWN, keyCode, 0));
		ime.onKeyUp(keyCode, new KeyEvent(t, t + 20, KeyEvent.ACTION_UP, keyCode, 0));
		AppHost.settle();
	}

	@Test
	public void shiftSwapsToTheShiftedPageOfScriptLayouts() throws Exception {
		String[][] layouts = { { "hindi", "hi", "androiddevanagari", "devanagari_inscript_qwerty" },
				{ "arabic", "ar", "androidarabic", "arabic_windows_qwerty" },
				{ "urdu", "ur", "androidurdu", "urdu_windows_qwerty" },
				{ "korean", "ko", "androidkorean", "korean_qwerty" },
				{ "tamil", "ta", "androidtamil", "tamil_inscript_qwerty" } };
		for (String[] l : layouts) {
			LanguageFixture.install(app, l[0], l[1], l[2], "Standard", "x");
			start(InputType.TYPE_CLASS_TEXT);
			assertEquals(l[3], page());
			String plain = labels();
			tap(-1);
			assertEquals(l[3] + "_shift", page());
			assertFalse(plain.equals(labels()));
			tap(-1);
			assertEquals(l[3], page());
			stop();
		}
	}

	@Test
	public void equalPageStatesHashAlike() {
		KeyState page = new KeyState(R.xml.korean_qwerty, 1, true);
		KeyState same = new KeyState(R.xml.korean_qwerty, 1, false);
		assertEquals(page, same);
		assertEquals(page.hashCode(), same.hashCode());
	}

	// Job 10: symbols, symbols shift, smileys and emoticon text keys.

	@Test
	public void modeKeyShowsSymbolsShiftAndSmileysWhoseKeysTypeText() {
		start(InputType.TYPE_CLASS_TEXT);
		tap(-2);
		assertEquals("symbols", page());
		tap('#');
		tap(-1);
		assertEquals("symbols_shift", page());
		tap(-1);
		assertEquals("symbols", page());
		tap(-2);
		assertEquals("qwerty", page());
		longPress('.');
		assertEquals("smiley_symbols", page());
		tap(firstTextKey());
		assertEquals("#:-)", field.getText().toString().trim());
		tap(-2);
		assertEquals("qwerty", page());
	}

	private int firstTextKey() {
		for (Keyboard.Key k : view.getKeyboard().getKeys()) {
			if (k.text != null) {
				return k.codes[0];
			}
		}
		throw new AssertionError("no text key on " + page());
	}

	@Test
	public void aSymbolThenSpaceReturnsToTheLetters() {
		start(InputType.TYPE_CLASS_TEXT);
		tap(-2);
		tap('?');
		assertEquals("symbols", page());
		tap(32);
		assertEquals("qwerty", page());
		// back from the smiley page the auto-space state is cleared: a word and a space stay on the letters
		key(-112);
		tap(-2);
		tap('a');
		tap(32);
		assertEquals("qwerty", page());
		assertEquals("? a ", field.getText().toString());
	}

	@Test
	public void smileyKeyIsIgnoredOnTheSymbolPages() {
		start(InputType.TYPE_CLASS_TEXT);
		tap(-2);
		key(-113);
		assertEquals("symbols", page());
		// the smiley key of the symbols page (-112) shows the smiley page, and -112 goes back to the page before it
		tap(-112);
		assertEquals("smiley_symbols", page());
		key(-112);
		assertEquals("symbols", page());
	}

	// Job 11: fling gestures.

	@Test
	public void flingsTurnThePagesShiftAndHide() {
		start(InputType.TYPE_CLASS_TEXT);
		drag(5, 25, 315, 25);
		assertEquals("symbols", page());
		drag(5, 25, 315, 25);
		assertEquals("smiley_symbols", page());
		drag(5, 25, 315, 25);
		assertEquals("qwerty", page());
		drag(315, 25, 5, 25);
		assertTrue(view.isShifted());
		drag(160, view.getHeight() - 15, 160, 25);
		assertEquals("smiley_symbols", page());
		drag(160, view.getHeight() - 15, 160, 25);
		assertEquals("symbols", page());
		boolean[] hidden = watchHide();
		drag(160, 25, 160, view.getHeight() - 15);
		assertTrue(hidden[0]);
	}

	/** The system's side of the service, which hides the keyboard window when the service asks it to. */
	private boolean[] watchHide() {
		final boolean[] hidden = { false };
		((InputMethodPrivilegedOperations) ReflectionHelpers.getField(ime, "mPrivOps")).set(new IInputMethodPrivilegedOperations.Default() {
			@Override
			public void hideMySoftInput(ImeTracker.Token token, int flags, int reason, AndroidFuture future) {
				hidden[0] = true;
				future.complete(null);
			}
		});
		return hidden;
	}

	@Test
	public void flingsAreOffWhileSlideTypingIsOnAndOnTheSmileyPageLeftDoesNothing() throws Exception {
		prefs.edit().putBoolean("noema.gesture", true).commit();
		startWords(InputType.TYPE_CLASS_TEXT);
		boolean[] hidden = watchHide();
		drag(160, 25, 160, view.getHeight() - 15);
		assertFalse(hidden[0]);
		prefs.edit().putBoolean("noema.gesture", false).commit();
		key(-112);
		drag(315, 25, 5, 25);
		assertEquals("smiley_symbols", page());
		assertFalse(view.isShifted());
	}

	// Job 14: language switch by long-pressing space.

	@Test
	public void longPressOnSpaceTogglesTwoLanguagesAndTheEngineFollows() throws Exception {
		LanguageFixture.add(app, "hindi", "hi", "androiddevanagari", "Inscript", false, "namaste", "nahin");
		startWords(InputType.TYPE_CLASS_TEXT);
		longPress(32);
		assertEquals("Hindi", VelocityIMETrial.getAppSettings(app).getActiveName());
		assertEquals("hindi", prefs.getString("noema.activecontext", null));
		key('n');
		key('a');
		assertTrue(strip().toString(), strip().contains("namaste"));
		tap(32);
		longPress(32);
		assertEquals("English", VelocityIMETrial.getAppSettings(app).getActiveName());
		key('t');
		key('h');
		assertTrue(strip().toString(), strip().contains("the"));
	}

	@Test
	public void longPressOnSpaceListsThreeLanguagesToPickFrom() throws Exception {
		LanguageFixture.add(app, "hindi", "hi", "androiddevanagari", "Inscript", false, "x");
		LanguageFixture.add(app, "arabic", "ar", "androidarabic", "Windows", false, "x");
		start(InputType.TYPE_CLASS_TEXT);
		longPress(32);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		ListView list = dialog.getListView();
		assertEquals("Arabic English Hindi", list.getItemAtPosition(0) + " " + list.getItemAtPosition(1) + " " + list.getItemAtPosition(2));
		assertEquals(1, list.getCheckedItemPosition());
		shadowOf(list).performItemClick(2);
		AppHost.settle();
		assertFalse(dialog.isShowing());
		assertEquals("Hindi", VelocityIMETrial.getAppSettings(app).getActiveName());
	}

	// Job 17: the options popup.

	private View option(int id) {
		longPress(-2);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		return dialog.findViewById(id);
	}

	private void enableTwoInputMethods() {
		shadowOf((InputMethodManager) app.getSystemService(Context.INPUT_METHOD_SERVICE)).setEnabledInputMethodInfoList(Arrays.asList(
				new InputMethodInfo(app.getPackageName(), VelocityIMETrial.class.getName(), "Velocity", null),
				new InputMethodInfo("other.ime", "other.ime.Service", "Other", null)));
	}

	private String started() {
		return shadowOf(app).getNextStartedActivity().getComponent().getClassName();
	}

	@Test
	public void optionsPopupOpensSettingsHelpShortcutsThemeAndResize() throws Exception {
		prefs.edit().putBoolean("noema.atrstatus", true).putString("noema.keyboardtheme", "12").commit();
		enableTwoInputMethods();
		start(InputType.TYPE_CLASS_TEXT);
		option(R.id.keyboard_option_settings).performClick();
		assertEquals(VelocityIMESettings.class.getName(), started());
		option(R.id.keyboard_option_help).performClick();
		assertTrue(ShadowDialog.getLatestDialog() instanceof HelpDialog);
		assertEquals(View.GONE, option(R.id.keyboard_option_languagehelp).getVisibility());
		option(R.id.keyboard_option_atr).performClick();
		assertEquals(ATRActivity.class.getName(), started());
		option(R.id.keyboard_option_themecustomization).performClick();
		assertEquals(ThemeCustomizer_MainActivity.class.getName(), started());
		option(R.id.keyboard_option_resizekeyboard).performClick();
		assertTrue(ShadowDialog.getLatestDialog() instanceof ResizeKeyboardDialog);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void optionsPopupOffersTheLanguageHelpOfIndicLayoutsOnly() throws Exception {
		LanguageFixture.install(app, "hindi", "hi", "androiddevanagari", "Inscript", "x");
		enableTwoInputMethods();
		start(InputType.TYPE_CLASS_TEXT);
		View languageHelp = option(R.id.keyboard_option_languagehelp);
		assertEquals(View.VISIBLE, languageHelp.getVisibility());
		assertEquals(" Hindi Help", ((TextView) languageHelp.findViewById(R.id.kbd_optionitem_label)).getText().toString());
		assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.keyboard_option_atr).getVisibility());
		assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.keyboard_option_themecustomization).getVisibility());
		languageHelp.performClick();
		assertTrue(ShadowDialog.getLatestDialog() instanceof HelpDialog);
	}

	@Test
	public void optionsKeyWithOneInputMethodOpensTheMainScreen() {
		start(InputType.TYPE_CLASS_TEXT);
		while (shadowOf(app).getNextStartedActivity() != null) {
			// the screens the trial and licence checks opened on start
		}
		longPress(-2);
		assertEquals(MainScreen.class.getName(), started());
	}

	// Job 18: resize and theme change.

	@Test
	public void keyboardFollowsSizeAndThemeSettings() {
		start(InputType.TYPE_CLASS_TEXT);
		assertEquals(200, view.getHeight());
		assertEquals(50, view.getKeyboard().getKeys().get(0).height);
		prefs.edit().putInt(PrefKeys.keyboardSizeKey, 3).commit();
		AppHost.settle();
		layout();
		assertEquals(240, view.getHeight());
		assertEquals(60, view.getKeyboard().getKeys().get(0).height);
		LatinKeyboardView before = view;
		prefs.edit().putString("noema.keyboardtheme", String.valueOf(ThemeColor.Gray.ordinal())).commit();
		AppHost.settle();
		layout();
		assertEquals(ThemeColor.Gray, KeyboardManager.theme);
		assertNotSame(before, view);
		// the new view gets its keyboard when the next field starts
		AppHost.startInput(ime, field, InputType.TYPE_CLASS_TEXT);
		layout();
		assertEquals(app.getResources().getIdentifier("keyboardview_gray", "layout", app.getPackageName()), view.getSourceLayoutResId());
		assertEquals("qwerty", page());
		assertEquals(240, view.getHeight());
	}

	@Test
	public void customThemeEditsReachTheLiveKeyboard() {
		prefs.edit().putString("noema.keyboardtheme", String.valueOf(ThemeColor.Custom_Theme.ordinal())).commit();
		start(InputType.TYPE_CLASS_TEXT);
		// what the theme customizer writes when a colour is saved
		prefs.edit().putInt("KeyPrimaryText_Color", 0xffff0000).putString("ThemeCustomized", "Key_Primary_Text_Color").commit();
		assertEquals(0xffff0000, (int) ReflectionHelpers.getField(view, "mKeyTextColor"));
		assertEquals("", prefs.getString("ThemeCustomized", null));
	}

	// Job 20: the settings notification with a hardware keyboard.

	@Test
	public void hardwareKeyboardShowsTheSettingsNotification() {
		RuntimeEnvironment.setQualifiers("+keysexposed-qwerty");
		ime = Robolectric.buildService(VelocityIMETrial.class).create().get();
		ime.setInputView(ime.onCreateInputView());
		ime.setCandidatesView(ime.onCreateCandidatesView());
		// with a hardware keyboard the system shows the service's window for its candidates only and starts
		// the field without the soft input view
		ReflectionHelpers.setField(InputMethodService.class, ime, "mDecorViewVisible", true);
		field = new EditText(Robolectric.buildActivity(Activity.class).setup().get());
		field.setInputType(InputType.TYPE_CLASS_TEXT);
		EditorInfo info = new EditorInfo();
		((InputMethod) ime.onCreateInputMethodInterface()).startInput(field.onCreateInputConnection(info), info);
		AppHost.awaitTrialCheck(ime);
		AppHost.settle();
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(1, shadowOf(notifications).getAllNotifications().size());
		Notification note = shadowOf(notifications).getAllNotifications().get(0);
		assertTrue((note.flags & Notification.FLAG_ONGOING_EVENT) != 0);
		assertEquals(MainScreen.class.getName(), shadowOf(note.contentIntent).getSavedIntent().getComponent().getClassName());
		// the soft keyboard coming up takes it away
		ime.onStartInputView(info, false);
		assertEquals(0, shadowOf(notifications).getAllNotifications().size());
	}

	// Job 21: key feedback.

	@Test
	public void keysVibrateAndClickWhenSettingsAreOn() {
		// the click sound resource plays as a 100 ms clip (Robolectric has no media decoder)
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
		start(InputType.TYPE_CLASS_TEXT);
		Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
		MediaPlayer click = ReflectionHelpers.getField(ime, "clickSound");
		tap('a');
		assertFalse(shadowOf(vibrator).isVibrating());
		assertEquals(ShadowMediaPlayer.State.PREPARED, shadowOf(click).getState());
		prefs.edit().putBoolean("noema.vibration2", true).putBoolean("noema.sound2", true).commit();
		AppHost.startInput(ime, field, InputType.TYPE_CLASS_TEXT);
		tap('b');
		assertEquals(35, shadowOf(vibrator).getMilliseconds());
		assertTrue(shadowOf(click).getState() == ShadowMediaPlayer.State.STARTED || shadowOf(click).getState() == ShadowMediaPlayer.State.PLAYBACK_COMPLETED);
	}

	/** Starts a text field behind the trial check, with word mode on as a passed check leaves it. */
	private void startWords(int inputType) throws Exception {
		boolean gesture = prefs.getBoolean("noema.gesture", false);
		start(inputType);
		VelocityIMETrial.setWordMode(ime, true);
		// the refusal also turned slide typing off; a passed check leaves the user's setting
		prefs.edit().putBoolean("noema.gesture", gesture).commit();
		// the engine is loaded as on a language (re)load
		prefs.edit().putBoolean("noema.reloadvelocity", true).commit();
		AppHost.settle();
	}

	private String composing() {
		int start = BaseInputConnection.getComposingSpanStart(field.getText());
		return start < 0 ? "" : field.getText().toString().substring(start, BaseInputConnection.getComposingSpanEnd(field.getText()));
	}

	private java.util.List<String> strip() {
		return new java.util.ArrayList<>(VelocityIMETrial.getSuggestions(ime));
	}

	private boolean trail;

	/** A finger slid over the keys of a word, 5 points between key centres, 10 ms apart. */
	private void swipe(String word) {
		long t = SystemClock.uptimeMillis();
		Keyboard.Key k = keyOf(word.charAt(0));
		float x = k.x + k.width / 2f, y = k.y + k.height / 2f;
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int c = 1; c < word.length(); c++) {
			Keyboard.Key n = keyOf(word.charAt(c));
			float nx = n.x + n.width / 2f, ny = n.y + n.height / 2f;
			for (int i = 1; i <= 5; i++) {
				ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
				view.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x + (nx - x) * i / 5, y + (ny - y) * i / 5, 0));
			}
			x = nx;
			y = ny;
		}
		AppHost.settle();
		trail = !KeyboardManager.getInstance().gestureHandler.path.isEmpty();
		view.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
		AppHost.settle();
	}

	// Job 12: slide typing.

	@Test
	public void slidingOverTheKeysOfAWordOffersAndCommitsIt() throws Exception {
		prefs.edit().putBoolean("noema.gesture", true).commit();
		startWords(InputType.TYPE_CLASS_TEXT);
		swipe("the");
		assertTrue("the trail is drawn while the finger slides", trail);
		assertEquals("the", composing());
		assertEquals("the", strip().get(0));
		tap('a');
		assertEquals("the a", field.getText().toString());
	}

	@Test
	public void aTapWithSlideTypingOnLeavesNoTrail() throws Exception {
		prefs.edit().putBoolean("noema.gesture", true).commit();
		startWords(InputType.TYPE_CLASS_TEXT);
		for (char c : "trail".toCharArray()) {
			tap(c);
			// the gesture thread has had time for the tap's points
			Thread.sleep(100);
			assertTrue("no trail after a tap", KeyboardManager.getInstance().gestureHandler.path.isEmpty());
		}
		assertEquals("trail", composing());
	}

	// Job 15: Korean.

	@Test
	public void koreanJamoKeysComposeSyllables() throws Exception {
		LanguageFixture.install(app, "korean", "ko", "androidkorean", "Standard", "한국", "한글", "하늘");
		startWords(InputType.TYPE_CLASS_TEXT);
		tap(0x314E);
		tap(0x314F);
		tap(0x3134);
		assertEquals("한", composing());
		assertTrue(shown().toString(), shown().containsAll(Arrays.asList("한국", "한글")));
		tap(-5);
		assertEquals("하", composing());
		tap(0x3134);
		tap(0x3131);
		tap(0x3161);
		tap(0x3139);
		assertEquals("한글", composing());
	}

	@Test
	public void koreanOAndIComposeTheCompoundVowel() throws Exception {
		LanguageFixture.install(app, "korean", "ko", "androidkorean", "Standard", "왼쪽");
		startWords(InputType.TYPE_CLASS_TEXT);
		tap(0x3147);
		tap(0x3157);
		tap(0x3163);
		assertEquals("외", composing());
		// the syllable is split again to take its final
		tap(0x3134);
		assertEquals("왼", composing());
	}

	@SuppressWarnings("unchecked")
	private java.util.List<String> shown() {
		return new java.util.ArrayList<>((java.util.List<String>) ReflectionHelpers.getField(KeyboardManager.getInstance().getCandidateView(), "suggestions"));
	}

	// Job 19: custom font.

	@Test
	public void indicLayoutWithItsFontTypesFullscreenInThatFont() throws Exception {
		AppSettings settings = LanguageFixture.install(app, "hindi", "hi", "androiddevanagari", "Inscript", "x");
		// as the font download leaves it: the font file and the language's font flag
		Files.copy(getClass().getClassLoader().getResourceAsStream("fonts/NotoSansDevanagari-Regular.ttf"),
				new File(settings.getFontPath()).toPath());
		settings.setLanguageLoaded("hindi", true);
		prefs.edit().putBoolean("noema.hindifontenabled", true).commit();
		// AppSettings.isFontEnabled reads the flag from its own preferences file, whose name and key prefix are
		// hidden literals ("" and ""), where nothing writes it: the flag is set where it is read
		app.getSharedPreferences("", Context.MODE_PRIVATE).edit().putBoolean("hindifontenabled", true).commit();
		start(InputType.TYPE_CLASS_TEXT);
		assertTrue(ime.onEvaluateFullscreenMode());
		Typeface font = VelocityIMETrial.customTypeface;
		assertNotSame(Typeface.DEFAULT, font);
		TextView extract = (TextView) ime.onCreateExtractTextView().findViewById(android.R.id.inputExtractEditText);
		assertSame(font, extract.getTypeface());
		// an e-mail field keeps the default font and the normal (portrait: not fullscreen) mode
		AppHost.startInput(ime, field, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		assertFalse(ime.onEvaluateFullscreenMode());
		assertSame(Typeface.DEFAULT, VelocityIMETrial.customTypeface);
	}
}
