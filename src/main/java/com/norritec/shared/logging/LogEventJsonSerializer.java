/*
 * Turns one log4j LogEvent into a single JSON object. The execution id and user are read from the
 * current thread's ThreadContext at write time. Timestamp, level, logger, thread, message text and
 * any throwable come from the event. Messages can add their own fields through JsonMessage, and
 * after that context data, local properties and additional fields are appended, in that order.
 */
package com.norritec.shared.logging;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;
import com.norritec.shared.common.LoggableException;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.TimeZone;

import org.apache.logging.log4j.ThreadContext;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.util.KeyValuePair;
import org.apache.logging.log4j.message.Message;

public class LogEventJsonSerializer extends StdSerializer<LogEvent> {
    private static final long serialVersionUID = 1L;
    /**
     * Keys skipped when context data is copied into the output.
     */
    private static final HashSet<String> EXCLUDED_CONTEXT_KEYS = new HashSet<String>(Arrays.asList("stacktrace", "pid", "businessunit"));

    private boolean properties;
    private final KeyValuePair[] additionalFields;
    protected final SimpleDateFormat df;
    private final Map<String, String> localProperties;

    protected LogEventJsonSerializer(final boolean properties, final KeyValuePair[] additionalFields, final Map<String, String> localProperties) {
        super(LogEvent.class, true);
        this.properties = properties;
        this.additionalFields = additionalFields;
        // Formats in UTC with millisecond precision. X prints Z for a zero offset, so event time 0
        // becomes 1970-01-01T00:00:00.000Z.
        df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'.'SSSX");
        df.setTimeZone(TimeZone.getTimeZone("UTC"));
        if (null != localProperties) {
            // This is a read-only view of the caller's map, not a copy, so later changes the
            // caller makes still show up in the output.
            this.localProperties = Collections.unmodifiableMap(localProperties);
        } else {
            this.localProperties = null;
        }
    }

    @Override
    public void serialize(final LogEvent logEvent, final JsonGenerator jgen, final SerializerProvider provider) throws IOException {
        jgen.writeStartObject();
        String timestamp;
        // SimpleDateFormat keeps mutable state, so calls to format are serialized on this shared
        // instance when several threads use the same serializer.
        synchronized (df) {
            timestamp = df.format(new Date(logEvent.getTimeMillis()));
        }
        // Strip a surrounding "<ECID:...>" wrapper so that only the bare ecid is written.
        String ecid = ThreadContext.get("wlECID");
        if (null != ecid) {
            ecid = ecid.trim();
            // The prefix is six characters long, so "<ECID:abc>" becomes "abc". An id without both
            // markers is written as trimmed.
            if (ecid.startsWith("<ECID:") && ecid.endsWith(">")) {
                ecid = ecid.substring(6, ecid.length() - 1);
            }
        }

        // A missing value is written as JSON null rather than being left out, unlike classname and
        // threadinfo below.
        jgen.writeStringField("executionid", ecid);
        jgen.writeStringField("requestuser", ThreadContext.get("userId"));
        jgen.writeStringField("messagetimestamp", timestamp);
        jgen.writeStringField("severity", logEvent.getLevel().toString());

        if (logEvent.getLoggerName() != null) {
            jgen.writeStringField("classname", logEvent.getLoggerName());
        }
        if (logEvent.getThreadName() != null) {
            jgen.writeStringField("threadinfo", logEvent.getThreadName());
        }

        Message message = logEvent.getMessage();
        jgen.writeStringField("messagetext", message.getFormattedMessage());
        if (logEvent.getMessage() instanceof AggregatableMessage) {
            jgen.writeStringField("logeventtype", ((AggregatableMessage) message).getMessageType());
        }

        if (logEvent.getThrown() != null) {
            StringWriter sw = new StringWriter();
            Throwable throwable = logEvent.getThrown();
            // The whole printed trace, causes included, goes into one string field. errorinfo then
            // repeats the top-level message and, for a LoggableException, its message id.
            throwable.printStackTrace(new PrintWriter(sw));
            jgen.writeStringField("stacktrace", sw.toString());

            jgen.writeObjectFieldStart("errorinfo");
            if (LoggableException.class.isAssignableFrom(throwable.getClass())) {
                jgen.writeStringField("messageid", ((LoggableException) throwable).getMessageId());
            }
            jgen.writeStringField("message", throwable.getMessage());
            jgen.writeEndObject();
        }

        // Called while the object is still open, so the message may add fields but must not close
        // it.
        if (logEvent.getMessage() instanceof JsonMessage) {
            ((JsonMessage) logEvent.getMessage()).writeJson(jgen);

        }

        // Only applied when the properties flag is set; entries come out in the map's iteration
        // order.
        if (properties && null != logEvent.getContextData()) {
            Map<String, String> contextMap = logEvent.getContextData().toMap();
            for (Map.Entry<String, String> entry : contextMap.entrySet()) {
                if (!EXCLUDED_CONTEXT_KEYS.contains(entry.getKey())) {
                    jgen.writeStringField(entry.getKey(), entry.getValue());
                }
            }
        }

        if (localProperties != null) {
            for (Map.Entry<String, String> entry : localProperties.entrySet()) {
                jgen.writeStringField(entry.getKey(), entry.getValue());
            }
        }

        if (additionalFields != null) {
            for (KeyValuePair field : additionalFields) {
                jgen.writeStringField(field.getKey(), field.getValue());
            }
        }
        jgen.writeEndObject();
    }
}
