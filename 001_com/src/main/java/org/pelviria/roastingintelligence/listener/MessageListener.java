package org.pelviria.roastingintelligence.listener;

/**
 * Shows messages to the user.
 */
public interface MessageListener {

    /**
     * The severity of a message.
     */
    enum MessageType {
        FATAL,
        CRITICAL,
        ERROR,
        WARN,
        INFO
    }

    /**
     * Shows the given message.
     *
     * @param type the severity
     * @param message the (translated) text
     */
    void publishMessage(MessageType type, String message);
}
