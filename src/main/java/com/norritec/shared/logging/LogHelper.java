package com.norritec.shared.logging;

import java.util.Collection;

import org.apache.logging.log4j.core.Appender;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.FileAppender;
import org.apache.logging.log4j.core.config.LoggerConfig;

public class LogHelper {
    public static final String BATCH_STDOUT_APPENDER = "batchStdOut";
    public static final String BATCH_STDERR_APPENDER = "batchStdErr";
    public static final String USER_LOG_APPENDER_NAME = "userLog";
    public static final String TECH_LOG_APPENDER_NAME = "techLog";

    /**
     * @param logger logger to check
     * @param name name of the appender to find
     * @return either null or the appender with the matching name
     */
    public static org.apache.logging.log4j.core.Appender getAppenderNamed2(org.apache.logging.log4j.core.Logger logger,
            String name) {
        // Looks only at appenders attached directly to this logger; appenders a parent logger
        // contributes are not found here, and an unknown name yields null.
        return logger.getAppenders().get(name);
    }

    /**
     * @param name appender to find
     * @return null or the appender which matches the specified name Uses the root log for this instance.
     */
    @SuppressWarnings("unused")
    @Deprecated
    public static org.apache.logging.log4j.core.Appender getAppenderNamed(String name) {
        org.apache.logging.log4j.core.Logger rootLogger =
                (org.apache.logging.log4j.core.Logger) org.apache.logging.log4j.LogManager.getRootLogger();
        // Always searches from the root logger, so only root-level appenders can match.
        return getAppenderNamedFrom(rootLogger, name);
    }

    /**
     * @return the techLog appender
     */
    public static FileAppender getTechLogAppender() {
        org.apache.logging.log4j.core.Logger rootLogger =
                (org.apache.logging.log4j.core.Logger) org.apache.logging.log4j.LogManager.getRootLogger();
        // Returns null when no techLog appender exists; a techLog appender that is not a
        // FileAppender makes this cast throw ClassCastException.
        return (FileAppender) getAppenderNamedFrom(rootLogger, TECH_LOG_APPENDER_NAME);
    }

    /**
     * @param log
     * @param name
     * @return the appender with the matching name on the specified logger, or null
     */
    public static Appender getAppenderNamedFrom(org.apache.logging.log4j.core.Logger log, String name) {
        // Get appenders this logger is configured with by walking up the logger hierarchy
        LoggerContext context = (LoggerContext) org.apache.logging.log4j.LogManager.getContext();
        // getLoggerConfig falls back to the nearest configured ancestor, so a logger with no
        // config of its own reports its parent's appenders.
        LoggerConfig loggerConfig = context.getConfiguration().getLoggerConfig(log.getName());
        Collection<Appender> appenders = loggerConfig.getAppenders().values();

        for (Appender each : appenders) {
            // Names are compared case-sensitively and the first match in the config's map order
            // wins.
            if (each.getName().equals(name)) {
                return each;
            }
        }
        return null;
    }

    /**
     * @param loggerName the loggerName to search
     * @param appenderClass the kind of appender we want
     * @return The first appender found with the specified class on the specified logger
     */
    @SuppressWarnings("unchecked")
    public static <A extends Appender> A getFirstAppenderOfTypeOn(String loggerName, Class<? extends A> appenderClass) {
        // Get appenders this logger is configured with by walking up the logger hierarchy
        LoggerContext context = (LoggerContext) org.apache.logging.log4j.LogManager.getContext();
        // An unconfigured logger name resolves to the nearest ancestor config, ending at the root
        // config.
        LoggerConfig loggerConfig = context.getConfiguration().getLoggerConfig(loggerName);
        Collection<Appender> appenders = loggerConfig.getAppenders().values();

        for (Appender each : appenders) {
            // Subclasses of appenderClass also match, so the result may be more specific than
            // requested; null means none was assignable.
            if (appenderClass.isAssignableFrom(each.getClass())) {
                return (A) each;
            }
        }
        // not found: return null
        return null;
    }

    public static void addAppend(org.apache.logging.log4j.Logger newLogger, Appender echoAppender) {
        ((org.apache.logging.log4j.core.Logger) newLogger).addAppender(echoAppender);
    }
}
