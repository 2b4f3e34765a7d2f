package com.norritec.shared.common.cache;

import com.norritec.shared.logging.Logger;
import com.norritec.shared.logging.LoggerFactory;

import java.util.List;

import javax.annotation.concurrent.NotThreadSafe;

/**
 * A CacheFlushManager is a facade for the JMS-based global cache flush implemented by {@link CacheFlushJMSManager}.
 * 
 * <p>
 * If the JMS API is not on the classpath, global flushing is disabled.
 * 
 * @see GenericFlushResponseExecutor
 * @see CacheFlushJMSManager
 */
@NotThreadSafe
public final class CacheFlushManager {

    private static final Logger logger = LoggerFactory.getLogger(CacheFlushManager.class);

    /**
     * Checked once per classloader, so all entry points become no-ops instead of failing with
     * NoClassDefFoundError when the JMS API is absent.
     */
    private static final boolean NO_JMS;

    static {

        boolean noJMS = false;

        try {

            // load without initializing; only checks that the JMS API is on the classpath
            Class.forName("javax.jms.MessageListener", false, CacheFlushManager.class.getClassLoader());

        } catch (ClassNotFoundException e) {
            noJMS = true;
        }

        NO_JMS = noJMS;
    }

    /**
     * This is the request listener only. Each flush request builds its own short-lived manager,
     * which is never stored here.
     */
    private static CacheFlushJMSManager instance;

    public static void startListener(FlushMessageExecutor flushRequestExecutor) {

        if (NO_JMS) {
            logger.warn("Disabling global flush functionality as the JMS API could not be found on the classpath");
            return;
        }

        if (instance != null) {
            // A second start is ignored even with a different executor, and the first executor
            // keeps listening.
            logger.error("Flush listener already started for " + flushRequestExecutor.getClass().getSimpleName());
            return;
        }

        try {

            instance = new CacheFlushJMSManager(flushRequestExecutor);
            instance.startListener();

        } catch (Throwable e) {
            logger.error("Flush listener for " + flushRequestExecutor.getClass().getSimpleName() + " could not be started", e);
            // Closes what the failed start opened. The instance is cleared, so a later start may
            // try again.
            stopListener();
        }
    }

    public static void stopListener() {
        if (instance == null) {
            return;
        }
        try {
            instance.closeAll();
        } catch (Throwable e) {
            logger.error("Error closing flush listener", e);
        } finally {
            // Cleared even when closing throws, so stop can be called repeatedly and the listener
            // can be started again.
            instance = null;
        }
    }

    /**
     * This method instantiates a <b>temporary</b> flush <b>response</b> listener on a JMS topic, and sends a flush
     * <b>request</b>. The response listener stays open for a limited time in a background thread; this method returns
     * as soon as the request has been published.
     * 
     * @return <code>true</code> if the request was successfully published, <code>false</code> otherwise.
     */
    public static boolean requestFlush() {

        if (NO_JMS) {
            logger.warn("Global flush was disabled as the JMS API could not be found on the classpath");
            return false;
        }

        // A new executor is created for each request, but responses are collected through the
        // static GenericFlushResponseExecutor.getResponses, so results from different requests may
        // be read together.
        FlushMessageExecutor executor = new GenericFlushResponseExecutor();
        CacheFlushJMSManager publisher = new CacheFlushJMSManager(executor);

        try {
            return publisher.sendFlushRequest();
        } catch (Throwable e) {
            logger.error("Severe error requesting a flush", e);
            return false;
        }

    }

    /**
     * Returns the flush responses collected by the GenericFlushResponseExecutor.
     * 
     * @return the flush responses received
     */
    public static List<FlushMessage> getResponses() {
        // The list fills in the background for about 15 seconds after requestFlush returns, so
        // reading it right away may show few or no responses.
        return GenericFlushResponseExecutor.getResponses();
    }

}
