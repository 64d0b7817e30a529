/*
 * Drives the keyboard service through Robolectric against a real EditText and checks three things:
 * the field's text, its composing span and the words in the suggestion strip. setUp installs
 * English and creates the service with its keyboard and candidate views. It also focuses an
 * EditText whose dispatchKeyEvent records every key event that reaches the editor. Most tests
 * begin with start, which starts input on the field, marks the keyboard window as shown, asserts
 * the trial check has ended refused, then switches word mode on and flags an engine reload. Soft
 * keys go through the keyboard view's action listener, hardware keys through onKeyDown/onKeyUp,
 * and strip taps through touch events on a laid-out, drawn CandidateView, each followed by
 * AppHost.settle before results are read.
 */
package com.evsalix.velocity.trial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.inputmethodservice.Keyboard;
import android.os.SystemClock;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import unnamed.AppSettings;
import unnamed.KeyboardLayout;
import unnamed.KeyboardManager;

/**
 * Issue 4 (typing): the keyboard service run as Android runs it, with the native engine and English installed.
 * The trial check fails closed here (its server refuses); each typing test begins behind it with the state a
 * passed check leaves (word mode on, VelocityIMETrial.setWordMode, as TrialCheckTask does on "true").
 */
@RunWith(RobolectricTestRunner.class)
public class TypingTest {
	/**
	 * Width in pixels at which the candidate strip is measured, laid out and drawn; the scrolling
	 * test needs the strip's content to be wider than this.
	 */
	private static final int WIDTH = 100;
	private VelocityIMETrial ime;
	private EditText field;
	private LatinKeyboardView view;
	private CandidateView strip;
	private SharedPreferences prefs;
	/**
	 * Key codes the field receives through dispatchKeyEvent, positive for a down and negated for
	 * an up; cursorAndNavigationKeys clears it after start and then compares it whole.
	 */
	private final List<Integer> editorKeys = new ArrayList<>();

	@Before
	public void setUp() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		LanguageFixture.installEnglish(context);
		// The preferences file that start reads "noema.expired_dialog" from and that several tests
		// write feature switches into before restarting input.
		prefs = context.getSharedPreferences("noema2", 0);
		ime = Robolectric.buildService(VelocityIMETrial.class).create().get();
		view = (LatinKeyboardView) ime.onCreateInputView();
		// The input view is installed before the candidates view is created, and the strip is then
		// read back through the KeyboardManager singleton rather than kept from the return value.
		ime.setInputView(view);
		ime.setCandidatesView(ime.onCreateCandidatesView());
		strip = KeyboardManager.getInstance().getCandidateView();
		// The activity is fully set up so the EditText has a window; windowFocusChanged(true) then
		// gives that window focus, so the focused field can take input.
		org.robolectric.android.controller.ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
		field = new EditText(controller.get()) {
			@Override
			public boolean dispatchKeyEvent(KeyEvent event) {
				// Example: one tap of the left arrow records KEYCODE_DPAD_LEFT and then
				// -KEYCODE_DPAD_LEFT, so the sign alone tells down from up.
				editorKeys.add(event.getAction() == KeyEvent.ACTION_DOWN ? event.getKeyCode() : -event.getKeyCode());
				return super.dispatchKeyEvent(event);
			}
		};
		controller.get().setContentView(field);
		field.requestFocus();
		controller.windowFocusChanged(true);
	}

	@After
	public void tearDown() {
		// Closes the static alternates popup, which hardwareLongPressShowsTheAlternates opens,
		// before the service is destroyed.
		VelocityIMETrial.dismissAlternates();
		ime.onDestroy();
	}

	/** Starts the field; lets the trial check end (refused), then leaves the state a passed check leaves. */
	private void start(int inputType) throws Exception {
		AppHost.startInput(ime, field, inputType);
		// the keyboard window is on screen as the field asked for it (Robolectric cannot show an IME window)
		ReflectionHelpers.setField(ime, "mShowInputRequested", true);
		ReflectionHelpers.setField(ime, "mDecorViewVisible", true);
		// Both conditions must hold: evaluationRunning is false, so the check has finished, and
		// the expired-dialog flag is set, so it ended refused; if either fails the test stops here
		// instead of typing.
		assertTrue("trial check refused", !(boolean) ReflectionHelpers.getField(ime, "evaluationRunning")
				&& prefs.getBoolean("noema.expired_dialog", false));
		VelocityIMETrial.setWordMode(ime, true);
		// the engine is loaded as on a language (re)load
		prefs.edit().putBoolean("noema.reloadvelocity", true).commit();
		// The reload flag is committed, not applied, so it is already in the preferences file when
		// settle runs the pending work.
		AppHost.settle();
	}


	private void key(int code) {
		// Each character is sent as one tap: its char value is both the primary code and the only
		// entry of the codes array. For example, 't' is sent as 116.
		BaseKeyboardView.getKeyboardActionListener(view).onKey(code, new int[] { code }, true, 0, 0);
		AppHost.settle();
	}

	private void type(String text) {
		for (char c : text.toCharArray()) {
			key(c);
		}
	}

	private String text() {
		return field.getText().toString();
	}

	private String composing() {
		// getComposingSpanStart gives -1 when the text has no composing span, which becomes "".
		// Example: after typing "the wo", the span is 4 to 6 and this returns "wo".
		int start = BaseInputConnection.getComposingSpanStart(field.getText());
		return start < 0 ? "" : text().substring(start, BaseInputConnection.getComposingSpanEnd(field.getText()));
	}

	@SuppressWarnings("unchecked")
	private List<String> shown() throws Exception {
		Field f = CandidateView.class.getDeclaredField("suggestions");
		f.setAccessible(true);
		return new ArrayList<>((List<String>) f.get(strip));
	}

	private void layoutStrip() {
		// EXACTLY specs force the strip to WIDTH by 60 pixels whatever its content, so slot
		// positions and scrolling are measured against a fixed 100-pixel view.
		strip.measure(View.MeasureSpec.makeMeasureSpec(WIDTH, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(60, View.MeasureSpec.EXACTLY));
		strip.layout(0, 0, WIDTH, 60);
	}

	private void drawStrip() {
		layoutStrip();
		// Draws into a throwaway bitmap of the strip's size; pick draws this way before reading
		// the slot arrays.
		strip.draw(new Canvas(Bitmap.createBitmap(WIDTH, 60, Bitmap.Config.ARGB_8888)));
	}

	private KeyEvent hard(int action, int keyCode, int repeat) {
		// Down time and event time are both now; repeat is 0 for a fresh press, and 1 where a test
		// imitates a long press or a held key.
		long t = SystemClock.uptimeMillis();
		return new KeyEvent(t, t, action, keyCode, repeat);
	}

	/** A hardware key pressed and released. */
	private void press(int keyCode) {
		ime.onKeyDown(keyCode, hard(KeyEvent.ACTION_DOWN, keyCode, 0));
		ime.onKeyUp(keyCode, hard(KeyEvent.ACTION_UP, keyCode, 0));
		AppHost.settle();
	}

	/** A tap on the strip at x, with the frame drawn between down and up as on the device. */
	private void tapStrip(int x) {
		layoutStrip();
		long t = SystemClock.uptimeMillis();
		// y = 30 is the vertical middle of the 60-pixel strip; the up comes 50 ms after the down
		// at the same x, so it is a tap and not a drag.
		strip.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 30, 0));
		drawStrip();
		strip.onTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, 30, 0));
		AppHost.settle();
	}

	/** Taps the slot of the given word. */
	private void pick(String word) throws Exception {
		drawStrip();
		// The assertion message repeats the strip's list, so a missing word shows what was offered
		// instead.
		int index = shown().indexOf(word);
		assertTrue(word + " in " + shown(), index >= 0);
		Field starts = CandidateView.class.getDeclaredField("candidateStarts");
		starts.setAccessible(true);
		Field widths = CandidateView.class.getDeclaredField("candidateWidths");
		widths.setAccessible(true);
		// The slot's centre in content coordinates minus the strip's scroll gives a view
		// coordinate; for example, a slot starting at 40 and 30 wide, with scroll 0, is tapped at
		// x = 55.
		int x = ((int[]) starts.get(strip))[index] + ((int[]) widths.get(strip))[index] / 2 - strip.getScrollX();
		tapStrip(x);
	}

	/**
	 * Lists the primary code of every key on the current keyboard; tests check which layout is
	 * shown by looking for characters such as ',', '/', '@' or 'q'.
	 */
	private List<Integer> codes() {
		List<Integer> codes = new ArrayList<>();
		for (Keyboard.Key key : view.getKeyboard().getKeys()) {
			codes.add(key.codes[0]);
		}
		return codes;
	}

	/**
	 * Returns the first key whose primary code is 10, or null, in which case the label assertions
	 * that call it fail with a NullPointerException.
	 */
	private Keyboard.Key enterKey() {
		for (Keyboard.Key key : view.getKeyboard().getKeys()) {
			if (key.codes[0] == 10) {
				return key;
			}
		}
		return null;
	}

	// ---- job 1: the keyboard for the field, the enter key's label

	@Test
	public void keyboardFollowsTheField() throws Exception {
		// Without start, no trial state or word mode is set up; each imeOptions change is followed
		// by a startInput whose enter key label must match it (GO gives "Go", SEND gives "Send",
		// and so on).
		field.setImeOptions(EditorInfo.IME_ACTION_GO);
		AppHost.startInput(ime, field, InputType.TYPE_CLASS_TEXT);
		assertTrue(codes().contains((int) ',') && codes().contains((int) 'q'));
		assertEquals("Go", String.valueOf(enterKey().label));
		field.setImeOptions(EditorInfo.IME_ACTION_SEND);
		AppHost.startInput(ime, field, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
		assertTrue(codes().contains((int) '/'));
		assertEquals("Send", String.valueOf(enterKey().label));
		field.setImeOptions(EditorInfo.IME_ACTION_NEXT);
		AppHost.startInput(ime, field, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		assertTrue(codes().contains((int) '@'));
		assertEquals("Next", String.valueOf(enterKey().label));
		// The password start keeps the NEXT option from the previous step, and only the '@' key is
		// checked for it.
		AppHost.startInput(ime, field, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		assertTrue(codes().contains((int) '@'));
		field.setImeOptions(EditorInfo.IME_ACTION_DONE);
		AppHost.startInput(ime, field, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_SHORT_MESSAGE);
		assertTrue(codes().contains(-113));
		assertEquals("Done", String.valueOf(enterKey().label));
		AppHost.startInput(ime, field, InputType.TYPE_CLASS_DATETIME);
		assertTrue(codes().contains((int) '1') && !codes().contains((int) 'q'));
		AppHost.startInput(ime, field, InputType.TYPE_CLASS_PHONE);
		assertEquals(3, KeyboardManager.getInstance().getMode());
		assertTrue(codes().contains((int) '1') && !codes().contains((int) 'q'));
		field.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
		AppHost.startInput(ime, field, InputType.TYPE_CLASS_NUMBER);
		// With the search action on a number field, the enter key shows an icon and has no label.
		assertTrue(enterKey().label == null && enterKey().icon != null);
	}

	// ---- job 2: letters on the soft keyboard

	@Test
	public void typedLettersComposeAndReachTheEngine() throws Exception {
		start(InputType.TYPE_CLASS_TEXT);
		type("th");
		assertEquals("th", text());
		assertEquals("th", composing());
		// the engine's key sequence is "th": its words with that start, and no other
		assertTrue(shown().toString(), shown().containsAll(List.of("th", "the", "this", "think")) && !shown().contains("to"));
	}

	@Test
	public void passwordFieldTypesPlainCharacters() throws Exception {
		// Input is started without start, so word mode is never switched on; the field still gets
		// both characters, but with no composing span and an empty strip.
		AppHost.startInput(ime, field, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		ReflectionHelpers.setField(ime, "mShowInputRequested", true);
		ReflectionHelpers.setField(ime, "mDecorViewVisible", true);
		type("ab");
		assertEquals("ab", text());
		assertEquals("", composing());
		assertEquals(List.of(), shown());
	}

	@Test
	public void tapsOnTheKeyboardTypeWithTheirNeighbours() throws Exception {
		start(InputType.TYPE_CLASS_TEXT);
		Keyboard keyboard = view.getKeyboard();
		// The view is measured and laid out at the keyboard's own size so the key rectangles and
		// the touch coordinates agree.
		view.measure(View.MeasureSpec.makeMeasureSpec(keyboard.getMinWidth(), View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(keyboard.getHeight(), View.MeasureSpec.EXACTLY));
		view.layout(0, 0, keyboard.getMinWidth(), keyboard.getHeight());
		for (char c : "th".toCharArray()) {
			for (Keyboard.Key key : keyboard.getKeys()) {
				if (key.codes[0] == c) {
					long t = SystemClock.uptimeMillis();
					// Touches the centre of each key whose primary code matches, with the up 80 ms
					// after the down, as a short tap.
					int x = key.x + key.width / 2;
					int y = key.y + key.height / 2;
					view.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
					view.onTouchEvent(MotionEvent.obtain(t, t + 80, MotionEvent.ACTION_UP, x, y, 0));
					AppHost.settle();
				}
			}
		}
		assertEquals("th", composing());
		assertTrue(shown().toString(), shown().containsAll(List.of("the", "this", "think")));
	}

	// ---- job 3: hardware keys

	@Test
	public void hardwareKeysTypeOnKeyUpWithShiftAndDeadKeys() throws Exception {
		start(InputType.TYPE_CLASS_TEXT);
		// The down is consumed (true) but types nothing; the letter only appears after the key up.
		assertTrue(ime.onKeyDown(KeyEvent.KEYCODE_T, hard(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_T, 0)));
		assertEquals("", text());
		ime.onKeyUp(KeyEvent.KEYCODE_T, hard(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_T, 0));
		AppHost.settle();
		assertEquals("t", composing());
		press(KeyEvent.KEYCODE_SPACE);
		// One shift press capitalises only the next letter ("Hi"); two presses in a row capitalise
		// both following letters ("OK").
		press(KeyEvent.KEYCODE_SHIFT_LEFT);
		press(KeyEvent.KEYCODE_H);
		press(KeyEvent.KEYCODE_I);
		assertEquals("t Hi", text());
		press(KeyEvent.KEYCODE_SPACE);
		press(KeyEvent.KEYCODE_SHIFT_LEFT);
		press(KeyEvent.KEYCODE_SHIFT_LEFT);
		press(KeyEvent.KEYCODE_O);
		press(KeyEvent.KEYCODE_K);
		assertEquals("t Hi OK", text());
		// A third shift press, after the doubled one, makes the next letter lowercase again, as
		// the final "é" shows.
		press(KeyEvent.KEYCODE_SHIFT_LEFT);
		press(KeyEvent.KEYCODE_SPACE);
		// The acute accent comes from the soft keyboard and then combines with the hardware E that
		// follows, giving é.
		key('\u00b4');
		press(KeyEvent.KEYCODE_E);
		assertEquals("t Hi OK \u00e9", text());
	}

	@Test
	public void hardwareLongPressShowsTheAlternates() throws Exception {
		start(InputType.TYPE_CLASS_TEXT);
		KeyEvent down = hard(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A, 0);
		ime.onKeyDown(KeyEvent.KEYCODE_A, down);
		// A second down with repeat count 1 is reported as the long press; it returns true when
		// the key has alternates.
		assertTrue(ime.onKeyLongPress(KeyEvent.KEYCODE_A, hard(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A, 1)));
		assertTrue(VelocityIMETrial.alternatesPopup.isShowing());
		BaseKeyboardView popup = VelocityIMETrial.alternatesPopup.getContentView().findViewById(R.id.popup_keyboardView);
		StringBuilder labels = new StringBuilder();
		for (Keyboard.Key key : popup.getKeyboard().getKeys()) {
			// The labels of the popup's keys, joined in key order, must equal the alternates_for_a
			// string resource.
			labels.append(key.label);
		}
		assertEquals(ime.getString(R.string.alternates_for_a), labels.toString());
		// its key up types nothing; a key of the popup is typed
		ime.onKeyUp(KeyEvent.KEYCODE_A, hard(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A, 0));
		assertEquals("", text());
		// Typing à through the popup's own listener commits it to the field and closes the popup.
		BaseKeyboardView.getKeyboardActionListener(popup).onKey('\u00e0', new int[] { '\u00e0' }, true, 0, 0);
		AppHost.settle();
		assertEquals("\u00e0", text());
		assertTrue(!VelocityIMETrial.alternatesPopup.isShowing());
		// a number field offers none
		AppHost.startInput(ime, field, InputType.TYPE_CLASS_NUMBER);
		// In a number field the long press returns false and no popup is offered.
		assertTrue(!ime.onKeyLongPress(KeyEvent.KEYCODE_A, hard(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A, 1)));
	}

	// ---- job 4: suggestions, next-word predictions, scrolling the strip

	@Test
	public void suggestionsNextWordsAndScrolling() throws Exception {
		start(InputType.TYPE_CLASS_TEXT);
		type("he");
		// Exact list and order: the typed sequence itself first, then the engine's words.
		assertEquals(List.of("he", "hello", "help"), shown());
		// a pair learned by typing it is predicted after its first word
		type("llo world hello ");
		// After "hello " the strip holds only "world", the next word learned from the earlier
		// "hello world".
		assertEquals(List.of("world"), shown());
		type("th");
		drawStrip();
		// The content must be wider than the 100-pixel view for a drag to be able to scroll it.
		assertTrue(CandidateView.getContentWidth(strip) > WIDTH);
		long t = SystemClock.uptimeMillis();
		// The drag goes from x 90 to x 30 in two moves over 60 ms, which moves the content left
		// and so raises scrollX.
		strip.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 90, 30, 0));
		strip.onTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 60, 30, 0));
		strip.onTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_MOVE, 30, 30, 0));
		strip.onTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, 30, 30, 0));
		assertTrue(strip.getScrollX() > 0);
		// a drag picks nothing
		assertEquals("hello world hello th", text());
	}

	@Test
	public void urduStripDrawnBeforeItsServiceIsSetDoesNotHang() throws Exception {
		start(InputType.TYPE_CLASS_TEXT);
		type("he");
		// The active keymap is a static field, so it is saved and restored in finally to keep the
		// Urdu layout out of later tests.
		KeyboardLayout keymap = KeyboardManager.activeKeymapType;
		KeyboardManager.activeKeymapType = KeyboardLayout.androidurdu;
		// no service set yet, so the shared text view cannot be built
		ReflectionHelpers.setStaticField(CandidateView.class, "service", null);
		ReflectionHelpers.setStaticField(CandidateView.class, "staticTextView", null);
		try {
			// The draw runs on a daemon thread joined for at most 20 s, so a hang fails the
			// assertion instead of blocking the run, and the stuck thread cannot keep the JVM
			// alive.
			Thread draw = new Thread(this::drawStrip);
			draw.setDaemon(true);
			draw.start();
			draw.join(20000);
			assertFalse("the draw ends", draw.isAlive());
			// Once the service is set, a draw on the test thread builds the shared text view.
			strip.setService(ime);
			drawStrip();
			assertTrue(ReflectionHelpers.getStaticField(CandidateView.class, "staticTextView") != null);
		} finally {
			KeyboardManager.activeKeymapType = keymap;
		}
	}

	// ---- job 5: picking a suggestion

	@Test
	public void pickedWordReplacesComposingAndIsLearned() throws Exception {
		start(InputType.TYPE_CLASS_TEXT);
		type("th");
		pick("think");
		// A pick commits the word with a trailing space and leaves no composing span.
		assertEquals("think ", text());
		assertEquals("", composing());
		type("th");
		// After being picked once, "think" ranks above "the" for the same "th".
		assertTrue(shown().toString(), shown().indexOf("think") < shown().indexOf("the"));
		// a word the engine does not know is learned only when picked
		type(" zorp ");
		type("zo");
		assertTrue(!shown().contains("zorp"));
		// The two deletes remove the "zo" typed just before, so "zorp" is then typed on a fresh
		// word and picked.
		key(Keyboard.KEYCODE_DELETE);
		key(Keyboard.KEYCODE_DELETE);
		type("zorp");
		pick("zorp");
		type("zo");
		assertTrue(shown().contains("zorp"));
	}

	@Test
	public void pickInsideAWordReplacesTheWholeWord() throws Exception {
		start(InputType.TYPE_CLASS_TEXT);
		type("thx go");
		// the editor reports the last edit, then the cursor moved into the first word
		ime.onUpdateSelection(5, 5, 6, 6, 4, 6);
		field.setSelection(2);
		ime.onUpdateSelection(6, 6, 2, 2, 4, 6);
		AppHost.settle();
		pick("this");
		// "thx" is replaced as a whole, not just the "th" before the cursor.
		assertEquals("this go", text());
	}

	@Test
	public void emailFieldGetsNoSpaceAfterAPick() throws Exception {
		// The email-address variation turns off the space that a pick adds in a plain text field.
		start(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		type("wor");
		pick("world");
		assertEquals("world", text());
	}

	// ---- job 6: auto-correct on space

	@Test
	public void autoCorrectOnSpaceOnlyWithTheSetting() throws Exception {
		start(InputType.TYPE_CLASS_TEXT);
		type("wrod ");
		// With default settings, a misspelled word is left as typed.
		assertEquals("wrod ", text());
		// spelling correction (the engine's) and auto-correction (the space's) on
		prefs.edit().putBoolean("noema.spellcheck2", true).putBoolean("noema.autocorrection", true).commit();
		// start is called again so that input restarts after the new settings are committed; "helo
		// " then becomes "hello ".
		start(InputType.TYPE_CLASS_TEXT);
		type("helo ");
		assertEquals("wrod hello ", text());
	}

	// ---- job 7: separators, punctuation, capitals at a sentence start

	@Test
	public void separatorsAndSentenceStart() throws Exception {
		start(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
		type("hello. world");
		// With CAP_SENTENCES, both the first letter and the letter after ". " are capitalised;
		// "World" stays composing because no separator follows it.
		assertEquals("Hello. World", text());
		assertEquals("World", composing());
	}

	@Test
	public void punctuationRules() throws Exception {
		start(InputType.TYPE_CLASS_TEXT);
		// a separator ends the word
		type("hi,");
		assertEquals("", composing());
		// a separator typed after a space goes before it
		type(" ok ,");
		assertEquals("hi, ok, ", text());
		// ". ." becomes " .."
		type("a. .");
		assertEquals("hi, ok, a ..", text());
	}

	// ---- job 8: delete

	@Test
	public void deleteOneCharacterAndHeldDeleteTheWord() throws Exception {
		start(InputType.TYPE_CLASS_TEXT);
		type("the wor");
		key(Keyboard.KEYCODE_DELETE);
		// A single delete inside the composing word keeps it composing, and the strip is refreshed
		// for "wo".
		assertEquals("the wo", text());
		assertEquals("wo", composing());
		assertTrue(shown().contains("world") && shown().contains("word"));
		// With "wo" composing, -107 removes the whole word and leaves "the ".
		key(-107);
		assertEquals("the ", text());
		// no word: the character before the cursor goes, and the word before is taken up again
		key(Keyboard.KEYCODE_DELETE);
		assertEquals("the", text());
		assertEquals("the", composing());
		// a held hardware delete removes the word
		ime.onKeyDown(KeyEvent.KEYCODE_DEL, hard(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL, 1));
		AppHost.settle();
		assertEquals("", text());
	}

	// ---- job 13: cursor and navigation keys

	@Test
	public void cursorAndNavigationKeys() throws Exception {
		start(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
		// The list is cleared after start, so only the four arrow keys' events are compared.
		editorKeys.clear();
		key(-102);
		key(-103);
		key(-104);
		key(-105);
		// down and up of each arrow key reach the editor (negative: up)
		assertEquals(List.of(KeyEvent.KEYCODE_DPAD_LEFT, -KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_UP, -KeyEvent.KEYCODE_DPAD_UP,
				KeyEvent.KEYCODE_DPAD_RIGHT, -KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_DOWN, -KeyEvent.KEYCODE_DPAD_DOWN), editorKeys);
		field.setText("ab\ncd");
		// Position 4 is between 'c' and 'd' on the second line. The following codes move the
		// cursor to 3, 0, 2 and 5 in turn, as asserted.
		field.setSelection(4);
		key(-108);
		assertEquals(3, field.getSelectionStart());
		key(-110);
		assertEquals(0, field.getSelectionStart());
		key(-109);
		assertEquals(2, field.getSelectionStart());
		key(-111);
		assertEquals(5, field.getSelectionStart());
	}

	// ---- job 16: word shortcuts

	@Test
	public void shortcutOffersAndCommitsItsExpansion() throws Exception {
		// The shortcut file holds tab-separated pairs and is written in English's data directory
		// before start; the expansion is only offered once "noema.atrstatus" is set.
		LanguageFixture.write(new File(AppSettings.dataDirectory + "english/shortcuts.atr"), "brb\tbe right back\n");
		start(InputType.TYPE_CLASS_TEXT);
		type("brb");
		assertTrue(!shown().contains("brb\u2026"));
		// -107 removes the composing "brb" so the field is empty again before input restarts with
		// shortcuts on.
		key(-107);
		prefs.edit().putBoolean("noema.atrstatus", true).commit();
		start(InputType.TYPE_CLASS_TEXT);
		type("brb");
		// The strip begins with the typed word, followed by the same word with an ellipsis that
		// stands for the expansion; picking it commits the expansion plus a space.
		assertEquals(List.of("brb", "brb\u2026"), shown().subList(0, 2));
		pick("brb\u2026");
		assertEquals("be right back ", text());
	}

	// ---- job 22: hiding the keyboard

	@Test
	public void cancelKeyCommitsTheComposingWord() throws Exception {
		start(InputType.TYPE_CLASS_TEXT);
		type("wor");
		// KEYCODE_CANCEL commits "wor" as it stands and ends its composing span.
		key(Keyboard.KEYCODE_CANCEL);
		assertEquals("wor", text());
		assertEquals("", composing());
		// the next word starts anew
		type("x");
		// Spaces are removed before comparing, so the check holds whether or not a space was
		// inserted; it only requires that "x" was added after "wor" and did not replace it.
		assertEquals("worx", text().replace(" ", ""));
	}
}
