/*
 * Roast lifecycle callbacks, each handing the listener the RoastingModel of the roast concerned.
 */
package org.pelviria.roastingintelligence.listener;

import org.pelviria.roastingintelligence.RoastingModel;

/**
 * Roast lifecycle callbacks from the RoastingManager.
 */
public interface RoastingListener {

    void roastingStarted(RoastingModel roastingModel);

    void roastingForced(RoastingModel roastingModel);

    void roastingAborted(RoastingModel roastingModel);

    void roastingStopped(RoastingModel roastingModel);

    void roastingFinalized(RoastingModel roastingModel);
}
