package com.install4j.api.context;

/**
 * Stand-in for the install4j installer context (the installer host is not served by any
 * registry): only the member the installer scripts call.
 */
public interface InstallerContext {
    /** The version of the product being installed. */
    String getVersion();
}
