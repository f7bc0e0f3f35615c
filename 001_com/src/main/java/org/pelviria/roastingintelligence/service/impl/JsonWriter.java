package org.pelviria.roastingintelligence.service.impl;

import java.io.IOException;
import java.io.Writer;

import org.pelviria.roastingintelligence.model.Roast;
import org.pelviria.roastingintelligence.remote.Version;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

/**
 * Writes preferences and roasts as JSON, each stamped with the program's version.
 */
public class JsonWriter {

    private final Version _version;

    public JsonWriter(Version version) {
        _version = version;
    }

    /**
     * Writes all preferences. The writer is closed.
     */
    public void write(Writer writer, com.pelviria.roastingintelligence.Preferences preferences) throws IOException {
        try (Writer target = writer) {
            write(target, JsonReader.OBJECT_MAPPER.valueToTree(preferences));
        }
    }

    /**
     * Writes the machine preferences: the channels and the source configurations. The writer is
     * closed.
     */
    public void writeMachinePreferences(Writer writer, com.pelviria.roastingintelligence.Preferences preferences) throws IOException {
        try (Writer target = writer) {
            final ObjectNode node = JsonReader.OBJECT_MAPPER.createObjectNode();
            node.set("channels", JsonReader.OBJECT_MAPPER.valueToTree(preferences.getChannels()));
            node.set("sourceConfigurations", JsonReader.OBJECT_MAPPER.valueToTree(preferences.getSourceConfigurations()));
            write(target, node);
        }
    }

    /**
     * Writes a roast. The writer is closed.
     */
    public void writeRoast(Writer writer, Roast roast) throws IOException {
        try (Writer target = writer) {
            write(target, JsonReader.OBJECT_MAPPER.valueToTree(roast));
        }
    }

    private void write(Writer writer, JsonNode content) throws IOException {
        final ObjectNode node = JsonReader.OBJECT_MAPPER.createObjectNode();
        node.put("version", _version.toString());
        node.setAll((ObjectNode)content);
        JsonReader.OBJECT_MAPPER.writerWithDefaultPrettyPrinter().writeValue(writer, node);
    }
}
