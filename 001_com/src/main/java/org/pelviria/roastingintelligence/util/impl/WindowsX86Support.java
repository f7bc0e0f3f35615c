package org.pelviria.roastingintelligence.util.impl;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelviria.roastingintelligence.util.OSSupport;

/**
 * 32-bit Windows setup: like 64-bit Windows, and JavaFX falls back to software rendering when
 * Direct3D is not available to a 32-bit process.
 */
public class WindowsX86Support implements OSSupport {

    private static final Log _log = LogFactory.getLog(WindowsX86Support.class);

    @Override
    public void setup() {
        _log.info("Setting up Windows (32-bit) support");
        System.setProperty("sun.awt.noerasebackground", "true");
        System.setProperty("prism.order", "d3d,sw");
    }
}
