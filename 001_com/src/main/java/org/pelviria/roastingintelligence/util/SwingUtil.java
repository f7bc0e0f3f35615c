package org.pelviria.roastingintelligence.util;

import java.awt.Color;

/**
 * Constants and small helpers of the Swing and chart (Java2D) side of the user interface.
 */
public final class SwingUtil {

    /** The labels of the links menu, each belonging to the URL of the same index. */
    public static final String[] LINK_LABELS = {
            Messages.m_("Roasts"),
            Messages.m_("Profiles"),
            Messages.m_("Green inventory"),
            Messages.m_("Scheduled roasts"),
            Messages.m_("Tasks")
    };

    /** The links of the web platform, relative to the application's server address. */
    public static final String[] LINK_URLS = {
            "r/roasts",
            "r/profiles",
            "r/lots",
            "r/schedule",
            "r/tasks"
    };

    /** The background of comment annotations on the chart. */
    public static final Color COLOR_COMMENTS = new Color(255, 255, 204);

    /** The translucent areas of the roast phases on the chart. */
    public static final Color COLOR_DRYING = new Color(120, 190, 90, 60);
    public static final Color COLOR_MAILLARD = new Color(230, 170, 60, 60);
    public static final Color COLOR_DEVELOPMENT = new Color(150, 90, 50, 60);

    private SwingUtil() {
    }

    /**
     * Formats a time span as minutes and seconds, e.g. 754000 ms as "12:34" and -5000 ms as "-0:05".
     *
     * @param ms the time in milliseconds
     */
    public static String formatTime(long ms) {
        final long secs = Math.abs(ms) / 1000;
        return String.format("%s%d:%02d", ms < 0 && secs > 0 ? "-" : "", secs / 60, secs % 60);
    }

    /**
     * The translated label of an event id, e.g. "firstCrack" gives the text of "First crack".
     */
    public static String getEventLabel(String event) {
        final String words = event.replaceAll("([a-z0-9])([A-Z])", "$1 $2").toLowerCase();
        return Messages.m_(Character.toUpperCase(words.charAt(0)) + words.substring(1));
    }
}
