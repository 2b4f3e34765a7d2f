/*
 * With the broker configured and a listener running, a flush request sends nothing and returns
 * false once the disabling property is set before initialize.
 */
package com.norritec.shared.common.cache;

import static org.junit.jupiter.api.Assertions.assertFalse;

import com.norritec.shared.environ.ApplicationProperties;

import org.junit.jupiter.api.Test;

class CacheFlushDisabledTest {

    @Test
    void disabledFlushSendsNothing() throws Exception {
        CacheFlushManagerTest.configureBroker();
        System.setProperty(ApplicationProperties.FLUSH_JMS_DISABLED, "true");
        ApplicationProperties.initialize();
        CacheFlushManager.startListener(new CacheFlushManagerTest.UriCacheFlusher());
        try {
            assertFalse(CacheFlushManager.requestFlush());
        } finally {
            // stopListener runs even when the assertion fails, so no listener outlives the test.
            CacheFlushManager.stopListener();
        }
    }
}
