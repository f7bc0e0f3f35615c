/*
 * Makes sure the texts used by the FXML views resolve. Every "%key" attribute in the component and
 * layout views must exist in the combined view bundle with a non-blank value. Lookups also
 * translate unit names and fall back to the key itself when no text exists.
 */
package com.pelviria.roastingintelligence.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelviria.util.model.Unit;

import java.io.File;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.pelviria.roastingintelligence.util.Messages;
import org.pelviria.roastingintelligence.util.MultiResourceBundle;

class ViewTextsTest {

	/**
	 * Merges the message bundle with the Unit enum texts and wraps the result in the fail-safe
	 * bundle, which the last test shows returning a missing key unchanged.
	 */
	private static ResourceBundle viewBundle() {
		return new JavaFxUtil.FailSafeResourceBundle(new MultiResourceBundle(Messages.getBundle(), Messages.forEnum(Unit.class)));
	}

	@Test
	void everyPercentKeyOfTheViewsHasText() throws Exception {
		TreeSet<String> keys = new TreeSet<>();
		// Captures the key after % inside a double-quoted attribute value; for example,
		// text="%Auto" yields Auto.
		Pattern percentKey = Pattern.compile("=\"%([^\"]+)\"");
		for (String folder : new String[] { "components", "layout" }) {
			// The folder is also a test package, so every class path entry holding it is read.
			for (URL url : Collections.list(getClass().getClassLoader().getResources("com/pelviria/roastingintelligence/ui/" + folder))) {
				// Each resource must be a plain directory, since File(URI) only accepts file:
				// URIs.
				for (File view : new File(url.toURI()).listFiles((d, n) -> n.endsWith(".fxml"))) {
					Matcher m = percentKey.matcher(Files.readString(view.toPath(), StandardCharsets.UTF_8));
					while (m.find()) {
						keys.add(m.group(1));
					}
				}
			}
		}
		// Guards against a vacuous pass. If no view files were found, the key set would be empty
		// and the loop below would check nothing.
		assertTrue(keys.contains("Auto"), "component views read: " + keys);
		ResourceBundle bundle = viewBundle();
		for (String key : keys) {
			assertTrue(bundle.containsKey(key), key);
			assertFalse(bundle.getString(key).isBlank(), key);
		}
	}

	@Test
	void translatesUnitNamesAndFallsBackToKey() {
		Locale before = Locale.getDefault();
		// The default locale is switched so the German texts are loaded, and it is restored in
		// finally so later tests are unaffected.
		Locale.setDefault(Locale.GERMAN);
		try {
			ResourceBundle bundle = viewBundle();
			assertNotEquals("Channel", bundle.getString("Channel"));
			assertEquals(Messages.m_(Unit.CELSIUS), bundle.getString("CELSIUS"));
			assertEquals("No such text", bundle.getString("No such text"));
		} finally {
			Locale.setDefault(before);
		}
	}
}
