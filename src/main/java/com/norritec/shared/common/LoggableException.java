package com.norritec.shared.common;

import com.norritec.shared.logging.Level;

/**
 * An unchecked exception that carries the level at which it is logged and a message id.
 */
public class LoggableException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    private final String messageId;
    private final Level loggingLevel;

    /**
     * messageId and loggingLevel may be null; LoggedException always passes a null id.
     */
    public LoggableException(String messageId, String message, Level loggingLevel, Throwable cause) {
        super(message, cause);
        this.messageId = messageId;
        this.loggingLevel = loggingLevel;
    }

    public String getMessageId() {
        return messageId;
    }

    public Level getLoggingLevel() {
        return loggingLevel;
    }
}
