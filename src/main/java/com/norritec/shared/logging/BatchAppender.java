/*
 * Declares an Appender that also exposes its configuration, filter, layout, rollover strategy,
 * triggering policy and file pattern, and can create another BatchAppender under a given name.
 */
package com.norritec.shared.logging;

import java.io.Serializable;

import org.apache.logging.log4j.core.Appender;
import org.apache.logging.log4j.core.Filter;
import org.apache.logging.log4j.core.Layout;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.appender.rolling.RolloverStrategy;
import org.apache.logging.log4j.core.appender.rolling.TriggeringPolicy;
import org.apache.logging.log4j.core.config.Configuration;

public interface BatchAppender extends Appender {

  BatchAppender createLike(String name);

  void appendToLog(LogEvent event);

  Configuration getConfig();

  Filter getFilter();

  Layout<? extends Serializable> getLayout();

  RolloverStrategy getStrategy();

  TriggeringPolicy getPolicy();

  String getFilePattern();
}
