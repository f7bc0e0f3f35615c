package org.pelviria.roastingintelligence.measurement;

import java.util.HashMap;
import java.util.Map;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * One named, string-valued setting of a source factory. The name is the stable key under which
 * the value is stored; the type (String, Boolean, Integer or Double) decides how it is edited;
 * options, when present, are the allowed values. Parameters are equal when name and value are;
 * the hash code depends on the name alone, so a parameter stays findable in a set while its
 * value changes.
 */
public class SourceParameter {
    private final String _name;
    private final Class<?> _type;
    private final String _displayName;
    private String _value;
    private String[] _options;
    private final Map<String, String> _optionDisplayNames = new HashMap<>();

    @JsonCreator
    public SourceParameter(@JsonProperty("name") final String name, @JsonProperty("type") final Class<?> type,
            @JsonProperty("value") final String value, @JsonProperty("displayName") final String displayName,
            @JsonProperty("options") final String[] options) {
        _name = name;
        _type = type;
        _value = value;
        _displayName = displayName;
        _options = options;
    }

    /**
     * A parameter whose options are shown by their own names (e.g. translated labels).
     */
    public SourceParameter(final String name, final String value, final String displayName, final String[] options,
            final String[] optionDisplayNames) {
        this(name, String.class, value, displayName, options);
        for (int i = 0; i < options.length; i++) {
            _optionDisplayNames.put(options[i], optionDisplayNames[i]);
        }
    }

    public String getName() {
        return _name;
    }

    /**
     * The label shown for the parameter; null means the translated name.
     */
    public String getDisplayName() {
        return _displayName;
    }

    public Class<?> getType() {
        return _type;
    }

    /**
     * The allowed values; null means free input.
     */
    public String[] getOptions() {
        return _options;
    }

    public void setOptions(final String[] options) {
        _options = options;
    }

    /**
     * The label of an option; null means the translated option.
     */
    public String getOptionDisplayName(final String option) {
        return _optionDisplayNames.get(option);
    }

    public String getValue() {
        return _value;
    }

    public void setValue(final String value) {
        _value = value;
    }

    @Override
    public boolean equals(final Object obj) {
        if (!(obj instanceof SourceParameter)) {
            return false;
        }
        SourceParameter other = (SourceParameter) obj;
        return _name.equals(other._name) && (_value == null ? other._value == null : _value.equals(other._value));
    }

    @Override
    public int hashCode() {
        return _name.hashCode();
    }
}
