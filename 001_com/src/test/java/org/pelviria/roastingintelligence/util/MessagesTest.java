/*
 * Checks the Messages lookups under changed default locales. m_ translates a key or gives the key
 * back unchanged, and fills {0} with an argument. p_ picks a singular or plural text by count, and
 * c_ looks a text up within a context. Each test sets the default locale itself, and the saved
 * locale is restored after each one so later tests see the JVM's own default.
 */
package org.pelviria.roastingintelligence.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.util.Locale;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class MessagesTest {
    /**
     * JUnit creates a new instance for each test method by default, so this holds the default as
     * it was before that test changed it.
     */
    private final Locale _default = Locale.getDefault();

    @AfterEach
    void restoreLocale() {
        Locale.setDefault(_default);
    }

    @Test
    void translatesThroughTheLocaleBundleAndFallsBackToTheKey() {
        Locale.setDefault(Locale.GERMAN);
        // Only shows that the German bundle supplies some translation; it does not pin the German
        // text.
        assertNotEquals("Cancel", Messages.m_("Cancel"));
        Locale.setDefault(new Locale("cs"));
        assertEquals("Zrušit", Messages.m_("Cancel"));
        // A key that no bundle translates comes back as the key itself.
        assertEquals("No bundle holds this key", Messages.m_("No bundle holds this key"));
        // The {0} placeholder is filled with the argument, giving "7 left" for 7.
        assertEquals("7 left", Messages.m_("{0} left", 7));
    }

    @Test
    void pluralFormsFollowTheBundleRule() {
        Locale.setDefault(Locale.ENGLISH);
        // Under English a count of 1 takes the singular form and 3 takes the plural, each with {0}
        // replaced by the count.
        assertEquals("+1 day", Messages.p_("+{0} day", "+{0} days", 1));
        assertEquals("+3 days", Messages.p_("+{0} day", "+{0} days", 3));
        Locale.setDefault(new Locale("cs"));
        String singular = "An unsynchronized file is still waiting for upload!";
        String plural = "{0} unsynchronized files are still waiting for upload!";
        // The Czech rule chooses among three forms: count 1 gives a text without the number, and 3
        // and 5 each give a different plural text.
        assertEquals("Nesynchronizovaný soubor stále čeká na nahrání!", Messages.p_(singular, plural, 1));
        assertEquals("3 nesynchronizovaných souborů stále čeká na nahrání!", Messages.p_(singular, plural, 3));
        assertEquals("5 nesynchronizované soubory stále čekají na nahrání!", Messages.p_(singular, plural, 5));
    }

    @Test
    void contextsAreLookedUpWithTheirSeparator() {
        Locale.setDefault(Locale.GERMAN);
        assertEquals("Hochformat", Messages.c_("Orientation", "Portrait"));
        // An unknown context falls back to the bare text, the same way m_ falls back to its key.
        assertEquals("Unknown context text", Messages.c_("nowhere", "Unknown context text"));
    }
}
