/*
 * Drives the theme customizer screen under Robolectric the way a user would, by tapping rows,
 * dragging seek bars and touching the hue bar and colour grid, then checks what the preview views
 * draw and which values end up in shared preferences. The settings screen and a running keyboard
 * service are started too, so the tests can follow a saved change from the customizer into the
 * live keyboard and candidate views. Private fields of the keyboard views are read by reflection
 * to check drawables and colours that have no getter. Each test starts offline with the static
 * keyboard theme remembered, and tearDown puts that theme back.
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
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.GradientDrawable.Orientation;
import android.inputmethodservice.Keyboard;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ViewFlipper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.Arrays;

import unnamed.GradientSettings;
import unnamed.KeyboardManager;
import unnamed.SettingsItemView;
import unnamed.SettingsOption;
import unnamed.ThemeColor;
import unnamed.ThemeElement;

/** Issue 6: the theme customizer, its preview, the saved custom theme and the keyboard that draws it. */
@RunWith(RobolectricTestRunner.class)
public class ThemeCustomizerTest {
	private static final int RED = 0xFFFF0000;
	private static final int BLACK = 0xFF000000;

	private Application app;
	private SharedPreferences prefs;
	private ThemeCustomizer_MainActivity screen;

	/**
	 * Copy of the static KeyboardManager.theme taken in setUp, so that tests which choose a theme
	 * in settings do not leak it into later test classes.
	 */
	private ThemeColor themeBefore;

	@Before
	public void setUp() throws Exception {
		themeBefore = KeyboardManager.theme;
		app = RuntimeEnvironment.getApplication();
		AppHost.install();
		LanguageFixture.clean(app);
		// Every tests reads and seeds this same preferences file, which the screens under test
		// read from.
		prefs = app.getSharedPreferences("noema2", Context.MODE_PRIVATE);
		// offline: the settings screen's trial check fails closed without a network call
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		prefs.edit().putBoolean("noema.uploadlicenseshown", true).commit();
	}

	/** The chosen theme is static in the sandbox: leave it as it was for the next test class. */
	@After
	public void tearDown() {
		KeyboardManager.theme = themeBefore;
	}

	// ---- helpers: the customizer as a user drives it

	private ThemeCustomizer_MainActivity open() {
		return open(new Intent(app, ThemeCustomizer_MainActivity.class));
	}

	private ThemeCustomizer_MainActivity open(Intent intent) {
		// setup() takes the activity through create, start, resume and visible, so its views are
		// laid out and have sizes before any drag or touch works out a position.
		screen = Robolectric.buildActivity(ThemeCustomizer_MainActivity.class, intent).setup().get();
		return screen;
	}

	private static void idle() {
		ShadowLooper.idleMainLooper();
	}

	private View view(int id) {
		return screen.findViewById(id);
	}

	private void click(int id) {
		view(id).performClick();
		idle();
	}

	private int page() {
		return ((ViewFlipper) view(R.id.themecust_viewflipper)).getDisplayedChild();
	}

	private String title() {
		return ((TextView) view(R.id.titlebar_text)).getText().toString();
	}

	/** Taps the element's row in the element picker, e.g. "Key Background". */
	private void pick(String element) {
		find(screen.getWindow().getDecorView(), element).performClick();
		idle();
	}

	private static View find(View v, String text) {
		// Depth-first search for the first TextView whose text matches exactly; it returns null
		// when nothing matches, so pick then fails with a NullPointerException instead of tapping
		// a wrong row.
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View found = find(((ViewGroup) v).getChildAt(i), text);
			if (found != null) return found;
		}
		return null;
	}

	private static void touch(View v, int action, float x, float y) {
		long t = SystemClock.uptimeMillis();
		// Each call builds a one-pointer event whose down time and event time are both the current
		// uptime, with no meta state.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
	}

	/** Drags a laid-out SeekBar's thumb to the given fraction of its track. */
	private void drag(int id, float fraction) {
		SeekBar bar = (SeekBar) view(id);
		// Maps the fraction onto the track between the paddings, e.g. width 200 with 10 px padding
		// on each side and fraction 0.5 gives 10 + 0.5 × 180 = 100.
		float x = bar.getPaddingLeft() + fraction * (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight());
		// The press starts at the left edge and the thumb is then moved to the target, so the bar
		// sees a real drag and not just a tap.
		touch(bar, MotionEvent.ACTION_DOWN, 0, bar.getHeight() / 2f);
		touch(bar, MotionEvent.ACTION_MOVE, x, bar.getHeight() / 2f);
		touch(bar, MotionEvent.ACTION_UP, x, bar.getHeight() / 2f);
	}

	/** Picks a colour on the colour editor: the hue bar at a fraction from its bottom, then the saturation/value grid. */
	private void chooseColour(float hueFromBottom, float saturation, float value) {
		View hue = view(R.id.huebar);
		// The hue bar runs from the bottom up, so a fraction from the bottom becomes height × (1 −
		// fraction): 0 touches the bottom edge, which the hue test shows is hue 0.
		touch(hue, MotionEvent.ACTION_DOWN, 1, hue.getHeight() * (1 - hueFromBottom));
		View grid = view(R.id.mycolorpickergrid);
		// The grid is drawn once before it is touched, in the same order the padding test uses.
		grid.draw(new Canvas(Bitmap.createBitmap(grid.getWidth(), grid.getHeight(), Bitmap.Config.ARGB_8888)));
		// Saturation is the x fraction and value the y fraction: (0, 1, 1) touches the
		// bottom-right corner and gives pure red, and (0, 0, 0) touches the top-left corner and
		// gives black, as the tests assert.
		touch(grid, MotionEvent.ACTION_UP, saturation * grid.getWidth(), value * grid.getHeight());
	}

	private ThemeCustomizer_TestKeyboardView preview() {
		return (ThemeCustomizer_TestKeyboardView) view(R.id.kv_test);
	}

	private TextView candidatePreview() {
		return (TextView) view(R.id.candidateview);
	}

	private static Object field(Object view, Class<?> owner, String name) throws Exception {
		// getDeclaredField only sees fields declared on owner itself, which is why callers pass
		// the declaring class, such as BaseKeyboardView, and not the view's runtime class.
		Field f = owner.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(view);
	}

	private static GradientDrawable keyBackground(BaseKeyboardView v) throws Exception {
		return (GradientDrawable) field(v, BaseKeyboardView.class, "mKeyBackground");
	}

	private static int textColour(BaseKeyboardView v) throws Exception {
		return (Integer) field(v, BaseKeyboardView.class, "mKeyTextColor");
	}

	/** The background the view shows once it has drawn itself. */
	private static GradientDrawable drawnBackground(View v) {
		// Bitmap.createBitmap rejects a zero width or height, so a view that has not been laid out
		// is drawn onto a 1×1 bitmap instead.
		v.draw(new Canvas(Bitmap.createBitmap(Math.max(1, v.getWidth()), Math.max(1, v.getHeight()), Bitmap.Config.ARGB_8888)));
		return (GradientDrawable) v.getBackground();
	}

	private static int[] colours(GradientDrawable d) {
		return d.getColors();
	}

	private static int[] ints(int... values) {
		return values;
	}

	// ---- helpers: the keyboard service and the settings screen

	private VelocityIMETrial ime;
	private EditText field;

	private VelocityIMETrial startKeyboard() {
		// The service is only created; the input and candidate views are then built and attached
		// by hand, and AppHost.startInput shows the keyboard for the EditText.
		ime = Robolectric.buildService(VelocityIMETrial.class).create().get();
		ime.setInputView(ime.onCreateInputView());
		ime.setCandidatesView(ime.onCreateCandidatesView());
		field = new EditText(Robolectric.buildActivity(Activity.class).setup().get());
		AppHost.startInput(ime, field, InputType.TYPE_CLASS_TEXT);
		return ime;
	}

	/** Back in the text field after the settings screen: the keyboard is shown again. */
	private void returnToTheField() {
		AppHost.startInput(ime, field, InputType.TYPE_CLASS_TEXT);
		idle();
	}

	private static View settingsItem(View v, SettingsOption option) {
		// Same depth-first search as find, but it matches the settings row bound to the given
		// option.
		if (v instanceof SettingsItemView && SettingsItemView.getItem((SettingsItemView) v) == option) return v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View found = settingsItem(((ViewGroup) v).getChildAt(i), option);
			if (found != null) return found;
		}
		return null;
	}

	private VelocityIMESettings tapSetting(SettingsOption option) {
		VelocityIMESettings settings = Robolectric.buildActivity(VelocityIMESettings.class).setup().get();
		// The tap goes to the row's text area, not the row itself; a missing option makes
		// settingsItem return null and the call throws.
		settingsItem(settings.getWindow().getDecorView(), option).findViewById(R.id.lyt_itemtext).performClick();
		idle();
		return settings;
	}

	private void chooseThemeInSettings(int position) {
		tapSetting(SettingsOption.Current_Theme);
		ListView list = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.lv_settdialog);
		// The list position is also passed as the item id, and no child view is given.
		list.performItemClick(null, position, position);
		idle();
	}

	// ---- Job 1: open from the settings screen and from the keyboard's options popup

	@Test
	public void opensFromSettingsAndFromTheKeyboardOptionsShowingTheSavedTheme() throws Exception {
		LanguageFixture.installEnglish(app);
		// Gradients are stored as decimal colour ints, each followed by a semicolon, so a single
		// colour is stored as "RED;".
		prefs.edit().putString("noema.keyboardtheme", "12").putString("KeyboardBackground_Gradient", RED + ";")
				.putString("CandidateBackground_Gradient", "-256;").putInt("CandidateText_Color", BLACK).commit();
		VelocityIMESettings settings = tapSetting(SettingsOption.Custom_Theme_Designer);
		// The settings screen only starts the customizer; the started intent is read back from the
		// shadow and not run.
		assertEquals(ThemeCustomizer_MainActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());

		// the options popup (key -100) offers "Custom Theme" while the custom theme is chosen
		InputMethodManager imm = (InputMethodManager) app.getSystemService(Context.INPUT_METHOD_SERVICE);
		shadowOf(imm).setEnabledInputMethodInfoList(Arrays.asList(new InputMethodInfo("a", "A", "a", null),
				new InputMethodInfo("b", "B", "b", null)));
		VelocityIMETrial ime = startKeyboard();
		BaseKeyboardView.getKeyboardActionListener(KeyboardManager.getInstance().getKeyboardView())
				.onKey(-100, new int[] { -100 }, false, 0, 0);
		idle();
		ShadowDialog.getLatestDialog().findViewById(R.id.keyboard_option_themecustomization).performClick();
		Intent started = shadowOf(ime).getNextStartedActivity();
		assertEquals(ThemeCustomizer_MainActivity.class.getName(), started.getComponent().getClassName());

		open(started);
		assertEquals(0, page());
		// The key count of the preview's keyboard is compared with a fresh inflation of each
		// layout to tell which of the two preview keyboards is showing.
		assertEquals(new Keyboard(app, R.xml.customtheme_smallkb).getKeys().size(), preview().getKeyboard().getKeys().size());
		// A single stored colour is drawn as two equal stops, so RED; becomes {RED, RED}.
		assertArrayEquals(ints(RED, RED), colours(drawnBackground(preview())));
		assertArrayEquals(ints(-256, -256), colours((GradientDrawable) candidatePreview().getBackground()));
		assertEquals(BLACK, candidatePreview().getCurrentTextColor());
		// the arrow button swaps the small preview keyboard for the qwerty one and back
		click(R.id.keyboard_down);
		assertEquals(new Keyboard(app, R.xml.customtheme_qwerty).getKeys().size(), preview().getKeyboard().getKeys().size());
		assertArrayEquals(ints(RED, RED), colours(drawnBackground(preview())));
		click(R.id.keyboard_down);
		assertEquals(new Keyboard(app, R.xml.customtheme_smallkb).getKeys().size(), preview().getKeyboard().getKeys().size());
	}

	// ---- Job 2: edit an element; the preview follows each change

	@Test
	public void editingTheKeyboardBackgroundPreviewsEachChange() throws Exception {
		open();
		pick("Keyboard Background");
		assertEquals(1, page());
		// With only one gradient colour there is nothing to orient, so the orientation button is
		// hidden.
		assertEquals(View.GONE, view(R.id.themecustomizer_bgdetails_imgbtn_gradorientation).getVisibility());

		click(R.id.imgbtn_addgradcolor);
		assertEquals(2, page());
		assertEquals("KeyboardBackground: Color[2]", title());
		chooseColour(0, 1, 1);
		// The preview changes before Save is pressed: the default black first colour is followed
		// by the red just picked.
		assertArrayEquals(ints(BLACK, RED), colours((GradientDrawable) field(preview(), BaseKeyboardView.class, "keyboardBackground")));
		click(R.id.btn_saveclr);
		assertEquals(1, page());
		assertEquals(2, ((ListView) view(R.id.lv_gradcolors)).getCount());

		click(R.id.themecustomizer_bgdetails_imgbtn_gradorientation);
		Dialog dialog = ShadowDialog.getLatestDialog();
		dialog.findViewById(R.id.themecustomizer_gradientorientation_left_right).performClick();
		// Choosing an orientation closes the dialog at once.
		assertFalse(dialog.isShowing());
		GradientDrawable shown = drawnBackground(preview());
		assertEquals(Orientation.LEFT_RIGHT, shown.getOrientation());
		assertArrayEquals(ints(BLACK, RED), colours(shown));

		drag(R.id.sb_borderthickness, 0.6f);
		// The Keyboard Background border bar has a maximum of 5, as another test asserts, so 0.6
		// of the track is progress 3.
		assertEquals("3", ((TextView) view(R.id.txt_borderthickness)).getText().toString());
		assertEquals(3, field(preview(), BaseKeyboardView.class, "mKeyboardStrokeWidth"));
		drag(R.id.sb_cornerradius, 0.25f);
		assertEquals(10f, ((GradientDrawable) preview().getBackground()).getCornerRadius(), 0f);
		drag(R.id.sb_keygap, 0.5f);
		assertEquals(5, field(preview(), BaseKeyboardView.class, "keyGap"));

		// border colour: mode 1 of the colour editor previews the stroke, Save keeps it for the element
		click(R.id.ib_bordercolor);
		assertEquals("KeyboardBackground: Border Color", title());
		chooseColour(0, 1, 1);
		click(R.id.btn_saveclr);
		// The border colour button shows the saved colour as a drawable of two equal stops.
		assertArrayEquals(ints(RED, RED), colours((GradientDrawable) ((ImageButton) view(R.id.ib_bordercolor)).getDrawable()));

		// deleting the second colour leaves one and hides the orientation button
		ListView list = (ListView) view(R.id.lv_gradcolors);
		// The list row at index 1 is the second colour; it exists only because the list has been
		// laid out with both rows.
		list.getChildAt(1).findViewById(R.id.graditem_delcolor).performClick();
		assertArrayEquals(ints(BLACK, BLACK), colours(drawnBackground(preview())));
		assertEquals(View.GONE, view(R.id.themecustomizer_bgdetails_imgbtn_gradorientation).getVisibility());
	}

	@Test
	public void editingTextAndCandidateElementsPreviewsOnTheirOwnViews() throws Exception {
		open();
		pick("Key Primary Text");
		// Text elements have no gradient page and open straight on the colour editor, page 2.
		assertEquals(2, page());
		assertEquals("Key Primary Text", title());
		chooseColour(0, 1, 1);
		assertEquals(RED, textColour(preview()));
		drag(R.id.sb_alpha, 0.5f);
		assertEquals("128", ((TextView) view(R.id.tv_alpha)).getText().toString());
		// Alpha 128 is 0x80 in the top byte, so red 0xFFFF0000 becomes 0x80FF0000.
		assertEquals(0x80FF0000, textColour(preview()));

		screen.onBackPressed();
		pick("Candidate Text");
		chooseColour(0, 1, 1);
		assertEquals(RED, candidatePreview().getCurrentTextColor());

		screen.onBackPressed();
		pick("Candidate Background");
		assertEquals(View.GONE, view(R.id.themecustlayout_keygap).getVisibility());
		// Candidate Background has no key gap row, and its border bar goes up to 10, not 5.
		assertEquals(10, ((SeekBar) view(R.id.sb_borderthickness)).getMax());
		click(R.id.imgbtn_addgradcolor);
		chooseColour(0, 1, 1);
		assertArrayEquals(ints(BLACK, RED), colours((GradientDrawable) candidatePreview().getBackground()));
		click(R.id.btn_saveclr);
		click(R.id.themecustomizer_bgdetails_imgbtn_gradorientation);
		ShadowDialog.getLatestDialog().findViewById(R.id.themecustomizer_gradientorientation_bl_tr).performClick();
		assertEquals(Orientation.BL_TR, ((GradientDrawable) candidatePreview().getBackground()).getOrientation());
		// the per-corner editor: each bar sets one corner; the uniform radius drops to 0
		click(R.id.lbl_cornerradius);
		assertEquals(3, page());
		drag(R.id.sb_corner2, 0.5f);
		// GradientDrawable radii come in x, y pairs in the order top-left, top-right,
		// bottom-right, bottom-left, so the second corner bar at half its track sets both entries
		// of the top-right pair to 20.
		assertArrayEquals(new float[] { 0, 0, 20, 20, 0, 0, 0, 0 },
				((GradientDrawable) candidatePreview().getBackground()).getCornerRadii(), 0f);
		assertEquals(0, ((SeekBar) view(R.id.sb_cornerradius)).getProgress());
		screen.onBackPressed();
		assertEquals(1, page());
		// deleting the added colour repaints the candidate preview
		((ListView) view(R.id.lv_gradcolors)).getChildAt(1).findViewById(R.id.graditem_delcolor).performClick();
		assertArrayEquals(ints(BLACK, BLACK), colours((GradientDrawable) candidatePreview().getBackground()));
	}

	// ---- Job 3: Save stores what the keyboard reads; Reset and Back discard unsaved changes

	@Test
	public void saveStoresTheElementUnderTheKeysTheKeyboardReads() {
		open();
		pick("Key Background");
		click(R.id.imgbtn_addgradcolor);
		chooseColour(0, 1, 1);
		click(R.id.btn_saveclr);
		// Key Background's border bar has a maximum of 10, so 0.3 of it gives the 3 checked below.
		drag(R.id.sb_borderthickness, 0.3f);
		drag(R.id.sb_cornerradius, 0.25f);
		click(R.id.cb_stroke);
		assertEquals(View.VISIBLE, view(R.id.rlyt_strokecontainer).getVisibility());
		drag(R.id.sb_strokelen, 0.5f);
		drag(R.id.sb_strokegap, 0.25f);
		click(R.id.btn_bgsave);
		assertEquals(0, page());
		assertEquals(BLACK + ";" + RED + ";", prefs.getString("KeyBackground_Gradient", null));
		assertEquals("TOP_BOTTOM", prefs.getString("KeyBackground_GradientOrientation", null));
		assertEquals(Color.WHITE, prefs.getInt("KeyBackground_BorderColor", 0));
		assertEquals(3, prefs.getInt("KeyBackground_BorderWidth", 0));
		assertEquals(10, prefs.getInt("KeyBackground_CornerRadiusMain", 0));
		// The uniform radius of 10 is also written into all eight per-corner entries, each as a
		// float followed by a semicolon.
		assertEquals("10.0;10.0;10.0;10.0;10.0;10.0;10.0;10.0;", prefs.getString("KeyBackground_CornerRadii", null));
		assertTrue(prefs.getBoolean("KeyBackground_ChkStroke", false));
		assertEquals(10, prefs.getInt("KeyBackground_StrokeLen", 0));
		assertEquals(5, prefs.getInt("KeyBackground_StrokeGap", 0));
		// ThemeCustomized names the element that was just saved; a background element uses its
		// name alone, while a text colour gets a _Color suffix, as the next block shows.
		assertEquals("Key_Background", prefs.getString("ThemeCustomized", null));

		// a text colour is stored as <Element>_Color and signalled with that name
		pick("Key Secondary Text");
		chooseColour(0, 1, 1);
		click(R.id.btn_saveclr);
		assertEquals(RED, prefs.getInt("KeySecondaryText_Color", 0));
		assertEquals("Key_Secondary_Text_Color", prefs.getString("ThemeCustomized", null));
		assertEquals(0, page());
	}

	@Test
	public void resetAndBackDiscardUnsavedChanges() throws Exception {
		// These stored values are what Reset and Back must bring back.
		prefs.edit().putString("KeyBackground_Gradient", RED + ";").putInt("KeyBackground_BorderWidth", 2)
				.putInt("KeyPrimaryText_Color", RED).commit();
		open();
		pick("Key Background");
		click(R.id.imgbtn_addgradcolor);
		chooseColour(0, 0, 0);
		click(R.id.btn_saveclr);
		drag(R.id.sb_borderthickness, 0.8f);
		// The picked colour is shown on the preview's key background before anything is saved.
		assertArrayEquals(ints(RED, BLACK), colours(keyBackground(preview())));
		click(R.id.btn_bgreset);
		assertArrayEquals(ints(RED, RED), colours(keyBackground(preview())));
		assertEquals(1, ((ListView) view(R.id.lv_gradcolors)).getCount());
		// Reset reloads the stored border width of 2 into the bar, not just into the preview.
		assertEquals(2, ((SeekBar) view(R.id.sb_borderthickness)).getProgress());

		click(R.id.imgbtn_addgradcolor);
		chooseColour(0, 0, 0);
		click(R.id.btn_saveclr);
		// Back from the element page, without Save, drops the edits: the preview goes back to the
		// stored gradient and the preferences stay untouched.
		screen.onBackPressed();
		assertEquals(0, page());
		assertArrayEquals(ints(RED, RED), colours(keyBackground(preview())));
		assertEquals(RED + ";", prefs.getString("KeyBackground_Gradient", null));

		// the colour editor's Reset returns to the colour it opened with; Back drops the preview
		pick("Key Primary Text");
		chooseColour(0, 0, 0);
		assertEquals(BLACK, textColour(preview()));
		// Reset in the colour editor brings back the colour the editor opened with, which is the
		// stored red.
		click(R.id.btn_resetclr);
		assertEquals(RED, textColour(preview()));
		chooseColour(0, 0, 0);
		screen.onBackPressed();
		assertEquals(RED, textColour(preview()));
		assertEquals(RED, prefs.getInt("KeyPrimaryText_Color", 0));
	}

	// ---- Job 4: the running keyboard draws the saved custom theme, and saved changes reach it

	@Test
	public void customThemeChosenInSettingsIsDrawnAndSavedChangesReachTheRunningKeyboard() throws Exception {
		LanguageFixture.installEnglish(app);
		// The stored -16776961 is the int form of 0xFF0000FF, which is how the next assertion
		// writes it.
		prefs.edit().putString("KeyboardBackground_Gradient", RED + ";-16776961;").putInt("KeyPrimaryText_Color", 0xFF123456)
				.putString("CandidateBackground_Gradient", "-256;").commit();
		startKeyboard();
		KeyboardManager manager = KeyboardManager.getInstance();
		// The theme list row at position 12 is stored as the string "12"; the keyboard picks up
		// the change when it is shown again for the field.
		chooseThemeInSettings(12);
		assertEquals("12", prefs.getString("noema.keyboardtheme", null));
		returnToTheField();
		LatinKeyboardView keyboard = manager.getKeyboardView();
		CandidateView strip = manager.getCandidateView();
		assertArrayEquals(ints(RED, 0xFF0000FF), colours(drawnBackground(keyboard)));
		assertEquals(0xFF123456, textColour(keyboard));
		assertArrayEquals(ints(-256, -256), colours(drawnBackground(strip)));

		open();
		pick("Key Background");
		click(R.id.imgbtn_addgradcolor);
		chooseColour(0, 1, 1);
		click(R.id.btn_saveclr);
		click(R.id.btn_bgsave);
		// No key background was stored, so the saved gradient is the default black followed by the
		// added red, and it reaches the running keyboard at once.
		assertArrayEquals(ints(BLACK, RED), colours(keyBackground(keyboard)));
		pick("Key Primary Text");
		chooseColour(0, 1, 1);
		click(R.id.btn_saveclr);
		assertEquals(RED, textColour(keyboard));
		pick("Candidate Text");
		chooseColour(0, 0, 0);
		click(R.id.btn_saveclr);
		assertEquals(BLACK, field(strip, CandidateView.class, "textColor"));
		pick("Keyboard Background");
		click(R.id.imgbtn_addgradcolor);
		chooseColour(0, 0, 0);
		click(R.id.btn_saveclr);
		click(R.id.btn_bgsave);
		// The added black is appended after the two stored keyboard background colours.
		assertArrayEquals(ints(RED, 0xFF0000FF, BLACK), colours(drawnBackground(keyboard)));
	}

	// ---- rules the jobs rest on

	@Test
	public void savedChangesReachTheKeyboardOnlyWhileTheCustomThemeIsChosenAndEachSaveIsSignalled() throws Exception {
		LanguageFixture.installEnglish(app);
		startKeyboard();
		KeyboardManager manager = KeyboardManager.getInstance();
		// The text colour of whatever theme is active before the custom one is chosen.
		int before = textColour(manager.getKeyboardView());
		open();
		pick("Key Primary Text");
		chooseColour(0, 1, 1);
		click(R.id.btn_saveclr);
		// The save is written and signalled, but the running keyboard keeps its colour because the
		// custom theme is not the chosen one yet.
		assertEquals(before, textColour(manager.getKeyboardView()));
		assertEquals("Key_Primary_Text_Color", prefs.getString("ThemeCustomized", null));
		// choosing the custom theme afterwards shows the saved colour
		chooseThemeInSettings(12);
		returnToTheField();
		assertEquals(RED, textColour(manager.getKeyboardView()));
		// the customizer opens with the unread marker emptied, and the manager empties it after each
		// save, so saving the same element again and again reaches the keyboard each time
		open();
		pick("Key Primary Text");
		chooseColour(0, 0, 0);
		click(R.id.btn_saveclr);
		// The marker is already empty after the save, because the manager emptied it once it had
		// applied the change.
		assertEquals("", prefs.getString("ThemeCustomized", null));
		assertEquals(BLACK, textColour(manager.getKeyboardView()));
		pick("Key Primary Text");
		chooseColour(0, 1, 1);
		click(R.id.btn_saveclr);
		assertEquals(RED, textColour(manager.getKeyboardView()));
		// another theme drops the custom look
		chooseThemeInSettings(1);
		// Once another theme is chosen, the keyboard no longer draws the saved red text colour.
		assertNotEquals(RED, textColour(manager.getKeyboardView()));
	}

	@Test
	public void storedValuesAndTheirDefaults() throws Exception {
		GradientSettings fresh = new GradientSettings("KeyBackground", prefs);
		// Nothing is stored under KeyBackground here, so each field holds its default.
		assertEquals(Arrays.asList(String.valueOf(BLACK)), fresh.gradientColors);
		assertEquals(Orientation.TOP_BOTTOM, fresh.orientation);
		assertEquals(Color.WHITE, fresh.borderColor);
		assertEquals(1, fresh.borderWidth);
		assertEquals(2, fresh.keyGap);
		assertArrayEquals(new float[8], fresh.cornerRadii, 0f);
		// reset brings back the stored colours and values; the orientation chosen stays until saved
		fresh.gradientColors.add("-1");
		fresh.borderWidth = 7;
		fresh.cornerRadii[3] = 4;
		fresh.orientation = Orientation.BR_TL;
		// reset reloads the colours, border width and corner radii from preferences but keeps the
		// orientation, which only Save writes.
		fresh.reset();
		assertEquals(Arrays.asList(String.valueOf(BLACK)), fresh.gradientColors);
		assertEquals(1, fresh.borderWidth);
		assertEquals(0f, fresh.cornerRadii[3], 0f);
		assertEquals(Orientation.BR_TL, fresh.orientation);

		// the keyboard: one colour is drawn as two stops; an empty gradient is black;
		// a uniform corner radius wins over the per-corner radii
		open();
		ThemeCustomizer_TestKeyboardView v = preview();
		float[] radii = { 1, 1, 2, 2, 3, 3, 4, 4 };
		// A single colour "-1;" becomes two equal stops, and the uniform radius of 6 replaces the
		// per-corner radii passed in.
		v.createDrawable(ThemeElement.Key_Background, "-1;", Orientation.TOP_BOTTOM, 0, 1, 6, radii, false, 0, 0);
		assertArrayEquals(ints(-1, -1), colours(keyBackground(v)));
		assertEquals(6f, keyBackground(v).getCornerRadius(), 0f);
		// An empty gradient string is drawn as black in two stops, and with a uniform radius of 0
		// the per-corner radii are the ones applied.
		v.createDrawable(ThemeElement.Key_Background, "", Orientation.TOP_BOTTOM, 0, 1, 0, radii, false, 0, 0);
		assertArrayEquals(ints(BLACK, BLACK), colours(keyBackground(v)));
		assertArrayEquals(radii, keyBackground(v).getCornerRadii(), 0f);
	}

	@Test
	public void theOnlyGradientColourCannotBeDeletedAndOnlyTheKeyboardBackgroundHasAKeyGap() {
		open();
		pick("Keyboard Background");
		assertEquals(View.VISIBLE, view(R.id.themecustlayout_keygap).getVisibility());
		assertEquals(5, ((SeekBar) view(R.id.sb_borderthickness)).getMax());
		ListView list = (ListView) view(R.id.lv_gradcolors);
		// Deleting the only colour does nothing: the list keeps one row, still named Color 1.
		list.getChildAt(0).findViewById(R.id.graditem_delcolor).performClick();
		assertEquals(1, list.getCount());
		assertEquals("Color 1", ((TextView) list.getChildAt(0).findViewById(R.id.graditem_name)).getText().toString());
		screen.onBackPressed();
		pick("Key Background");
		assertEquals(View.GONE, view(R.id.themecustlayout_keygap).getVisibility());
		assertEquals(10, ((SeekBar) view(R.id.sb_borderthickness)).getMax());
	}

	@Test
	public void keyBackgroundKeepsItsSavedBorderAfterTheKeyboardBackground() {
		// A border width of 8 is above the Keyboard Background bar's maximum of 5 but inside Key
		// Background's maximum of 10, so opening Keyboard Background first must not clamp the
		// value that Key Background loads and saves.
		prefs.edit().putInt("KeyBackground_BorderWidth", 8).commit();
		open();
		pick("Keyboard Background");
		screen.onBackPressed();
		pick("Key Background");
		assertEquals(8, ((SeekBar) view(R.id.sb_borderthickness)).getProgress());
		click(R.id.btn_bgsave);
		assertEquals(8, prefs.getInt("KeyBackground_BorderWidth", 0));
	}

	@Test
	public void gridWithPaddingHoldsThePickerOnTheGrid() {
		ThemeCustomizer_ColorPickerGrid grid = new ThemeCustomizer_ColorPickerGrid(app,
				Robolectric.buildAttributeSet().addAttribute(android.R.attr.padding, "10px").build());
		float[] at = new float[2];
		grid.setChangeListener((x, y) -> { at[0] = x; at[1] = y; });
		grid.measure(View.MeasureSpec.makeMeasureSpec(120, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(120, View.MeasureSpec.EXACTLY));
		grid.layout(0, 0, 120, 120);
		grid.draw(new Canvas(Bitmap.createBitmap(120, 120, Bitmap.Config.ARGB_8888)));
		touch(grid, MotionEvent.ACTION_DOWN, 0, 0);
		// The listener gets fractions from 0 to 1, so the top-left padding gives (0, 0) and the
		// bottom-right padding gives (1, 1).
		assertArrayEquals(new float[] { 0, 0 }, at, 0f);
		touch(grid, MotionEvent.ACTION_UP, 120, 120);
		assertArrayEquals(new float[] { 1, 1 }, at, 0f);
	}

	@Test
	public void hueBarRunsBottomToTopAndTheGridGivesSaturationAcrossAndValueDown() {
		open();
		pick("Key Primary Text");
		SeekBar hue = (SeekBar) view(R.id.huebar);
		View grid = view(R.id.mycolorpickergrid);
		assertTrue(hue.getHeight() > hue.getWidth());
		touch(hue, MotionEvent.ACTION_DOWN, 1, 0);
		// A touch at the top of the bar gives the highest hue, 359, and a touch two thirds of the
		// way down gives about one third of that, 120; below the bar it holds at 0.
		assertEquals(359, hue.getProgress());
		touch(hue, MotionEvent.ACTION_MOVE, 1, hue.getHeight() * 2 / 3f);
		assertEquals(120, hue.getProgress());
		touch(hue, MotionEvent.ACTION_UP, 1, hue.getHeight() * 2);
		assertEquals(0, hue.getProgress());
		// touches beyond the grid are held at its edges: right/bottom is the full hue, left is white
		chooseColour(1 / 3f, 1, 1);
		// A touch beyond the bottom-right corner is held at saturation 1 and value 1, so hue 120
		// saves as pure green 0xFF00FF00.
		touch(grid, MotionEvent.ACTION_UP, grid.getWidth() + 50, grid.getHeight() + 50);
		click(R.id.btn_saveclr);
		assertEquals(0xFF00FF00, prefs.getInt("KeyPrimaryText_Color", 0));
		pick("Key Primary Text");
		// x = −50 is held at saturation 0 and the bottom edge is full value, which gives white.
		touch(grid, MotionEvent.ACTION_UP, -50, grid.getHeight());
		click(R.id.btn_saveclr);
		assertEquals(Color.WHITE, prefs.getInt("KeyPrimaryText_Color", 0));
	}
}
