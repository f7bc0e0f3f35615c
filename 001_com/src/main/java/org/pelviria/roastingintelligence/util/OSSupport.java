package org.pelviria.roastingintelligence.util;

import java.awt.Desktop;

import org.pelviria.roastingintelligence.ApplicationController;
import org.pelviria.roastingintelligence.listener.MessageListener;

/**
 * Operating system specific setup and handlers.
 */
public interface OSSupport {

    /**
     * Sets the OS specific system properties; runs before any window is created.
     */
    void setup();

    /**
     * Registers the handlers of the desktop's application menu where the OS offers one: "About"
     * shows the version as a message of the controller.
     */
    default void setupHandlers(ApplicationController controller) {
        if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.APP_ABOUT)) {
            Desktop.getDesktop().setAboutHandler(e -> controller.publishMessage(MessageListener.MessageType.INFO,
                    Messages.m_("Pelviria Roasting Intelligence") + " " + System.getProperty("org.pelviria.roastingintelligence.version", "")));
        }
    }
}
