package org.pelviria.roastingintelligence.util.impl;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelviria.roastingintelligence.util.OSSupport;

/**
 * 64-bit Windows setup: Swing windows do not erase their background (no flicker beside JavaFX).
 */
public class WindowsX64Support implements OSSupport {

    private static final Log _log = LogFactory.getLog(WindowsX64Support.class);

    @Override
    public void setup() {
        _log.info("Setting up Windows (64-bit) support");
        System.setProperty("sun.awt.noerasebackground", "true");
    }
}
