package org.pelviria.roastingintelligence.model;

import java.awt.Color;
import java.util.EnumSet;
import java.util.Set;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import org.pelviria.roastingintelligence.measurement.MeasurementSourceFactory;

/**
 * The configuration of one measured or controlled curve: its name, the source factory and index
 * that deliver it, the probe type, an offset added to the values, its colour, whether its rate of
 * rise is computed, and where it is shown. Channels are equal when their names are.
 */
public class Channel implements Cloneable {

    /**
     * Where a channel is shown.
     */
    public enum Visibility {
        CHART, STATUS
    }

    private final String _name;
    private Class<? extends MeasurementSourceFactory> _sourceFactory;
    private int _index;
    private String _probeType;
    private double _offset;
    private Color _color = Color.GRAY;
    private boolean _rorEnabled;
    private Set<Visibility> _visibility = EnumSet.allOf(Visibility.class);

    @JsonCreator
    public Channel(@JsonProperty("name") final String name) {
        _name = name;
    }

    public String getName() {
        return _name;
    }

    /**
     * The factory delivering this channel; null when the channel is disabled.
     */
    public Class<? extends MeasurementSourceFactory> getSourceFactory() {
        return _sourceFactory;
    }

    public void setSourceFactory(final Class<? extends MeasurementSourceFactory> sourceFactory) {
        _sourceFactory = sourceFactory;
    }

    /**
     * A channel is active while a source factory delivers it.
     */
    @JsonIgnore
    public boolean isActive() {
        return _sourceFactory != null;
    }

    public int getIndex() {
        return _index;
    }

    public void setIndex(final int index) {
        _index = index;
    }

    public String getProbeType() {
        return _probeType;
    }

    public void setProbeType(final String probeType) {
        _probeType = probeType;
    }

    public double getOffset() {
        return _offset;
    }

    public void setOffset(final double offset) {
        _offset = offset;
    }

    @JsonIgnore
    public Color getColor() {
        return _color;
    }

    @JsonIgnore
    public void setColor(final Color color) {
        _color = color;
    }

    @JsonProperty("rgb")
    private int getRgb() {
        return _color.getRGB();
    }

    @JsonProperty("rgb")
    private void setRgb(final int rgb) {
        _color = new Color(rgb, true);
    }

    public boolean isRorEnabled() {
        return _rorEnabled;
    }

    public void setRorEnabled(final boolean rorEnabled) {
        _rorEnabled = rorEnabled;
    }

    public boolean isVisible(final Visibility visibility) {
        return _visibility.contains(visibility);
    }

    public Set<Visibility> getVisibility() {
        return _visibility;
    }

    public void setVisibility(final Set<Visibility> visibility) {
        _visibility = EnumSet.noneOf(Visibility.class);
        _visibility.addAll(visibility);
    }

    @Override
    public Channel clone() {
        try {
            Channel clone = (Channel) super.clone();
            clone._visibility = EnumSet.copyOf(_visibility);
            return clone;
        } catch (CloneNotSupportedException ex) {
            throw new AssertionError(ex);
        }
    }

    @Override
    public boolean equals(final Object obj) {
        return obj instanceof Channel && _name.equals(((Channel) obj)._name);
    }

    @Override
    public int hashCode() {
        return _name.hashCode();
    }
}
