/*
 * ObjectMapper that registers a Log4jJsonModule, so LogEvent values it serializes go through
 * LogEventJsonSerializer with the settings given here.
 */
package com.norritec.shared.logging;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Map;

import org.apache.logging.log4j.core.util.KeyValuePair;

public class Log4jJsonObjectMapper extends ObjectMapper {
    private static final long serialVersionUID = 1L;

    public Log4jJsonObjectMapper(final boolean properties, final KeyValuePair[] additionalFields, final Map<String, String> localProperties) {
        super();
        registerModule(new Log4jJsonModule(properties, additionalFields, localProperties));
    }
}
