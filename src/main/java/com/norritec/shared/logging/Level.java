package com.norritec.shared.logging;

import com.norritec.shared.common.LoggedException;

/**
 * Immutable wrapper for a Log4J log level.
 *
 */
public final class Level {
    public static final Level FATAL = new Level(org.apache.logging.log4j.Level.FATAL);

    public static final Level ERROR = new Level(org.apache.logging.log4j.Level.ERROR);

    public static final Level WARN = new Level(org.apache.logging.log4j.Level.WARN);

    public static final Level INFO = new Level(org.apache.logging.log4j.Level.INFO);

    public static final Level DEBUG = new Level(org.apache.logging.log4j.Level.DEBUG);

    /**
     * Built during class initialization, after the constants above, because LoggerFactory may need
     * Level values.
     */
    private static final Logger logger = LoggerFactory.getLogger(Level.class);

    private final org.apache.logging.log4j.Level log4jLevel;

    private Level(final org.apache.logging.log4j.Level log4jLevel) {
        this.log4jLevel = log4jLevel;
    }

    /**
     * Wraps the specified log4j level.
     *
     * @param log4jLevel
     *            log4j log level that cannot be null
     * @return equivalent framework level
     * @throws RuntimeException
     *             if the specified log4j level is null
     */
    protected static Level from(final org.apache.logging.log4j.Level log4jLevel) {
        // Fails rather than returning null, since callers call shouldLog on the result.
        if (log4jLevel == null) {
            throw LoggedException.raised(logger, "Cannot wrap a null log4j level");
        }

        // Standard levels map to the shared constants; any other log4j level gets a fresh wrapper,
        // which equals still matches by the wrapped level.
        if (org.apache.logging.log4j.Level.FATAL.equals(log4jLevel)) {
            return FATAL;
        } else if (org.apache.logging.log4j.Level.ERROR.equals(log4jLevel)) {
            return ERROR;
        } else if (org.apache.logging.log4j.Level.WARN.equals(log4jLevel)) {
            return WARN;
        } else if (org.apache.logging.log4j.Level.INFO.equals(log4jLevel)) {
            return INFO;
        } else if (org.apache.logging.log4j.Level.DEBUG.equals(log4jLevel)) {
            return DEBUG;
        } else {
            return new Level(log4jLevel);
        }
    }

    /**
     * Returns true if a message of the given level should be logged at this level, i.e. this level is equally or less severe.
     *
     * @param messageLevel
     *            logging level to check, can't be null
     * @return true if a message of the given level should be logged at this level.
     */
    public boolean shouldLog(final Level messageLevel) {
        // Per log4j ordering, an INFO level accepts ERROR messages (less specific than ERROR) but
        // rejects DEBUG.
        return this.log4jLevel.isLessSpecificThan(messageLevel.log4jLevel);
    }

    /**
     * Retrieves the stored log4j log level.
     *
     * @return log4j log level
     */
    protected org.apache.logging.log4j.Level getLog4jLevel() {
        return this.log4jLevel;
    }

    /**
     * Standard equals method.
     *
     */
    @Override
    public boolean equals(final Object object) {
        if (!(object instanceof Level)) {
            return false;
        }

        Level otherLevel = (Level) object;
        return this.log4jLevel.equals(otherLevel.log4jLevel);
    }

    /**
     * Standard hashcode method.
     *
     */
    @Override
    public int hashCode() {
        return this.log4jLevel.hashCode();
    }

}
