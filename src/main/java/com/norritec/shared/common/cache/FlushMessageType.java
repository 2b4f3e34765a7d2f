package com.norritec.shared.common.cache;

/**
 * The kinds of flush message: the request to flush, and the answer of a JVM that flushed.
 */
public enum FlushMessageType {
    /**
     * Names are sent as text and read with valueOf, so renaming one breaks parsing.
     */
    FLUSH_CACHES, FLUSH_RESPONSE_DATA
}
