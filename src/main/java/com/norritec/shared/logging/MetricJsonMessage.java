package com.norritec.shared.logging;

import com.fasterxml.jackson.core.JsonGenerator;

import java.io.IOException;
import java.util.Map;
import java.util.Objects;

/**
 * JSON metric message.
 */
public class MetricJsonMessage extends BasicJsonMessage {
    private static Logger logger = LoggerFactory.getLogger(MetricJsonMessage.class);
    private Map<String, Object> measurements;

    /**
     * @param action
     * @param measurements
     * @param optionalContext
     */
    public MetricJsonMessage(String action, Map<String, Object> measurements, Object optionalContext) {
        this(action, measurements, optionalContext, null);
    }

    /**
     * @param action
     * @param measurements
     * @param optionalContext
     * @param throwable
     */
    public MetricJsonMessage(String action, Map<String, Object> measurements, Object optionalContext,
            Throwable throwable) {
        super(action, optionalContext, throwable);
        this.measurements = measurements;

        // Empty or null measurements are only logged, not rejected; a null map writes no
        // measurements.
        if ((null == measurements) || measurements.isEmpty()) {
            logger.error("Metric message measurements should not be empty.");
        }
    }

    /**
     * JSON Log Messges do not support format
     * 
     * @return return null
     */
    @Override
    public String getFormat() {
        return null;
    }

    /**
     * JSON messages do not support format parameters.
     * 
     * @return returns null
     */
    @Override
    public Object[] getParameters() {
        return null;
    }

    /**
     * The metrics object is opened after the base fields and stays open while subclasses write, so
     * subclass output lands inside "metrics".
     */
    @Override
    public void writeJson(JsonGenerator jgen) throws IOException {
        super.writeJson(jgen);

        jgen.writeObjectFieldStart("metrics");
        if (null != measurements) {
            for (Map.Entry<String, Object> each : measurements.entrySet()) {
                // Every value is written as its toString text, so numbers appear as JSON strings; a
                // null value is written as JSON null.
                jgen.writeStringField(each.getKey(), Objects.toString(each.getValue(), null));
            }
        }

        writeCustomMetricData(jgen);

        // Closes the "metrics" object; writeCustomMetricData must leave the generator at the same
        // nesting level.
        jgen.writeEndObject();
    }

    /**
     * Allows subclasses to add additional metrics.
     * 
     * @param jgen
     */
    protected void writeCustomMetricData(JsonGenerator jgen) {
        // nop
    }

}
