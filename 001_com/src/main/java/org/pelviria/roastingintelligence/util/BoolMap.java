package org.pelviria.roastingintelligence.util;

import java.util.HashMap;

/**
 * A map of flags with aggregate queries.
 *
 * @param <K> the key type
 */
public class BoolMap<K> extends HashMap<K, Boolean> {

    private static final long serialVersionUID = 1L;

    /**
     * @return true if any flag is true
     */
    public boolean getOr() {
        return containsValue(Boolean.TRUE);
    }

    /**
     * @return the number of true flags
     */
    public int getTrueCount() {
        return (int)values().stream().filter(Boolean.TRUE::equals).count();
    }
}
