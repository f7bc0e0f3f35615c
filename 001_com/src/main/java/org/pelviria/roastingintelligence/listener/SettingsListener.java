package org.pelviria.roastingintelligence.listener;

import org.pelviria.roastingintelligence.AppModel;

/**
 * Notified when the settings held by the {@link AppModel} change.
 */
public interface SettingsListener {

    /**
     * Called after the settings (preferences, channels, selected machine) changed.
     *
     * @param appModel the model holding the new settings
     */
    void settingsChanged(AppModel appModel);
}
