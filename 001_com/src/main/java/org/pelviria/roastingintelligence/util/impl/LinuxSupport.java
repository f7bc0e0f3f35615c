package org.pelviria.roastingintelligence.util.impl;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelviria.roastingintelligence.util.OSSupport;

/**
 * Linux setup: anti-aliased fonts in the Swing windows, GTK 3 for the JavaFX windows.
 */
public class LinuxSupport implements OSSupport {

    private static final Log _log = LogFactory.getLog(LinuxSupport.class);

    @Override
    public void setup() {
        _log.info("Setting up Linux support");
        System.setProperty("awt.useSystemAAFontSettings", "on");
        System.setProperty("swing.aatext", "true");
        System.setProperty("jdk.gtk.version", "3");
    }
}
