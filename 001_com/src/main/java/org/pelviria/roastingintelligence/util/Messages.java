package org.pelviria.roastingintelligence.util;

import java.lang.reflect.Method;
import java.text.MessageFormat;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Gettext-style translations over the compiled {@code Messages} bundles of the default package. The
 * keys are the English texts; a key that no bundle holds is returned as it is.
 */
public final class Messages {
    private static final Log _log = LogFactory.getLog(Messages.class);

    private static final String BASE_NAME = "Messages";
    private static final String CONTEXT_SEPARATOR = "\u0004";

    private Messages() {
    }

    /** Shown when the server refuses the stored credentials. */
    public static final String PASSWORD_FORGOTTEN_MESSAGE = m_("Wrong username and/or password!");

    /** The bundle of the default locale. */
    public static ResourceBundle getBundle() {
        return ResourceBundle.getBundle(BASE_NAME, Locale.getDefault());
    }

    public static String m_(String msgid) {
        try {
            return getBundle().getString(msgid);
        } catch (MissingResourceException | ClassCastException ex) {
            return msgid;
        }
    }

    public static String m_(String pattern, Object... args) {
        return MessageFormat.format(m_(pattern), args);
    }

    /** The translated text of an enum constant, e.g. a unit's symbol. */
    public static String m_(Enum<?> value) {
        return m_(value.toString());
    }

    /** The plural form for n, chosen by the translating bundle's own rule; n also fills {0}. */
    public static String p_(String singular, String plural, int n) {
        String text = n == 1 ? singular : plural;
        for (ResourceBundle bundle = getBundle(); bundle != null; bundle = parentOf(bundle)) {
            Object found = lookup(bundle, singular);
            if (found instanceof String[]) {
                String[] forms = (String[]) found;
                text = forms[(int) Math.min(pluralIndex(bundle, n), forms.length - 1)];
                break;
            } else if (found != null) {
                text = found.toString();
                break;
            }
        }
        return MessageFormat.format(text, n);
    }

    /** The translation of msgid in the given context. */
    public static String c_(String context, String msgid) {
        String translated = m_(context + CONTEXT_SEPARATOR + msgid);
        return translated.startsWith(context + CONTEXT_SEPARATOR) ? msgid : translated;
    }

    /** A bundle from each constant's name to its translated text, for view texts such as %CELSIUS. */
    public static ResourceBundle forEnum(Class<? extends Enum<?>> type) {
        final Map<String, String> texts = new LinkedHashMap<>();
        for (Enum<?> constant : type.getEnumConstants()) {
            texts.put(constant.name(), m_(constant));
        }
        return new ResourceBundle() {
            @Override
            protected Object handleGetObject(String key) {
                return texts.get(key);
            }

            @Override
            public Enumeration<String> getKeys() {
                return Collections.enumeration(texts.keySet());
            }
        };
    }

    private static ResourceBundle parentOf(ResourceBundle bundle) {
        try {
            Method method = bundle.getClass().getMethod("getParent");
            return (ResourceBundle) method.invoke(bundle);
        } catch (ReflectiveOperationException ex) {
            return null;
        }
    }

    private static Object lookup(ResourceBundle bundle, String key) {
        try {
            return bundle.getClass().getMethod("lookup", String.class).invoke(bundle, key);
        } catch (ReflectiveOperationException ex) {
            _log.debug("No lookup in " + bundle.getClass().getName(), ex);
            return null;
        }
    }

    private static long pluralIndex(ResourceBundle bundle, long n) {
        try {
            return (Long) bundle.getClass().getMethod("pluralEval", long.class).invoke(null, n);
        } catch (ReflectiveOperationException ex) {
            return n == 1 ? 0 : 1;
        }
    }
}
