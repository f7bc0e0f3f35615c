/*
 * Keeps a roast curve as a sorted map from time in ms to value, tagged with the unit of its
 * values, and reads and writes it as JSON through the nested serializer and deserializer. The
 * entries come out in ascending time order because the map is a TreeMap, and reading them back
 * rebuilds the same map and unit.
 */
package org.pelviria.roastingintelligence.model;

import java.io.IOException;
import java.util.Map;
import java.util.TreeMap;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.pelviria.util.model.Unit;

/**
 * A stored curve of a roast: time in ms from the start -> value in the curve's unit. In JSON it is
 * an object {"unit": "CELSIUS", "values": {"0": 20.5, ...}}.
 */
@JsonSerialize(using = Curve.Serializer.class)
@JsonDeserialize(using = Curve.Deserializer.class)
public class Curve extends TreeMap<Long, Double> {

    private static final long serialVersionUID = 1L;

    private Unit _unit;

    public Curve() {
    }

    public Curve(Unit unit) {
        _unit = unit;
    }

    public Unit getUnit() {
        return _unit;
    }

    public void setUnit(Unit unit) {
        _unit = unit;
    }

    @Override
    public boolean equals(Object o) {
        // Two curves are equal only when their entries match and their units are the same
        // constant; comparing the unit with == is enough because Unit has valueOf and name(), so
        // it is an enum. hashCode ignores the unit, which keeps it consistent with equals.
        return super.equals(o) && o instanceof Curve && _unit == ((Curve)o)._unit;
    }

    @Override
    public int hashCode() {
        return super.hashCode();
    }

    static class Serializer extends JsonSerializer<Curve> {

        @Override
        public void serialize(Curve curve, JsonGenerator gen, SerializerProvider provider) throws IOException {
            gen.writeStartObject();
            // A curve without a unit is written as "unit": null, which the deserializer reads back
            // as no unit.
            gen.writeStringField("unit", curve.getUnit() != null ? curve.getUnit().name() : null);
            gen.writeObjectFieldStart("values");
            for (Map.Entry<Long, Double> entry : curve.entrySet()) {
                // JSON field names must be strings, so the time key is written as text, e.g. 1500
                // becomes "1500", and Long.valueOf parses it back when reading.
                gen.writeFieldName(entry.getKey().toString());
                if (entry.getValue() != null) {
                    gen.writeNumber(entry.getValue());
                } else {
                    gen.writeNull();
                }
            }
            gen.writeEndObject();
            // The first call closes "values" and the second closes the outer object.
            gen.writeEndObject();
        }
    }

    static class Deserializer extends JsonDeserializer<Curve> {

        @Override
        public Curve deserialize(JsonParser parser, DeserializationContext context) throws IOException {
            final JsonNode node = parser.getCodec().readTree(parser);
            final Curve curve = new Curve();
            final JsonNode unit = node.get("unit");
            // A missing or null "unit" leaves the unit null; a name that is not a Unit constant
            // makes valueOf throw IllegalArgumentException.
            if (unit != null && !unit.isNull()) {
                curve.setUnit(Unit.valueOf(unit.asText()));
            }
            final JsonNode values = node.get("values");
            if (values != null) {
                // A key that is not a whole number makes Long.valueOf throw NumberFormatException.
                // A JSON null value is stored as a null entry, which is what the serializer writes
                // for it.
                values.fields().forEachRemaining(e -> curve.put(Long.valueOf(e.getKey()), e.getValue().isNull() ? null : e.getValue().asDouble()));
            }
            return curve;
        }
    }
}
