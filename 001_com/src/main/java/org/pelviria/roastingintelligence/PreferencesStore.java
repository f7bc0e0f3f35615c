/*
 * Maps named settings between a Preferences node and the AppModel. load reads each key into the
 * model, using a default when the key is absent, and save writes the keys back and then flushes. A
 * null string or id is stored by removing its key, so a later load sees the default again. Hints
 * and arrays are kept as comma-joined strings, and getArray turns such a string back into a typed
 * array by reflection.
 */
package org.pelviria.roastingintelligence;

import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Keeps the local settings of the user (credentials, selections, sync time, dismissed hints) in
 * java.util.prefs, and offers that node to the UI for its own settings (window bounds, printer).
 */
public class PreferencesStore {

    private static final Log _log = LogFactory.getLog(PreferencesStore.class);

    private static final String USER_NAME = "userName";
    private static final String PASSWORD = "password";
    private static final String REMEMBER_PASSWORD = "rememberPassword";
    private static final String ROASTING_PERSON = "selectedRoastingPerson";
    private static final String PROFILE_ID = "selectedProfileId";
    private static final String SCHEDULE_ID = "currentScheduledId";
    private static final String SYNC_TIME = "syncTime";
    private static final String HINTS = "hints";
    private static final String SEPARATOR = ",";

    private final Preferences _preferences;
    private final AppModel _appModel;

    public PreferencesStore(Preferences preferences, AppModel appModel) {
        _preferences = preferences;
        _appModel = appModel;
    }

    /**
     * Fills the application model from the stored settings.
     */
    public void load() {
        _appModel.setUserName(_preferences.get(USER_NAME, null));
        _appModel.setRememberPassword(_preferences.getBoolean(REMEMBER_PASSWORD, false));
        // The stored password is read only when rememberPassword is stored as true; otherwise the
        // model's password is left unchanged.
        if (_appModel.getRememberPassword()) {
            _appModel.setPassword(_preferences.get(PASSWORD, null));
        }
        _appModel.setSelectedRoastingPerson(_preferences.get(ROASTING_PERSON, null));
        _appModel.setSelectedProfileId(getId(PROFILE_ID));
        _appModel.setCurrentScheduledId(getId(SCHEDULE_ID));
        _appModel.setSyncTime(_preferences.getLong(SYNC_TIME, 0));
        // Clearing first keeps a repeated load from duplicating hints.
        _appModel.getHints().clear();
        final String hints = _preferences.get(HINTS, "");
        // Without this check an empty stored value would add one empty hint, because "".split(",")
        // yields one empty element.
        if (!hints.isEmpty()) {
            _appModel.getHints().addAll(Arrays.asList(hints.split(SEPARATOR)));
        }
        _log.info("Loaded preferences of user " + _appModel.getUserName());
    }

    /**
     * Stores the settings of the application model; the password only when it is to be
     * remembered.
     */
    public void save() throws BackingStoreException {
        put(USER_NAME, _appModel.getUserName());
        _preferences.putBoolean(REMEMBER_PASSWORD, _appModel.getRememberPassword());
        // Writing null removes the key, so turning rememberPassword off deletes a password stored
        // earlier.
        put(PASSWORD, _appModel.getRememberPassword() ? _appModel.getPassword() : null);
        put(ROASTING_PERSON, _appModel.getSelectedRoastingPerson());
        setId(PROFILE_ID, _appModel.getSelectedProfileId());
        setId(SCHEDULE_ID, _appModel.getCurrentScheduleId());
        _preferences.putLong(SYNC_TIME, _appModel.getSyncTime());
        _preferences.put(HINTS, String.join(SEPARATOR, _appModel.getHints()));
        // Pushes the changes to the backing store; a failure reaches the caller as
        // BackingStoreException.
        _preferences.flush();
    }

    private void put(String key, String value) {
        if (value != null) {
            _preferences.put(key, value);
        } else {
            _preferences.remove(key);
        }
    }

    public Preferences getPreferences() {
        return _preferences;
    }

    /**
     * Reads an array stored by {@link #setArray(String, Long[])}.
     *
     * @param type the array type, e.g. Long[].class
     * @return the array, null when nothing is stored
     */
    @SuppressWarnings("unchecked")
    public <T> T getArray(String key, Class<T> type) {
        final String value = _preferences.get(key, null);
        if (value == null) {
            return null;
        }
        // The limit -1 keeps trailing empty elements, so "1,,3," (as setArray writes {1, null, 3,
        // null}) splits into four elements. An empty value gives a zero-length array instead of
        // one empty element.
        final String[] elements = value.isEmpty() ? new String[0] : value.split(SEPARATOR, -1);
        final Class<?> componentType = type.getComponentType();
        final Object array = Array.newInstance(componentType, elements.length);
        for (int i = 0; i < elements.length; i++) {
            // Empty elements stay at the array's default value, which is null for object component
            // types.
            if (elements[i].isEmpty()) {
                continue;
            }
            try {
                // Non-String component types are parsed with their static valueOf(String), e.g.
                // Long.valueOf("42"). A malformed element surfaces as InvocationTargetException,
                // and a type without valueOf as NoSuchMethodException; both are caught below.
                Array.set(array, i, componentType == String.class ? elements[i] : componentType.getMethod("valueOf", String.class).invoke(null, elements[i]));
            } catch (final ReflectiveOperationException ex) {
                throw new IllegalArgumentException("Cannot read " + key + " as " + type.getSimpleName(), ex);
            }
        }
        return (T)array;
    }

    /**
     * Stores the values (null elements included) or, for null, removes the key.
     */
    public void setArray(String key, Long[] values) {
        if (values == null) {
            _preferences.remove(key);
            return;
        }
        final StringBuilder value = new StringBuilder();
        for (int i = 0; i < values.length; i++) {
            if (i > 0) {
                value.append(SEPARATOR);
            }
            // A null element adds nothing between its separators, so {5, null} is stored as "5,".
            if (values[i] != null) {
                value.append(values[i]);
            }
        }
        _preferences.put(key, value.toString());
    }

    /**
     * Stores the id or, for null, removes the key.
     */
    public void setId(String key, Long id) {
        if (id != null) {
            // Preferences keeps the long as its decimal string, which getId parses back.
            _preferences.putLong(key, id);
        } else {
            _preferences.remove(key);
        }
    }

    private Long getId(String key) {
        final String value = _preferences.get(key, null);
        // A stored value that is not a number makes Long.valueOf throw NumberFormatException,
        // which propagates out of load.
        return value != null ? Long.valueOf(value) : null;
    }
}
