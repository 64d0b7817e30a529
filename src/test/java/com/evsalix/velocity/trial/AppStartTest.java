/*
 * Checks both entry points through AppHost, each after LanguageFixture.clean on the application,
 * by comparing the texts and key labels that AppHost collects with the expected strings.
 */
package com.evsalix.velocity.trial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** The start: the launcher shows its first step, and the keyboard service shows the default layout's letters. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

	@Test
	public void mainScreenShowsTheLicenceAgreementFirst() throws Exception {
		LanguageFixture.clean(RuntimeEnvironment.getApplication());
		List<String> texts = AppHost.startMainScreen();
		// Index 0 is the dialog's first text, because startMainScreen puts a showing dialog's
		// texts before the screen's own.
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.DIALOG_EULA_LICENSE_ID_title), texts.get(0));
	}

	@Test
	public void keyboardShowsTheLettersOfTheDefaultLayout() throws Exception {
		LanguageFixture.clean(RuntimeEnvironment.getApplication());
		String keys = String.join(" ", AppHost.startKeyboard());
		// startKeyboard gives keys without a label a bracketed code, so only the plain letter runs
		// are matched.
		assertTrue(keys, keys.startsWith("q w e r t y u i o p a s d f g h j k l"));
		assertTrue(keys, keys.contains("z x c v b n m"));
	}
}
