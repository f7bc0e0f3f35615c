package org.pelviria.roastingintelligence.util.impl;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelviria.roastingintelligence.util.OSSupport;

/**
 * macOS setup: the Swing menus go to the screen menu bar, under the application's name.
 */
public class MacSupport implements OSSupport {

    private static final Log _log = LogFactory.getLog(MacSupport.class);

    @Override
    public void setup() {
        _log.info("Setting up macOS support");
        System.setProperty("apple.laf.useScreenMenuBar", "true");
        System.setProperty("apple.awt.application.name", "Roasting Intelligence");
    }
}
