/*
 * Sends a flush request through an in-VM ActiveMQ broker and follows it to the listener's executor
 * and back as a response. The static latch joins the listener's thread to the test. Responses are
 * polled because they arrive on another thread, and the broker's client count shows when the
 * request's connection has closed.
 */
package com.norritec.shared.common.cache;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norritec.shared.common.URIHelper;
import com.norritec.shared.environ.ApplicationProperties;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.activemq.broker.Broker;
import org.apache.activemq.broker.BrokerRegistry;
import org.junit.jupiter.api.Test;

class CacheFlushManagerTest {

    /**
     * The executor counts this down once; a second flush in the same JVM would find it already at
     * zero.
     */
    static final CountDownLatch FLUSHED = new CountDownLatch(1);

    /** The application's executor: flushes the URI caches of this JVM. */
    public static class UriCacheFlusher implements FlushMessageExecutor {
        @Override
        public void execute(FlushMessage message) {
            URIHelper.flushUriHelperCaches();
            FLUSHED.countDown();
        }
    }

    /**
     * JNDI settings for a non-persistent broker without JMX: the topic.* entries bind the JNDI
     * names flushRequests and flushResponses to topics, which the FLUSH_JMS properties then name.
     */
    static void configureBroker() {
        System.setProperty("com.oracle.ouaf.flush.jndi.factory.initial", "org.apache.activemq.jndi.ActiveMQInitialContextFactory");
        System.setProperty("com.oracle.ouaf.flush.jndi.provider.url", "vm://localhost?broker.persistent=false&broker.useJmx=false");
        System.setProperty("com.oracle.ouaf.flush.jndi.topic.flushRequests", "flush.requests");
        System.setProperty("com.oracle.ouaf.flush.jndi.topic.flushResponses", "flush.responses");
        System.setProperty(ApplicationProperties.FLUSH_JMS_CONN_FACTORY, "TopicConnectionFactory");
        System.setProperty(ApplicationProperties.FLUSH_JMS_REQUEST_TOPIC, "flushRequests");
        System.setProperty(ApplicationProperties.FLUSH_JMS_RESPONSE_TOPIC, "flushResponses");
    }

    @Test
    void requestReachesTheListenerAndItsResponseComesBack() throws Exception {
        configureBroker();
        ApplicationProperties.initialize();
        CacheFlushManager.startListener(new UriCacheFlusher());
        try {
            assertTrue(CacheFlushManager.requestFlush());
            assertTrue(FLUSHED.await(15, TimeUnit.SECONDS));
            long deadline = System.currentTimeMillis() + 15000;
            while (CacheFlushManager.getResponses().isEmpty() && System.currentTimeMillis() < deadline) {
                Thread.sleep(50);
            }
            // One listener runs in this JVM, so exactly one response is expected.
            assertEquals(1, CacheFlushManager.getResponses().size());
            FlushMessage response = new FlushMessage(CacheFlushManager.getResponses().get(0).format());
            assertEquals(FlushMessageType.FLUSH_RESPONSE_DATA, response.getType());
            // The response's last field is the executor class handed to startListener.
            assertTrue(response.format().endsWith("|" + UriCacheFlusher.class.getName()));

            // once its responses are no longer awaited, the request's connection is closed
            Broker broker = BrokerRegistry.getInstance().lookup("localhost").getBroker();
            deadline = System.currentTimeMillis() + 25000;
            // Polls until a single client remains connected, giving up after 25 seconds.
            while (broker.getClients().length > 1 && System.currentTimeMillis() < deadline) {
                Thread.sleep(100);
            }
            assertEquals(1, broker.getClients().length);
        } finally {
            CacheFlushManager.stopListener();
        }
    }
}
