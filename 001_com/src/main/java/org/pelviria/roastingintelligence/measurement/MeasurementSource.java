package org.pelviria.roastingintelligence.measurement;

import java.util.Collection;
import java.util.Map;

import org.pelviria.roastingintelligence.model.Channel;

/**
 * One connected device that delivers named values. Sources are created by
 * {@link MeasurementSourceFactory#createSource()}; a source that is closed or lost its device is
 * no longer ready and delivers no values.
 */
public interface MeasurementSource {

    boolean isReady();

    /**
     * The current value of every channel the source could read, by channel name; empty when the
     * source is not ready.
     */
    Map<String, Double> getValues();

    /**
     * The current value of one channel, or null when it could not be read.
     */
    Double getValue(String channelName);

    /**
     * Tells the source which channels of its factory are in use.
     */
    void configure(Collection<Channel> channels);

    MeasurementSourceFactory getFactory();
}
