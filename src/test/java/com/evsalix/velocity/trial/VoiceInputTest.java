/*
 * Tests voice input end to end: the keyboard finds a speech recogniser and the languages it
 * supports, a long press on ',' starts recognition, and the chosen result comes back through
 * ActivityHelper and a choice dialog into the field. setUp installs English, resets the static
 * voiceLanguageSupported flag, and registers a real ServiceHelper's binder so that bindService
 * reaches it. Tests set up the recogniser and its language answer before startKeyboard, because
 * the flag is checked right after the keyboard starts. Recognition is simulated by building
 * ActivityHelper from the intent the keyboard started and handing the recogniser's result to it
 * with receiveResult.
 */
package com.evsalix.velocity.trial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.inputmethodservice.Keyboard;
import android.os.Bundle;
import android.os.Looper;
import android.speech.RecognizerIntent;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;
import android.view.inputmethod.InputMethodSubtype;
import android.widget.EditText;
import android.widget.ImageButton;

import com.android.internal.infra.AndroidFuture;
import com.android.internal.view.IInputMethodManager;
import com.android.internal.inputmethod.IInputMethodPrivilegedOperations;
import com.android.internal.inputmethod.InputMethodPrivilegedOperations;
import com.android.internal.inputmethod.InputMethodPrivilegedOperationsRegistry;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;

import com.google.android.voiceime.ActivityHelper;
import com.google.android.voiceime.ServiceHelper;

import unnamed.KeyboardManager;

/** Issue 10: voice input through the recogniser, which the run stands in for as Android's host would. */
@RunWith(RobolectricTestRunner.class)
public class VoiceInputTest {
	private Application app;
	private VelocityIMETrial ime;
	private LatinKeyboardView keyboard;
	private EditText field;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		LanguageFixture.installEnglish(app);
		// The flag is static, so it is reset both here and in tearDown to keep one test's language
		// answer out of the next.
		VelocityIMETrial.voiceLanguageSupported = false;
		// The bound ServiceHelper, as Android would create it for bindService.
		ServiceHelper helper = Robolectric.buildService(ServiceHelper.class).create().get();
		// Registers the binder from onBind for the ServiceHelper component, so a bindService for
		// that component connects to this instance.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ServiceHelper.class),
				helper.onBind(new Intent(app, ServiceHelper.class)));
	}

	@After
	public void tearDown() {
		if (ime != null) {
			ime.onDestroy();
		}
		VelocityIMETrial.voiceLanguageSupported = false;
	}

	/** A recogniser app is installed: its activity handles the speech intent. */
	private void installRecogniser() {
		ResolveInfo info = new ResolveInfo();
		info.activityInfo = new ActivityInfo();
		info.activityInfo.packageName = "org.example.recogniser";
		info.activityInfo.name = "org.example.recogniser.Recognise";
		// Makes the speech intent resolve to this activity;
		// voiceKeyNeedsSupportedLanguageAndRecogniser later removes it again by package name.
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), info);
	}

	/** The recogniser answers the language-details broadcast with these languages. */
	private void answerLanguages(final String... languages) {
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// getResultExtras(true) creates the result bundle if there is none yet, and the
				// language list is put into it for the broadcast's sender to read.
				Bundle extras = getResultExtras(true);
				extras.putStringArrayList(RecognizerIntent.EXTRA_SUPPORTED_LANGUAGES, new ArrayList<>(Arrays.asList(languages)));
			}
		}, new IntentFilter(RecognizerIntent.ACTION_GET_LANGUAGE_DETAILS), Context.RECEIVER_EXPORTED);
	}

	/** Creates the keyboard, shows it on a text field as Android does. */
	private void startKeyboard() {
		// tearDown first destroys any previous service and resets the flag, so this can be called
		// a second time within one test. Each call also builds a fresh activity and field.
		tearDown();
		field = new EditText(Robolectric.buildActivity(Activity.class).setup().get());
		ime = AppHost.showKeyboard(field);
		keyboard = KeyboardManager.getInstance().getKeyboardView();
		// Idling the main looper runs what the keyboard start posted, including the language
		// query, before the test checks the flag.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Long-presses the ',' key: the keyboard view's long-press handler for it. */
	private void longPressComma() {
		for (Keyboard.Key key : keyboard.getKeyboard().getKeys()) {
			if (key.codes[0] == ',') {
				// Calls the view's popup handler directly for every key whose primary code is ','.
				keyboard.openPopupKeyboard(key);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The ActivityHelper start among the activities started so far (the keyboard also opens its own screens). */
	private Intent startedHelper() {
		// Drains the started activities until it finds ActivityHelper; any activities passed over
		// are consumed, so a later call will not see them. It returns null if there are none.
		for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null;) {
			if (ActivityHelper.class.getName().equals(next.getComponent().getClassName())) {
				return next;
			}
		}
		return null;
	}

	/** The recogniser activity that ActivityHelper started, answered with these results. */
	private ActivityHelper recognise(String... results) {
		Intent started = startedHelper();
		assertNotNull("ActivityHelper started", started);
		// The helper is built from the exact intent the keyboard sent, and setup runs its
		// lifecycle, during which it starts the speech recogniser for a result.
		ActivityHelper helper = Robolectric.buildActivity(ActivityHelper.class, started).setup().get();
		ShadowActivity.IntentForResult request = shadowOf(helper).getNextStartedActivityForResult();
		assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, request.intent.getAction());
		Intent data = new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(Arrays.asList(results)));
		// The recogniser's answer is RESULT_OK with the results, in order, in EXTRA_RESULTS; the
		// looper is then idled so the choice dialog is shown.
		shadowOf(helper).receiveResult(request.intent, Activity.RESULT_OK, data);
		shadowOf(Looper.getMainLooper()).idle();
		return helper;
	}

	/** The keyboard comes back on the field. */
	private void keyboardComesBack() {
		// Restarts the input view on the same editor with restarting true; every test reads the
		// field only after this step.
		ime.onStartInputView(ime.getCurrentInputEditorInfo(), true);
		shadowOf(Looper.getMainLooper()).idle();
	}

	// Job 1 and 2: the voice key is there, recognition runs, the chosen result is typed in.
	@Test
	public void voiceKeyRecognisesAndCommitsTheChosenResult() {
		installRecogniser();
		answerLanguages("en-US", "de-DE");
		startKeyboard();
		assertTrue(VelocityIMETrial.voiceLanguageSupported);
		// the keys that offer it draw the mic
		keyboard.draw(new Canvas(Bitmap.createBitmap(keyboard.getWidth(), keyboard.getHeight(), Bitmap.Config.ARGB_8888)));
		longPressComma();
		recognise("hello world", "hello word");
		AlertDialog choices = ShadowAlertDialog.getLatestAlertDialog();
		// The dialog lists the results in the order given, so item 1 is "hello word". In the empty
		// field it is committed capitalised, as "Hello word".
		assertEquals("hello word", choices.getListView().getAdapter().getItem(1));
		shadowOf(choices).clickOnItem(1);
		shadowOf(Looper.getMainLooper()).idle();
		keyboardComesBack();
		assertEquals("Hello word", field.getText().toString());
	}

	// Job 2: a result put after a word gets a space before it and keeps its case.
	@Test
	public void resultAfterAWordIsSpacedAndNotCapitalised() {
		installRecogniser();
		answerLanguages("en-US");
		startKeyboard();
		field.setText("I said");
		field.setSelection(6);
		longPressComma();
		recognise("hello");
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		shadowOf(Looper.getMainLooper()).idle();
		keyboardComesBack();
		assertEquals("I said hello", field.getText().toString());
	}

	// Job 2: cancelling the choice, or the recogniser, commits nothing.
	@Test
	public void cancelledRecognitionCommitsNothing() {
		installRecogniser();
		answerLanguages("en-GB");
		startKeyboard();
		longPressComma();
		recognise("hello");
		// The choice dialog is dismissed without picking, so nothing is committed.
		ShadowAlertDialog.getLatestAlertDialog().cancel();
		shadowOf(Looper.getMainLooper()).idle();
		keyboardComesBack();
		assertEquals("", field.getText().toString());

		longPressComma();
		// Second path: this time the recogniser itself returns RESULT_CANCELED with no data, and
		// the helper finishes.
		ActivityHelper helper = Robolectric.buildActivity(ActivityHelper.class, startedHelper()).setup().get();
		shadowOf(helper).receiveResult(shadowOf(helper).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(helper.isFinishing());
		keyboardComesBack();
		assertEquals("", field.getText().toString());
	}

	// Job 1: a language the recogniser does not list shows no voice key; without a recogniser the key says so.
	@Test
	public void voiceKeyNeedsSupportedLanguageAndRecogniser() {
		installRecogniser();
		answerLanguages("de-DE", "fr-FR");
		startKeyboard();
		// Neither listed language is English, so the long press starts no helper and binds no
		// service.
		assertFalse(VelocityIMETrial.voiceLanguageSupported);
		longPressComma();
		assertNull(startedHelper());
		assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());

		// With the recogniser removed and en-US answered, the flag is true, but the long press
		// only shows the toast.
		shadowOf(app.getPackageManager()).removeResolveInfosForIntent(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), "org.example.recogniser");
		answerLanguages("en-US");
		startKeyboard();
		assertTrue(VelocityIMETrial.voiceLanguageSupported);
		longPressComma();
		assertNull(startedHelper());
		assertEquals("Google Voice Input is not present on this device, Please download it from Google Play",
				ShadowToast.getTextOfLatestToast());
	}

	// Job 2: with a voice input method enabled, the keyboard switches to it instead.
	@Test
	public void enabledVoiceImeIsSwitchedTo() throws Exception {
		ResolveInfo service = new ResolveInfo();
		service.serviceInfo = new ServiceInfo();
		service.serviceInfo.packageName = "com.google.android.voicesearch";
		service.serviceInfo.name = "com.google.android.voicesearch.ime.VoiceInputMethodService";
		// A voice input method with one subtype in "voice" mode, listed as the only enabled input
		// method.
		InputMethodSubtype voice = new InputMethodSubtype.InputMethodSubtypeBuilder().setSubtypeMode("voice").build();
		InputMethodInfo voiceIme = new InputMethodInfo(service, false, null, Arrays.asList(voice), 0, false);
		shadowOf(app.getSystemService(InputMethodManager.class)).setEnabledInputMethodInfoList(Arrays.asList(voiceIme));
		answerLanguages("en-US");
		startKeyboard();
		final String[] switchedTo = new String[1];
		InputMethodPrivilegedOperations ops = new InputMethodPrivilegedOperations();
		ops.set(new IInputMethodPrivilegedOperations.Default() {
			@Override
			public void setInputMethodAndSubtype(String id, InputMethodSubtype subtype, AndroidFuture future) {
				switchedTo[0] = id;
				future.complete(null);
			}
		});
		// The operations are registered under the IME window's token, which is how the service's
		// privileged calls are looked up.
		InputMethodPrivilegedOperationsRegistry.put(ime.getWindow().getWindow().getAttributes().token, ops);
		// The system's input method manager lists the voice subtype as enabled.
		Class<?> invoker = Class.forName("android.view.inputmethod.IInputMethodManagerGlobalInvoker");
		final Object system = ReflectionHelpers.callStaticMethod(invoker, "getService");
		// Swaps the cached global IInputMethodManager for a proxy:
		// getEnabledInputMethodSubtypeList returns the voice subtype, and every other method is
		// forwarded to the real service. The finally block puts the real one back for later tests.
		ReflectionHelpers.setStaticField(invoker, "sServiceCache", Proxy.newProxyInstance(IInputMethodManager.class.getClassLoader(),
				new Class<?>[] { IInputMethodManager.class }, (proxy, method, args) -> method.getName()
						.equals("getEnabledInputMethodSubtypeList") ? Arrays.asList(voice) : method.invoke(system, args)));
		try {
			longPressComma();
		} finally {
			ReflectionHelpers.setStaticField(invoker, "sServiceCache", system);
		}
		assertEquals(voiceIme.getId(), switchedTo[0]);
		// Switching to the voice input method replaces the recogniser path, so no helper is
		// started.
		assertNull(startedHelper());
	}

	// Job 3: the connectivity listener enables and disables the voice key with the network.
	@Test
	public void voiceKeyFollowsTheNetwork() {
		installRecogniser();
		answerLanguages("en-US");
		startKeyboard();
		longPressComma();
		// micButton is read after the long press.
		ImageButton mic = ReflectionHelpers.getField(ime, "micButton");
		network(false);
		assertFalse(mic.isEnabled());
		network(true);
		assertTrue(mic.isEnabled());
	}

	private void network(boolean connected) {
		ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
		// Sets a WIFI network as the active one, connected or disconnected, then broadcasts
		// CONNECTIVITY_ACTION and idles the looper so the keyboard's receiver runs before the
		// assertion.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED
				: NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, connected));
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
	}
}
