package com.norritec.shared.common.cache;

/**
 * Runs on each flush message that a flush listener receives; the application hands in the one
 * that flushes its caches.
 */
public interface FlushMessageExecutor {

    /**
     * Only getType is always set. The other fields may be null or the text "null".
     */
    void execute(FlushMessage message);
}
