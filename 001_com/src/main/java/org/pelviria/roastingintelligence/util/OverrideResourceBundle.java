/*
 * Wraps a parent bundle with a map of run-time replacements: a key with an override answers with
 * it, and any other key falls through to the parent by ResourceBundle's own lookup.
 */
package org.pelviria.roastingintelligence.util;

import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;

/**
 * A bundle whose entries can be overridden at run time; other keys come from the parent.
 */
public class OverrideResourceBundle extends ResourceBundle {
    private final Map<String, String> _overrides = new HashMap<>();

    public OverrideResourceBundle(ResourceBundle parent) {
        setParent(parent);
    }

    public void override(String key, String value) {
        _overrides.put(key, value);
    }

    @Override
    protected Object handleGetObject(String key) {
        // Null for a key without an override makes ResourceBundle.getObject look the key up in the
        // parent.
        return _overrides.get(key);
    }

    @Override
    public Enumeration<String> getKeys() {
        Set<String> keys = new LinkedHashSet<>(_overrides.keySet());
        keys.addAll(parent.keySet());
        return Collections.enumeration(keys);
    }
}
