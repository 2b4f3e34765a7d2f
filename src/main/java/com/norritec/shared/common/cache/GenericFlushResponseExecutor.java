package com.norritec.shared.common.cache;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The executor of the requesting side: keeps every flush response it is given in one list,
 * shared by all requests.
 */
public class GenericFlushResponseExecutor implements FlushMessageExecutor {

    /**
     * Static and never cleared here, so responses to earlier requests remain. Copy-on-write lets
     * readers iterate while listeners add.
     */
    private static final List<FlushMessage> RESPONSES = new CopyOnWriteArrayList<>();

    @Override
    public void execute(FlushMessage message) {
        RESPONSES.add(message);
    }

    public static List<FlushMessage> getResponses() {
        // Returns the live list, not a copy. Later responses appear in it, and callers can change
        // it.
        return RESPONSES;
    }
}
