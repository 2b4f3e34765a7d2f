package com.norritec.shared.logging;

import com.fasterxml.jackson.core.JsonGenerator;

import java.io.IOException;

/**
 * If a logged message implements this interface, then the JSON serializer will call this method so that the message can add its own fields to the JSON
 * object.
 *
 */
public interface JsonMessage {

    /**
     * Writes the JSON part of the message.
     *
     *
     * @param generator
     *            jackson generator, already called writeStartObject.
     * @throws IOException
     *             if writing fails
     */
    void writeJson(JsonGenerator generator) throws IOException;
}
