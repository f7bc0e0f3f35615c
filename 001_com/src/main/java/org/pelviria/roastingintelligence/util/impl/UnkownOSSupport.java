package org.pelviria.roastingintelligence.util.impl;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelviria.roastingintelligence.util.OSSupport;

/**
 * The fallback for operating systems without a specific support: the defaults of the JVM stay.
 */
public class UnkownOSSupport implements OSSupport {

    private static final Log _log = LogFactory.getLog(UnkownOSSupport.class);

    @Override
    public void setup() {
        _log.warn("No specific support for operating system " + System.getProperty("os.name") + ", using the defaults");
    }
}
