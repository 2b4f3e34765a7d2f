/*
 * Checks that sendFlushRequest reports failure by returning false when the broker settings are in
 * place but the request-topic system property has been cleared before the properties are reloaded.
 */
package com.norritec.shared.common.cache;

import static org.junit.jupiter.api.Assertions.assertFalse;

import com.norritec.shared.environ.ApplicationProperties;

import org.junit.jupiter.api.Test;

class CacheFlushMissingTopicTest {

    @Test
    void requestWithoutRequestTopicReportsFailure() {
        CacheFlushManagerTest.configureBroker();
        System.clearProperty(ApplicationProperties.FLUSH_JMS_REQUEST_TOPIC);
        // Reloading after clearProperty is what drops the topic; without this call the previous
        // load could still hold a value.
        ApplicationProperties.initialize();
        assertFalse(new CacheFlushJMSManager(new GenericFlushResponseExecutor()).sendFlushRequest());
    }
}
