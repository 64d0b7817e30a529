package com.evsalix.velocity.trial;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.robolectric.shadows.ShadowStatFs;

import unnamed.AppSettings;

/**
 * Leaves the app's data directory as a first run and a finished language download would leave it: the
 * language archive cannot be decrypted here (its key is hidden), so its files are written in the engine's
 * formats (src/main/c/velocity_jni.c) and the download's success path is then run through AppSettings.
 */
public final class LanguageFixture {
	/** A small English word list, most frequent first. */
	public static final String[] ENGLISH = { "the", "this", "that", "they", "then", "there", "these", "thing",
			"think", "to", "and", "is", "it", "in", "of", "hello", "help", "world", "word", "work", "good", "going",
			"quick", "brown", "fox", "jumps", "over", "lazy", "dog" };

	private LanguageFixture() {
	}

	/** Empties the data directory and the app's shared state, as on a fresh install. */
	public static void clean(Context context) throws Exception {
		deleteTree(new File(AppSettings.dataDirectory));
		new File(AppSettings.dataDirectory).mkdirs();
		// a device with room on its data partition (Robolectric reports none by default)
		ShadowStatFs.registerStats(AppSettings.dataDirectory, 1000, 1000, 1000);
		context.getSharedPreferences("noema2", Context.MODE_PRIVATE).edit().clear().commit();
		context.getSharedPreferences("", Context.MODE_PRIVATE).edit().clear().commit();
		Field settings = VelocityIMETrial.class.getDeclaredField("appSettings");
		settings.setAccessible(true);
		settings.set(null, null);
	}

	/** Cleans, then installs a language folder of its own name with the given words and makes it current. */
	public static AppSettings install(Context context, String name, String code, String keymap, String layouts,
			String... words) throws Exception {
		clean(context);
		Files.copy(new File("src/main/assets/Velocity.ini").toPath(), new File(AppSettings.iniPath).toPath());
		return add(context, name, code, keymap, layouts, true, words);
	}

	/** English on the QWERTY layout with the small word list. */
	public static AppSettings installEnglish(Context context) throws Exception {
		return install(context, "english", "en", "androidlatinqwerty", "QWERTY", ENGLISH);
	}

	/** Adds one more language as its download would; the first one added is made current. */
	public static AppSettings add(Context context, String name, String code, String keymap, String layouts,
			boolean select, String... words) throws IOException {
		File folder = new File(AppSettings.dataDirectory + name);
		folder.mkdirs();
		write(new File(folder, name + AppSettings.iniExtension), "Name=" + name + "\nLanguage=" + code + "\nKeymaps="
				+ keymap + "\nLayouts=" + layouts + "\nHasCustomFont=0\nVersion=3\n");
		write(new File(folder, code + ".vic"), String.join("\n", words) + "\n");
		AppSettings app = VelocityIMETrial.getAppSettings(context);
		app.installLanguage(name);
		if (select) {
			app.selectLanguage(name);
			app.setSpellcheck(true);
			app.updateActiveFile();
			SharedPreferences prefs = context.getSharedPreferences("noema2", Context.MODE_PRIVATE);
			prefs.edit().putBoolean("noema.download", true).putString("noema.activecontext", name)
					.putString("noema.activekeymap", app.getActiveKeymap())
					.putString("noema.activecontextcode", app.getActiveEntry()).commit();
		}
		return app;
	}

	public static void write(File file, String text) throws IOException {
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	public static void deleteTree(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteTree(child);
			}
		}
		file.delete();
	}
}
