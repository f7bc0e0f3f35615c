package org.pelviria.roastingintelligence.util;

import java.io.File;
import java.io.FileFilter;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Names of roast files: a roast is kept in a file named by its start date,
 * yyyyMMdd_HHmmss_SSS.json.
 */
public final class RoastFilters {

    private static final String DATE_PATTERN = "yyyyMMdd_HHmmss_SSS";

    /** Accepts roast files only (not e.g. preferences.json in the outbox). */
    public static final FileFilter FILE_FILTER = file -> file.isFile() && file.getName().matches("\\d{8}_\\d{6}_\\d{3}\\.json");

    private RoastFilters() {
    }

    /**
     * @return the name of the file of a roast started at that date
     */
    public static String toFileName(Date startDate) {
        return String.format("%1$tY%1$tm%1$td_%1$tH%1$tM%1$tS_%1$tL.json", startDate);
    }

    /**
     * @return the start date a roast file is named by, null if the name holds none
     */
    public static Date toDate(File file) {
        try {
            return new SimpleDateFormat(DATE_PATTERN).parse(file.getName());
        } catch (final ParseException ex) {
            return null;
        }
    }
}
