/*
 * Combines several resource bundles into one, answering a key from the earliest bundle in
 * constructor order that holds it and listing the union of all their keys.
 */
package org.pelviria.roastingintelligence.util;

import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Set;

/**
 * Looks a key up in several bundles in turn; the first that holds it answers.
 */
public class MultiResourceBundle extends ResourceBundle {
    private final ResourceBundle[] _bundles;

    public MultiResourceBundle(ResourceBundle... bundles) {
        _bundles = bundles;
    }

    @Override
    protected Object handleGetObject(String key) {
        for (ResourceBundle bundle : _bundles) {
            try {
                return bundle.getObject(key);
            } catch (MissingResourceException ex) {
                // try the next bundle
            }
        }
        // Returning null signals a missing key, so ResourceBundle.getObject then consults any
        // parent and finally throws MissingResourceException.
        return null;
    }

    @Override
    public Enumeration<String> getKeys() {
        // LinkedHashSet drops keys repeated across bundles while keeping the order in which they
        // were first seen.
        Set<String> keys = new LinkedHashSet<>();
        for (ResourceBundle bundle : _bundles) {
            keys.addAll(bundle.keySet());
        }
        return Collections.enumeration(keys);
    }
}
