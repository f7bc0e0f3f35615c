package org.pelviria.roastingintelligence.service.impl;

import java.io.IOException;
import java.io.Reader;

import org.pelviria.roastingintelligence.model.Roast;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.pelviria.roastingintelligence.Preferences;

/**
 * Reads preferences and roasts from JSON.
 */
public class JsonReader {

    /**
     * The one mapper of the program's JSON (files, cache and server); unknown properties are
     * ignored.
     */
    public static final ObjectMapper OBJECT_MAPPER = createObjectMapper();

    private static ObjectMapper createObjectMapper() {
        final ObjectMapper mapper = new ObjectMapper();
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        return mapper;
    }

    /**
     * Reads preferences, complete or the machine preferences only (the missing values keep their
     * defaults). The reader is closed.
     *
     * @throws IOException if the JSON is empty or invalid
     */
    public com.pelviria.roastingintelligence.Preferences readPreferences(Reader reader) throws IOException {
        return OBJECT_MAPPER.readValue(reader, Preferences.class);
    }

    /**
     * Reads a roast. The reader is closed.
     *
     * @throws IOException if the JSON is empty or invalid
     */
    public Roast readRoast(Reader reader) throws IOException {
        return OBJECT_MAPPER.readValue(reader, Roast.class);
    }
}
