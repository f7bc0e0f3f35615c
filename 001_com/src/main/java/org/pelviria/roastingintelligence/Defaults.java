package org.pelviria.roastingintelligence;

import java.awt.Color;
import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.pelviria.roastingintelligence.measurement.impl.DemoSourceFactory;
import org.pelviria.roastingintelligence.measurement.impl.GiesenPlcSourceFactory;

import com.pelviria.util.model.Unit;

/**
 * Application-wide default values and tables.
 */
public final class Defaults {

    /** The address of the web service unless the system property org.pelviria.roastingintelligence.uri is set. */
    public static final String URI = "http://localhost:8090/";

    /** The charset of the files the program writes. */
    public static final Charset CHARSET = StandardCharsets.UTF_8;

    /** The measurement source factories, in the order they are offered. */
    public static final Class<?>[] SOURCE_FACTORIES = {
            DemoSourceFactory.class,
            GiesenPlcSourceFactory.class
    };

    /** Indices into SOURCE_FACTORIES where a new group of factories starts (the simulation stands apart). */
    public static final Integer[] SOURCE_FACTORY_GROUPS = { 1 };

    /** The default colours of the channels, by position. */
    public static final Color[] COLORS = {
            new Color(0xD32F2F), // bean temperature
            new Color(0x1976D2),
            new Color(0x388E3C),
            new Color(0xF57C00),
            new Color(0x7B1FA2),
            new Color(0x00838F),
            new Color(0x5D4037),
            new Color(0xC2185B),
            new Color(0x455A64),
            new Color(0xAFB42B)
    };

    /** The standard events which are never hidden as past reference comments (sorted). */
    public static final String[] EVENTS = { "colorChange", "firstCrack", "secondCrack", "turningPoint" };

    /** The events which can be marked automatically from the reference roast (sorted). */
    public static final String[] EVENTS_AUTO_MARK = { "colorChange", "firstCrack", "secondCrack" };

    /** The events enabled by default in the comment popup, the sidebar and the chart. */
    public static final String[] EVENTS_ENABLED = { "turningPoint", "colorChange", "firstCrack", "secondCrack", "gas", "airflow" };

    /** The languages the program speaks. */
    public static final Locale[] LOCALES = {
            Locale.ENGLISH,
            new Locale("cs"),
            Locale.GERMAN,
            new Locale("es"),
            Locale.FRENCH,
            Locale.ITALIAN,
            Locale.JAPANESE,
            Locale.KOREAN,
            new Locale("pt"),
            new Locale("ru"),
            Locale.CHINESE,
            Locale.TRADITIONAL_CHINESE
    };

    /** The intervals (s) the rate of rise can be shown for. */
    public static final Integer[] RISE_RATES = { 30, 60 };

    /** The font sizes (pt) of printed labels. */
    public static final Integer[] PRINT_FONT_SIZES = { 8, 9, 10, 11, 12, 14, 16 };

    /** The units of the roast values (colour measurements). */
    public static final Unit[] ROAST_VALUES = { Unit.AGTRON_GOURMET, Unit.AGTRON_COMMERCIAL };

    /** The temperature drop (°C) after charging that starts a roast. */
    public static final BigDecimal TEMPERATURE_DROP_START = new BigDecimal("-10");

    /** The temperature drop (°C) that ends a roast (dropping the beans). */
    public static final BigDecimal TEMPERATURE_DROP_END = new BigDecimal("-5");

    /** The secondary timer shown by default. */
    public static final AppModel.TimerType TIMER_TYPE = AppModel.TimerType.DEVELOPMENT;

    /** The RoR interval (s) shown by default. */
    public static final int RISE_RATE = 60;

    /** The default layout of a printed label: label slot (A, B.1 ...) -> roast data shown there. */
    public static final Map<String, String> PRINT_LABEL_MAPPING;

    static {
        final Map<String, String> mapping = new LinkedHashMap<>();
        mapping.put("A", "profile");
        mapping.put("B.1", "date");
        mapping.put("B.2", "weight");
        mapping.put("B.3", "worker");
        mapping.put("C", "lot");
        PRINT_LABEL_MAPPING = Collections.unmodifiableMap(mapping);
    }

    private Defaults() {
    }
}
