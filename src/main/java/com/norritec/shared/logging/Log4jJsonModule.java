/*
 * Jackson module that registers a LogEventJsonSerializer built from the given flag, extra fields
 * and local properties, so that LogEvent values are written as JSON objects.
 */
package com.norritec.shared.logging;

import com.fasterxml.jackson.databind.module.SimpleModule;

import java.util.Map;

import org.apache.logging.log4j.core.util.KeyValuePair;

public class Log4jJsonModule extends SimpleModule {
    private static final long serialVersionUID = 1L;

    Log4jJsonModule(final boolean properties, final KeyValuePair[] additionalFields, final Map<String, String> localProperties) {
        addSerializer(new LogEventJsonSerializer(properties, additionalFields, localProperties));
    }
}
