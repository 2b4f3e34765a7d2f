package com.norritec.shared.logging;

/**
 * The framework's logger, made by {@link LoggerFactory}.
 */
public interface Logger {

    /**
     * Every level has a plain and a throwable form except info, which takes a message only.
     */
    void debug(Object message);

    void debug(Object message, Throwable exception);

    void info(Object message);

    void warn(Object message);

    void warn(Object message, Throwable exception);

    void error(Object message);

    /**
     * LoggedException.wrap logs through this overload, so the cause's stack trace is logged with
     * the message.
     */
    void error(Object message, Throwable exception);

    void fatal(Object message);

    void fatal(Object message, Throwable exception);

    /**
     * Lets callers skip building costly debug messages.
     */
    boolean isDebugEnabled();

    /**
     * @return the current time in nanoseconds
     */
    long getTime();

    /**
     * Logs the message at debug and returns the start time for {@link #debugTime(Object, long)}.
     */
    long debugStart(Object message);

    /**
     * Logs the message at info and returns the start time for {@link #infoTime(Object, long)}.
     */
    long infoStart(Object message);

    /**
     * @return the milliseconds elapsed since the start time
     */
    double getElapsedTime(long start);

    /**
     * Logs the message with the time elapsed since the start at debug, and returns that time.
     */
    double debugTime(Object message, long startNanos);

    /**
     * Logs the message with the time elapsed since the start at info, and returns that time.
     */
    double infoTime(Object message, long startNanos);

    /**
     * Pairs with setLevel, which changes the level for the current thread only.
     */
    Level getLevel();

    /**
     * Sets the level of this logger for the current thread.
     */
    void setLevel(Level newLevel);
}
