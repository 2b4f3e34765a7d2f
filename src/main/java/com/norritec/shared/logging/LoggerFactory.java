package com.norritec.shared.logging;

import com.norritec.shared.common.LoggedException;
import com.norritec.shared.context.SharedThreadlocalStorage;
import com.norritec.shared.environ.ApplicationProperties;

import java.io.File;
import java.text.NumberFormat;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.config.properties.PropertiesConfigurationBuilder;

/**
 * Creates and manages framework loggers. The <code>FrameworkLogger</code>'s ensure that log invocations have context about what code fired the log event.
 * 
 */
@edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "CD_CIRCULAR_DEPENDENCY", justification = "Kim: Internal implementation of FW logger")
public final class LoggerFactory {

    /**
     * Keyed by logger name; every access is synchronized on this map because it is a plain
     * HashMap.
     */
    private static Map<String, FrameworkLogger> loggers = new HashMap<String, FrameworkLogger>();
    /**
     * Keyed by the Log4j logger instance, so two names that resolve to the same Log4j logger share
     * one entry.
     */
    private static Map<org.apache.logging.log4j.Logger, FrameworkLogger> loggersByLog4jLogger = new HashMap<org.apache.logging.log4j.Logger, FrameworkLogger>();

    private static final String SPL_PARAM_LOG_KEY = "com.norritec.base.support.hibernatetypes";
    private static final String SQL_LOG_KEY = "org.hibernate.SQL";

    public static final Set<String> USED_HIBERNATE_TYPES;
    static {
        USED_HIBERNATE_TYPES = new HashSet<String>();
        USED_HIBERNATE_TYPES.add("org.hibernate.type.descriptor.sql.BasicBinder");
        USED_HIBERNATE_TYPES.add("org.hibernate.type.descriptor.sql.BasicExtractor");
        USED_HIBERNATE_TYPES.add("com.norritec.base.support.hibernatetypes.DateType");
        USED_HIBERNATE_TYPES.add("com.norritec.base.support.hibernatetypes.DateTimeType");
        USED_HIBERNATE_TYPES.add("com.norritec.base.support.hibernatetypes.TimeType");
    }

    private static final int SEC_IN_MIN = 60;
    private static final int MS_IN_SEC = 1000;
    private static final int MS_IN_MIN = SEC_IN_MIN * MS_IN_SEC;
    private static final int FRACTION_DIGITS = 3;

    /**
     * Initialized through getLogger during class initialization, so the map fields declared above
     * must be assigned before this line runs.
     */
    private static Logger logger = LoggerFactory.getLogger(LoggerFactory.class);

    /**
     * Get a <Code>Logger</Code> for the given class.
     * 
     * @param clazz Class that the FrameworkLogger is being created for.
     * @return A Framework Logger for this class.
     */
    @SuppressWarnings("unchecked")
    public static Logger getLogger(Class clazz) {
        return getLogger(clazz.getName());
    }

    /**
     * {@link #getLogger(Class)}
     */
    public static Logger getLogger(String name) {
        FrameworkLogger theLogger;
        synchronized (loggers) {
            theLogger = loggers.get(name);
            if (theLogger != null) {
                return theLogger;
            }
            // The new logger is not put in the map here; getLogger itself returns an uncached
            // logger on a miss, and a miss leaves the map unchanged unless some other path calls
            // addLogger for this name.
            theLogger = new FrameworkLogger(name);
        }
        return theLogger;
    }

    /**
     * Lookup/create a {@link FrameworkLogger} based on the underlying Log4j Logger name.
     */
    public static Logger loggerLookupByLog4jName(String name) { // NO_UCD
        FrameworkLogger fwLogger;
        org.apache.logging.log4j.Logger log4jLogger = LogManager.getLogger(name);
        synchronized (loggersByLog4jLogger) {
            fwLogger = loggersByLog4jLogger.get(log4jLogger);
            if (fwLogger != null) {
                return fwLogger;
            }

            // Nothing is put in the map here either; caching depends on addLog4jLogger being
            // called for this logger.
            fwLogger = new FrameworkLogger(log4jLogger);
        }
        return fwLogger;
    }

    public static void addLogger(Class clazz, FrameworkLogger newLogger) { // NO_UCD
        synchronized (loggers) {
            loggers.put(clazz.getName(), newLogger);
        }
    }

    /**
     * Registers a logger; Hibernate type and SQL loggers get their default level from the matching "spl." logger.
     */
    public static void addLogger(String name, FrameworkLogger newLogger) { // NO_UCD
        synchronized (loggers) {
            if (isLoggerNameForHibernateType(name)) {
                // Every Hibernate type logger takes its default from the single "spl." logger for
                // the support hibernate types package, not from a logger named after itself.
                newLogger.setDefaultLevel(loggerLookupByLog4jName("spl." + SPL_PARAM_LOG_KEY).getLevel());
            } else if (SQL_LOG_KEY.equals(name)) {
                // Only the exact SQL logger name gets its default from "spl.org.hibernate.SQL";
                // any other name keeps its own default.
                newLogger.setDefaultLevel(loggerLookupByLog4jName("spl." + name).getLevel());
            }
            // Replaces any logger already registered under the same name.
            loggers.put(name, newLogger);
        }
    }

    /**
     * Resets every registered logger.
     */
    public static void resetAll() {
        synchronized (loggers) {
            for (FrameworkLogger aLogger : loggers.values()) {
                aLogger.reset();
            }
        }
    }

    /**
     * @param fwLogger
     */
    protected static void addLog4jLogger(FrameworkLogger fwLogger) {
        synchronized (loggersByLog4jLogger) {
            loggersByLog4jLogger.put(fwLogger.getLog4jLogger(), fwLogger);
        }
    }

    /**
     * @return Does this log name refer to a Hibernate Type
     */
    public static boolean isLoggerNameForHibernateType(String name) {
        return USED_HIBERNATE_TYPES.contains(name);
    }

    /**
     * Get the active <code>SQLLogState</code> if SQL logging is turned on for the current thread.
     * 
     * @see #turnOnSQLLogging(boolean)
     * @return The SQL logging info or null if SQL Logging is not turned on.
     */
    private static SQLLogState getSQLState() {
        // A null result means SQL logging is off for the current thread; the state lives per
        // thread, so other threads are unaffected.
        return (SQLLogState) SharedThreadlocalStorage.getSharedValues().getSQLLogState();
    }

    /**
     * Set the SQL logging state of the current thread; null means SQL logging is off.
     * 
     * @param state
     */
    private static void setSQLState(SQLLogState state) {
        SharedThreadlocalStorage.getSharedValues().setSQLLogState(state);
    }

    /**
     * Turns on the framework logging of SQL statements executed by hibernate. The original levels are kept in a thread local state.
     * 
     * @param includeBindParams Turn on the logging of the parameters bound to the SQL statements.
     */
    public static void turnOnSQLLogging(boolean includeBindParams) {
        SQLLogState state = new SQLLogState();
        // Nesting is refused, so a second turn-on before turn-off fails instead of overwriting the
        // saved original levels.
        if (isLoggingSQL()) {
            throw LoggedException.raised(logger, "Unable to nest SQL Logging.");
        }
        // The state is stored before the levels change, so isLoggingSQL reports true even if a
        // later step throws.
        setSQLState(state);
        state.setIncludedParams(includeBindParams);
        Logger sqlLogger = loggerLookupByLog4jName(SQL_LOG_KEY);
        // The level is saved before raising it to DEBUG so that turnOffSQLLogging can restore it.
        state.setOriginalSQLLevel(sqlLogger.getLevel());
        sqlLogger.setLevel(Level.DEBUG);
        if (includeBindParams) {
            // Turn on to whatever level DEBUG is set to be
            for (String name : USED_HIBERNATE_TYPES) {
                Logger paramLogger = loggerLookupByLog4jName(name);
                // Each type's own level is recorded separately because each may differ before
                // being forced to DEBUG.
                state.setOriginalParamLevel(name, paramLogger.getLevel());
                paramLogger.setLevel(Level.DEBUG);
            }

        }
    }

    /**
     * @return Is the current thread logging calls to the Hibernate session.
     */
    public static boolean isLoggingSQL() {
        return getSQLState() != null;
    }

    /**
     * @return Is the current thread including parameters when logging calls to the Hibernate session.
     */
    public static boolean isLoggingSQLParameters() {
        SQLLogState state = getSQLState();
        return (state != null) && state.isIncludedParams();
    }

    /**
     * Reset the SQl to what they were originally.
     * 
     */
    public static void turnOffSQLLogging() {
        SQLLogState state = getSQLState();
        // The state is cleared first, so a failed turn-off still leaves the thread able to turn
        // logging on again.
        setSQLState(null);
        if (state == null) {
            // Turning off without a matching turn-on is an error and does not silently do nothing.
            throw LoggedException.raised(logger, "No SQL Logging turned on-- unable to turn off");
        }
        Logger sqlLogger = loggerLookupByLog4jName(SQL_LOG_KEY);
        sqlLogger.setLevel(state.getOriginalSQLLevel());
        // Parameter levels are restored only when they were saved; otherwise originalParamLevels
        // is null.
        if (state.isIncludedParams()) {
            for (String name : USED_HIBERNATE_TYPES) {
                final Level originalParamLevel = state.getOriginalParamLevel(name);
                Logger paramLogger = loggerLookupByLog4jName(name);
                paramLogger.setLevel(originalParamLevel);
            }
        }
    }

    /**
     * Return a String describing the amount of time that has elapsed in a consistent manner.
     * 
     * @param elapsed The time in milliseconds.
     * @return A string that describes the elapsed time.
     */
    public static String getElapsedString(double elapsed) {
        // Uses the default locale, so separators vary; three fraction digits are always shown, as
        // in 1,234.500 ms.
        NumberFormat format = NumberFormat.getInstance();
        format.setMinimumFractionDigits(FRACTION_DIGITS);
        format.setMaximumFractionDigits(FRACTION_DIGITS);

        String string = format.format(elapsed) + " ms";
        // The breakdown appears only above exactly one minute; 60000 ms prints just "60,000.000
        // ms".
        if (elapsed > MS_IN_MIN) {
            string += "(";
            // Get the fractional seconds
            double seconds = (((elapsed / MS_IN_SEC) % SEC_IN_MIN));
            long minutes = ((long) elapsed / MS_IN_MIN);

            if (minutes > 0) {
                string += minutes + " min ";
            }
            string += (format.format(seconds));
            string += " sec";
            string += ")";
        }
        return string;
    }

    /**
     * Alters the log4j logger configuration from an external log4j.properties override file, if one is found and can be loaded.
     */
    public static void overrideLog4JProperties() {
        final File file = ApplicationProperties.getOverridePropertyFile("log4j.properties");
        if (null == file) {
            return;
        }
        final Properties log4jProps = ApplicationProperties.loadExternalProperties(file);
        if (null == log4jProps) {
            return;
        }
        System.out.println("INFO: Loaded log4j.properties from external file " + file.getAbsolutePath());

        // Cleared before the global properties are merged, so the override file is applied without
        // the usual enhancement.
        ApplicationProperties.enhanceLog4JProperties = false;
        ApplicationProperties.addGlobalPropertiesTo(log4jProps);
        LoggerContext context = (LoggerContext) org.apache.logging.log4j.LogManager.getContext();
        Configuration config = new PropertiesConfigurationBuilder().setRootProperties(log4jProps).build();
        // Starts the configuration and replaces the active one for all loggers in this context,
        // not just the ones named in the file.
        context.start(config);
    }

    /**
     * Encapsulates the information the framework needs to turn off the SQL logging for a thread.
     */
    private static class SQLLogState {
        private Level originalSQLLevel;
        /**
         * Map of Hibernate Types whose logging is involved in the activation of binding variable logging
         */
        private Map<String, Level> originalParamLevels;
        @SuppressWarnings("unused")
        private Level originalSPLParamLevel;
        private boolean includedParams;

        /**
         * @param name
         * @return original parameter level
         */
        protected Level getOriginalParamLevel(String name) {
            return originalParamLevels.get(name);
        }

        /**
         * @return original SPL parameter level
         */
        protected Level getOriginalSPLParamLevel() {
            return originalSPLParamLevel;
        }

        /**
         * @return original SQL level
         */
        protected Level getOriginalSQLLevel() {
            return originalSQLLevel;
        }

        /**
         * @param name
         * @param level
         */
        protected void setOriginalParamLevel(String name, Level level) {
            if (originalParamLevels == null) {
                originalParamLevels = new HashMap<String, Level>();
            }
            originalParamLevels.put(name, level);
        }

        /**
         * @param level
         */
        protected void setOriginalSPLParamLevel(Level level) {
            originalSPLParamLevel = level;
        }

        /**
         * @param level
         */
        protected void setOriginalSQLLevel(Level level) {
            originalSQLLevel = level;
        }

        /**
         * @return is included params
         */
        protected boolean isIncludedParams() {
            return includedParams;
        }

        /**
         * @param includedParams
         */
        protected void setIncludedParams(boolean includedParams) {
            this.includedParams = includedParams;
        }
    }

    private LoggerFactory() {
    }
}
