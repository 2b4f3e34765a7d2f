/*
 * Offers static calls that log structured basic and metric messages through one shared Log4j
 * logger. That logger is built with the custom message factory, so each call passes a message type
 * string plus ordered arguments, which the factory turns into a JSON message. logCallStart and
 * logCallCompletion bracket an action: the first logs a start line and returns a nanosecond
 * timestamp, which the second turns into a duration metric.
 */
package com.norritec.shared.logging;

import com.norritec.shared.common.LoggableException;

import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LoggerContext;

public class AggregatingLogger extends org.apache.logging.log4j.core.Logger {

  /**
   * Created once at class load, from the logger context of this class's loader.
   */
  private static final org.apache.logging.log4j.core.Logger aggregatingLogger = new AggregatingLogger((LoggerContext) LogManager.getContext(AggregatingLogger.class.getClassLoader(), false), AggregatingLogger.class.getName());

  public AggregatingLogger(final LoggerContext context, final String name) {
    super(context, name, new AggregatingLoggerMessageFactory());
  }

  private static org.apache.logging.log4j.core.Logger getLogger() {
    return aggregatingLogger;
  }

  public static void logMetricMessage(Level level, String thingMeasured, Map<String, Object> metrics, Object optionalContext) {

    logMetricMessage(level, thingMeasured, metrics, optionalContext, null);
  }

  public static void logMetricMessage(Level level, String thingMeasured, Map<String, Object> metrics, Object optionalContext, Throwable throwable) {

    // Passes the thing measured, the metrics, the context and the throwable in the order the
    // factory's metric builder checks; a null throwable is accepted.
    getLogger().log(level.getLog4jLevel(), "ouaf.ServiceCallMetric", thingMeasured, metrics, optionalContext, throwable);
  }

  public static void logBasicMessage(Level level, String messageText, Object optionalContext) {

    logBasicMessage(level, messageText, optionalContext, null);
  }

  public static void logBasicMessage(Level level, String messageText, Object optionalContext, Throwable throwable) {

    getLogger().log(level.getLog4jLevel(), "ouaf.BasicMessage", messageText, optionalContext, throwable);
  }

  public static long logCallStart(Object optionalContext, String action) {

    logBasicMessage(Level.INFO, "Start " + action, optionalContext);

    return System.nanoTime();
  }

  public static void logCallCompletion(Object optionalContext, String action, long startTime) {

    logCallCompletion(optionalContext, action, startTime, null);
  }

  /**
   * The start time must come from logCallStart. The nanosecond difference is first truncated to
   * whole microseconds and then scaled to milliseconds, e.g. 2,345,678 ns gives 2345 and then
   * 2.345. The throwable sets the level.
   */
  public static void logCallCompletion(Object optionalContext, String action, long startTime, Throwable e) {

    // Units in nanoseconds.  Output in milliseconds
    double duration = (System.nanoTime() - startTime) / 1000 / 1000.0;

    Map<String, Object> metrics = new HashMap<String, Object>();
    metrics.put("duration", duration);

    Level level = determineMessageLevel(e);

    logMetricMessage(level, "Complete " + action, metrics, optionalContext, e);
  }

  /**
   * Null gives INFO, a throwable that is not a LoggableException gives ERROR, and a
   * LoggableException supplies its own level.
   */
  private static Level determineMessageLevel(Throwable e) {

    if (null == e) {
      return Level.INFO;
    }

    if (!LoggableException.class.isAssignableFrom((e.getClass()))) {
      return Level.ERROR;
    }
    return ((LoggableException) e).getLoggingLevel();
  }
}
