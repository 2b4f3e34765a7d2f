/*
 * Wraps a log4j logger and decides for itself whether each message is written, using an effective
 * level resolved on every call: a level stored for this logger in the current thread's shared
 * values wins, then a default level set on this instance, then the wrapped logger's own level.
 * Each constructor hands the new instance to LoggerFactory. The start methods log a message and
 * return a System.nanoTime reading, and passing that reading to infoTime or debugTime logs again
 * with the elapsed milliseconds appended.
 */
package com.norritec.shared.logging;

import com.fortify.annotations.FortifyPrivacyValidate;
import com.norritec.shared.context.SharedThreadlocalStorage;

import org.apache.logging.log4j.LogManager;

/**
 * Abstraction layer on top of Log4J that hooks in Fortify validation.
 *
 */
public class FrameworkLogger implements Logger {

    /**
     * Divisor that turns a nanosecond difference into milliseconds, kept as a double so fractions
     * survive: 2,500,000 ns gives 2.5 ms.
     */
    private static final double NANOS_PER_MILLI = 1e6;

    /**
     * Instance-wide level used when the current thread has no override; null means fall back to
     * the wrapped logger's level. Only setDefaultLevel and reset change it.
     */
    private Level defaultLevel;
    private org.apache.logging.log4j.Logger wrappedLogger;

    /**
     * Constructor for a logger named after a class.
     *
     * @param clazz
     *            class naming the logger
     */
    public FrameworkLogger(final Class clazz) {
        this.wrappedLogger = LogManager.getLogger(clazz);
        // Registers under the class name and as a log4j wrapper; the constructor taking a log4j
        // logger does only the second.
        LoggerFactory.addLogger(clazz, this);
        LoggerFactory.addLog4jLogger(this);
    }

    /**
     * Constructor for a named logger.
     *
     * @param name
     *            name of logger
     */
    public FrameworkLogger(final String name) {
        this.wrappedLogger = LogManager.getLogger(name);
        LoggerFactory.addLogger(name, this);
        LoggerFactory.addLog4jLogger(this);
    }

    /**
     * Constructor wrapping an existing log4j logger.
     *
     * @param log4jLogger
     *            log4j logger to wrap
     */
    public FrameworkLogger(final org.apache.logging.log4j.Logger log4jLogger) {
        this.wrappedLogger = log4jLogger;
        LoggerFactory.addLog4jLogger(this);
    }

    @Override
    public double infoTime(final Object message, final long startNanos) {
        // Measured before the message is written, so the returned value leaves out the cost of
        // this log call.
        double elapsed = getElapsedTime(startNanos);
        String elapsedString = LoggerFactory.getElapsedString(elapsed);
        info(message + ", time " + elapsedString);
        return elapsed;
    }

    /**
     * With an effective INFO, a WARN message passes and a DEBUG one is dropped. The wrapped log4j
     * logger then applies its own configured check as well.
     */
    private boolean shouldLogLevel(final Level messageLevel) {
        Level level = getLevel();
        return level.shouldLog(messageLevel);
    }

    @Override
    public void debug(final Object message) {
        if (shouldLogLevel(Level.DEBUG)) {
            this.wrappedLogger.debug(message);
        }
    }

    @Override
    public void debug(final Object message, final Throwable exception) {
        if (shouldLogLevel(Level.DEBUG)) {
            this.wrappedLogger.debug(message, exception);
        }
    }

    @Override
    public void error(final Object message) {
        if (shouldLogLevel(Level.ERROR)) {
            this.wrappedLogger.error(message);
        }
    }

    @Override
    public void error(final Object message, final Throwable exception) {
        if (shouldLogLevel(Level.ERROR)) {
            this.wrappedLogger.error(message, exception);
        }
    }

    @Override
    public void fatal(final Object message) {
        if (shouldLogLevel(Level.FATAL)) {
            this.wrappedLogger.fatal(message);
        }
    }

    @Override
    public void fatal(final Object message, final Throwable e) {
        if (shouldLogLevel(Level.FATAL)) {
            this.wrappedLogger.fatal(message, e);
        }
    }

    @Override
    @FortifyPrivacyValidate("message")
    public void info(final Object message) {
        if (shouldLogLevel(Level.INFO)) {
            this.wrappedLogger.info(message);
        }
    }

    public void info(final Object message, final Throwable exception) {

        if (shouldLogLevel(Level.INFO)) {
            this.wrappedLogger.info(message, exception);
        }
    }

    @Override
    public void warn(final Object message) {
        if (shouldLogLevel(Level.WARN)) {
            this.wrappedLogger.warn(message);
        }
    }

    @Override
    public void warn(final Object message, final Throwable e) {
        if (shouldLogLevel(Level.WARN)) {
            this.wrappedLogger.warn(message, e);
        }
    }

    /**
     * Delegates to the wrapped logger's debug check.
     *
     */
    @Override
    public boolean isDebugEnabled() {
        return this.wrappedLogger.isDebugEnabled();
    }

    /**
     * Like isDebugEnabled, this check and the ones below ask only the wrapped log4j logger, so a
     * thread override or default level does not change them, though the logging methods do use
     * those.
     */
    public boolean isInfoEnabled() {
        return this.wrappedLogger.isInfoEnabled();
    }

    public boolean isErrorEnabled() {
        return this.wrappedLogger.isEnabled(org.apache.logging.log4j.Level.ERROR);
    }

    public boolean isFatalEnabled() {
        return this.wrappedLogger.isEnabled(org.apache.logging.log4j.Level.FATAL);
    }

    public boolean isWarnEnabled() {
        return this.wrappedLogger.isEnabled(org.apache.logging.log4j.Level.WARN);
    }

    @Override
    public long getTime() {
        return System.nanoTime();
    }

    @Override
    public long debugStart(final Object message) {
        this.debug(message);
        return getTime();
    }

    @Override
    public long infoStart(final Object message) {
        this.info(message);
        return getTime();
    }

    @Override
    public double getElapsedTime(final long start) {
        // The start value must be a System.nanoTime reading, such as one from getTime, infoStart
        // or debugStart.
        long elapsedNanos = System.nanoTime() - start;
        return elapsedNanos / NANOS_PER_MILLI;
    }

    @Override
    public double debugTime(final Object message, final long startNanos) {
        double elapsed = getElapsedTime(startNanos);
        String elapsedString = LoggerFactory.getElapsedString(elapsed);
        debug(message + ", time " + elapsedString);
        return elapsed;
    }

    /**
     * Trace has no level of its own here: this check and both trace methods use DEBUG.
     */
    public boolean isTraceEnabled() {
        return this.wrappedLogger.isEnabled(org.apache.logging.log4j.Level.DEBUG);
    }

    public void trace(final Object message) {
        if (shouldLogLevel(Level.DEBUG)) {
            this.wrappedLogger.debug(message);
        }
    }

    public void trace(final Object message, final Throwable exception) {
        if (shouldLogLevel(Level.DEBUG)) {
            this.wrappedLogger.debug(message, exception);
        }
    }

    @Override
    public Level getLevel() {
        SharedThreadlocalStorage.SharedValues values = SharedThreadlocalStorage.getSharedValues();
        Level threadOverrideLevel = (values != null) ? values.getLogLevel(this) : null;

        if (threadOverrideLevel == null) {
            // Level.from throws if the wrapped logger reports no level.
            return this.defaultLevel != null ? this.defaultLevel : Level.from(this.wrappedLogger.getLevel());
        }
        return threadOverrideLevel;
    }

    @Override
    public void setLevel(final Level newLevel) {
        // Storing null instead of a level equal to the fallback removes the thread override, so
        // later changes to the fallback reach this thread again. With no default and log4j at
        // INFO, setLevel(INFO) clears the override and setLevel(DEBUG) stores DEBUG.
        Level levelToSet = newLevel;
        // only set the thread-local level if it differs from the defaultLevel
        if (this.defaultLevel != null) {
            if (this.defaultLevel.equals(newLevel)) {
                levelToSet = null;
            }
        } else {
            // if no default level set, then compare to the wrapped logger's level
            if (this.wrappedLogger.getLevel().equals(newLevel.getLog4jLevel())) {
                levelToSet = null;
            }
        }

        SharedThreadlocalStorage.SharedValues values = SharedThreadlocalStorage.getSharedValues();
        // With no shared values for this thread, the request is dropped.
        if (values == null) {
            return;
        }
        values.setLogLevel(this, levelToSet);
    }

    public org.apache.logging.log4j.Logger getLog4jLogger() {
        return this.wrappedLogger;
    }

    public void setDefaultLevel(final Level defaultLevel) {
        // A default equal to the wrapped logger's level is not stored, and an earlier default then
        // stays in place.
        if (!this.wrappedLogger.getLevel().equals(defaultLevel.getLog4jLevel())) {
            this.defaultLevel = defaultLevel;
        }
    }

    /**
     * Clear any non-default level.
     */
    public void reset() {
        // Levels stored in threads' shared values remain until setLevel replaces them.
        this.defaultLevel = null;
    }
}
