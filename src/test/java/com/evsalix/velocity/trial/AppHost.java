package com.evsalix.velocity.trial;

import android.app.Activity;
import android.app.Dialog;
import android.os.Binder;
import android.os.IBinder;
import android.os.Looper;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethod;
import android.widget.EditText;
import android.widget.TextView;
import android.inputmethodservice.Keyboard;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.internal.TextListener;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import server.ServerStandIn;
import unnamed.AppSettings;

/**
 * The start: Robolectric, the host, creates MainScreen and the keyboard service from their classes as Android
 * does and runs them; what they show is printed. Run by the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {

	/** The app's data directory, which Android makes when it installs the app. */
	public static void install() {
		new File(AppSettings.dataDirectory).mkdirs();
	}

	private static ServerStandIn server;

	/**
	 * (Re)starts the server stand-in on 127.0.0.1, serving the given folder, at the port of velocity.baseUrl,
	 * the setting that AppSettings.baseUrl reads (the build sets it for tests and the start).
	 */
	public static ServerStandIn startServer(File folder) throws Exception {
		if (server != null) {
			server.stop();
		}
		server = new ServerStandIn(URI.create(System.getProperty("velocity.baseUrl")).getPort(), folder);
		return server;
	}

	/** Starts the launcher activity and returns the texts it shows, its dialog's first. */
	public static List<String> startMainScreen() {
		install();
		MainScreen screen = Robolectric.buildActivity(MainScreen.class).setup().get();
		List<String> texts = new ArrayList<>();
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			texts.addAll(texts(dialog.getWindow().getDecorView()));
		}
		texts.addAll(texts(screen.getWindow().getDecorView()));
		return texts;
	}

	/** Creates the keyboard service, starts it on a plain text field and returns the labels of its keyboard. */
	public static List<String> startKeyboard() {
		install();
		VelocityIMETrial ime = Robolectric.buildService(VelocityIMETrial.class).create().get();
		View input = ime.onCreateInputView();
		ime.setInputView(input);
		ime.setCandidatesView(ime.onCreateCandidatesView());
		Activity editor = Robolectric.buildActivity(Activity.class).setup().get();
		EditText field = new EditText(editor);
		editor.setContentView(field);
		field.requestFocus();
		startInput(ime, field, InputType.TYPE_CLASS_TEXT);
		List<String> labels = new ArrayList<>();
		for (Keyboard.Key key : ((BaseKeyboardView) input).getKeyboard().getKeys()) {
			labels.add(key.label == null ? "[" + key.codes[0] + "]" : key.label.toString());
		}
		return labels;
	}

	/** Creates the keyboard service with its window shown as Android shows it, started on the given field. */
	public static VelocityIMETrial showKeyboard(EditText field) {
		VelocityIMETrial ime = Robolectric.buildService(VelocityIMETrial.class).create().get();
		// the window token Android gives the keyboard's window (attachToken needs a display area here)
		ReflectionHelpers.callInstanceMethod(ime.getWindow(), "setToken", ReflectionHelpers.ClassParameter.from(IBinder.class, new Binder()));
		ime.setInputView(ime.onCreateInputView());
		ime.setCandidatesView(ime.onCreateCandidatesView());
		startInput(ime, field, InputType.TYPE_CLASS_TEXT);
		ime.showWindow(true);
		return ime;
	}

	/** Binds the service to a text field of the given input type as Android does, and starts its input view. */
	public static EditorInfo startInput(VelocityIMETrial ime, EditText field, int inputType) {
		field.setInputType(inputType);
		EditorInfo info = new EditorInfo();
		InputConnection connection = field.onCreateInputConnection(info);
		((InputMethod) ime.onCreateInputMethodInterface()).startInput(connection, info);
		ime.onStartInputView(info, false);
		awaitTrialCheck(ime);
		return info;
	}

	/**
	 * Waits for the answer to the trial check that the keyboard starts with each field (refused here): it hides
	 * the keyboard and opens the settings screen once, so it must land before the caller goes on, never in a later
	 * step or test.
	 */
	public static void awaitTrialCheck(VelocityIMETrial ime) {
		await(() -> !(boolean) ReflectionHelpers.getField(ime, "evaluationRunning"));
	}

	/** Runs the main looper, where the app's background tasks post their answers, until the condition holds. */
	public static void await(BooleanSupplier done) {
		for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(done.getAsBoolean());
	}

	/** Runs the main looper and the app's worker threads (engine, gestures) until they are quiet. */
	public static void settle() {
		for (int i = 0; i < 3; i++) {
			for (Looper looper : ShadowLooper.getAllLoopers()) {
				if (looper != Looper.getMainLooper() && looper.getThread().isAlive()) {
					shadowOf(looper).idle();
				}
			}
			ShadowLooper.idleMainLooper(150, TimeUnit.MILLISECONDS);
		}
	}

	/** The texts a user sees in a view and its visible children, in order. */
	public static List<String> texts(View view) {
		List<String> texts = new ArrayList<>();
		collect(view, texts);
		return texts;
	}

	private static void collect(View view, List<String> texts) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			texts.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), texts);
			}
		}
	}

	@Test
	public void run() throws Exception {
		startServer(new File("stubs/server-data"));
		System.out.println("MainScreen shows:");
		for (String text : startMainScreen()) {
			System.out.println("  " + text);
		}
		System.out.println("The keyboard on a plain text field shows:");
		System.out.println("  " + String.join(" ", startKeyboard()));
	}

	public static void main(String[] args) {
		JUnitCore core = new JUnitCore();
		core.addListener(new TextListener(System.out));
		System.exit(core.run(AppHost.class).wasSuccessful() ? 0 : 1);
	}
}
