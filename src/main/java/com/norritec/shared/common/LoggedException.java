package com.norritec.shared.common;

import com.norritec.shared.logging.Level;
import com.norritec.shared.logging.Logger;

/**
 * An error that has already been logged when it is made; the caller throws it.
 */
public class LoggedException extends LoggableException {
    private static final long serialVersionUID = 1L;

    private LoggedException(String message, Throwable cause) {
        // The level is always ERROR, matching the level the factories below log at.
        super(null, message, Level.ERROR, cause);
    }

    /**
     * Logs the message at error on the logger and returns the exception to throw.
     */
    public static LoggedException raised(Logger logger, String message) {
        // The message is logged before the exception exists. It is logged even if the caller never
        // throws, and catching code must not log it again.
        logger.error(message);
        return new LoggedException(message, null);
    }

    /**
     * Logs the message and its cause at error on the logger and returns the exception to throw.
     */
    public static LoggedException wrap(Logger logger, String message, Throwable cause) {
        // The cause's stack trace is logged here as well.
        logger.error(message, cause);
        return new LoggedException(message, cause);
    }
}
