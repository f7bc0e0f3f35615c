package org.pelviria.roastingintelligence.measurement.impl;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

import org.pelviria.roastingintelligence.measurement.MeasurementSource;
import org.pelviria.roastingintelligence.measurement.MeasurementSourceFactory;
import org.pelviria.roastingintelligence.model.Channel;

/**
 * The base of the device sources: it knows its factory, keeps the channels it was configured
 * with, and is ready from construction until it is closed.
 */
public abstract class AbstractMeasurementSource implements MeasurementSource, Closeable {
    private final MeasurementSourceFactory _factory;
    private volatile boolean _ready = true;
    private volatile Collection<Channel> _channels = Collections.emptyList();

    protected AbstractMeasurementSource(final MeasurementSourceFactory factory) {
        _factory = factory;
    }

    @Override
    public MeasurementSourceFactory getFactory() {
        return _factory;
    }

    @Override
    public boolean isReady() {
        return _ready;
    }

    /**
     * Keeps the channels delivered by this source's factory.
     */
    @Override
    public void configure(final Collection<Channel> channels) {
        Collection<Channel> own = new ArrayList<>();
        for (Channel channel : channels) {
            if (_factory.getClass().equals(channel.getSourceFactory())) {
                own.add(channel);
            }
        }
        _channels = own;
    }

    protected Collection<Channel> getChannels() {
        return _channels;
    }

    @Override
    public Double getValue(final String channelName) {
        return getValues().get(channelName);
    }

    /**
     * Marks the source as not ready; subclasses release their device and call this.
     */
    @Override
    public void close() throws IOException {
        _ready = false;
    }
}
