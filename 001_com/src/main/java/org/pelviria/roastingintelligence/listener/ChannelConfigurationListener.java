package org.pelviria.roastingintelligence.listener;

import org.pelviria.roastingintelligence.model.Channel;

/**
 * Called back by a channel configuration panel after the user edited a channel.
 */
public interface ChannelConfigurationListener {

    /**
     * @param channel the edited channel
     */
    void settingsChanged(Channel channel);
}
