package com.norritec.shared.common.cache;

import com.norritec.shared.common.Cryptography;
import com.norritec.shared.common.LoggedException;
import com.norritec.shared.environ.ApplicationProperties;
import com.norritec.shared.logging.Logger;
import com.norritec.shared.logging.LoggerFactory;

import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicConnectionFactory;
import javax.jms.TopicPublisher;
import javax.jms.TopicSession;
import javax.naming.InitialContext;
import javax.naming.NamingException;

/**
 * This class contains the logic to send and receive JMS flush messages.
 *
 * CacheFlushManager holds a static instance of this class.
 */
public final class CacheFlushJMSManager implements MessageListener {

    private static final Logger logger = LoggerFactory.getLogger(CacheFlushJMSManager.class);

    private static final Pattern JAVA_NAMING_PATTERN = Pattern.compile("^(factory|provider|security)\\..+");
    private static final Pattern CREDENTIALS_PATTERN = Pattern.compile(".*\\.credentials.*", Pattern.CASE_INSENSITIVE);

    private static final boolean JMS_FLUSH_DISABLED = ApplicationProperties.getNullableBooleanProperty(ApplicationProperties.FLUSH_JMS_DISABLED);

    private static final String JMS_FLUSH_PROPERTY_PREFIX = ApplicationProperties.JNDI_PREFIX;

    private static final String JMS_CONN_FACTORY = ApplicationProperties.getNullableProperty(ApplicationProperties.FLUSH_JMS_CONN_FACTORY);
    private static final String FLUSH_REQUEST_TOPIC = ApplicationProperties.getNullableProperty(ApplicationProperties.FLUSH_JMS_REQUEST_TOPIC);
    private static final String FLUSH_RESPONSE_TOPIC = ApplicationProperties.getNullableProperty(ApplicationProperties.FLUSH_JMS_RESPONSE_TOPIC);

    /**
     * Identifies this classloader in every log line and response, so that several applications in
     * one JVM can be told apart.
     */
    private static final String CLASSLOADER_HASH_ID = String.valueOf(Thread.currentThread().getContextClassLoader().hashCode());

    /**
     * A single worker with an unbounded queue runs response finalizers one at a time, so a second
     * flush request's finalizer waits behind the first one's sleep. Because allowCoreThreadTimeOut
     * is set, the worker dies after 60 idle seconds and does not keep the JVM alive.
     */
    private static final ThreadPoolExecutor CACHED_THREAD = new ThreadPoolExecutor(1, 1, 60, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());

    /** how long the temporary response listener stays open after a flush request */
    private static final int RESPONSE_EXECUTOR_TIMEOUT_SECS = 15;

    static {
        CACHED_THREAD.allowCoreThreadTimeOut(true);
    }

    private static String JVM_NAME;
    private static final String LOCAL_IP;

    /**
     * Volatile and static: one failure in any instance disables both listening and requesting for
     * every instance in this classloader until restart.
     */
    private static volatile boolean isDisabled;

    static {
        String jvmName = ManagementFactory.getRuntimeMXBean().getName();

        if (jvmName == null) {
            JVM_NAME = "Undetermined";
        } else {
            CacheFlushJMSManager.JVM_NAME = jvmName;
        }

        String localIp = "Undetermined";
        try {
            InetAddress localIA = InetAddress.getLocalHost();
            localIp = localIA.getHostAddress();
        } catch (UnknownHostException e) {
            /* ignore */ }
        LOCAL_IP = localIp;

        // An unset property reads as false, so flushing is enabled by default.
        isDisabled = JMS_FLUSH_DISABLED;
    }

    private boolean started = false;

    private final FlushMessageExecutor flushExecutor;

    /**
     * Set only by onMessage after a Throwable, and never reset, so one bad flush silences this
     * listener for good.
     */
    private boolean ignoreAllNewMessages = false;

    private TopicConnectionFactory topicFactory;
    private TopicConnection topicConnection;

    private TopicSession responseTopicSession;
    private Topic responseTopic;

    private TopicSession requestTopicSession;
    private Topic requestTopic;
    private TopicPublisher topicPublisher;
    private TextMessage textMessage;
    private MessageConsumer messageConsumer;

    /**
     * Decides whether onMessage answers with a response. The same instance must not serve as both
     * request listener and requester, because each entry point overwrites this flag.
     */
    private boolean isFlushRequestListener; // flush request vs flush response

    private CountDownLatch latch;

    CacheFlushJMSManager(FlushMessageExecutor flushExecutor) {
        this.flushExecutor = flushExecutor;
    }

    /**
     * Starts the flush <b>request</b> listener for the executor
     */
    void startListener() {

        // Set before the disabled check, so a disabled manager still refuses a second start.
        if (started) {
            throw LoggedException.raised(logger, msg("Flush listener for ~n~ already started. Internal programming error."));
        }

        started = true;

        if (isDisabled) {
            logInfo("Global flush is disabled - listener for ~n~ not started");
            return;
        }

        logInfo("Starting flush listener for ~n~");

        isFlushRequestListener = true;

        try {

            initialize();

            requestTopicSession = setupConsumer(requestTopic);

        } catch (Exception e) {

            // A failed start disables global flushing for the whole classloader, including later
            // sendFlushRequest calls.
            isDisabled = true;
            throw LoggedException.wrap(logger, msg("Could not start flush listener for ~n~. Please check JMS configuration."), e);
        }

    }

    /**
     * This method instantiates a <b>temporary</b> flush <b>response</b> listener for the current executor, and publishes
     * a "flush" message. The response listener stays open for RESPONSE_EXECUTOR_TIMEOUT_SECS seconds in a background
     * thread; this method returns as soon as the request has been published.
     * 
     * @return <code>true</code> if the request was successfully published, <code>false</code> otherwise. Note:
     *         responses arriving <i>after</i> RESPONSE_EXECUTOR_TIMEOUT_SECS are not received.
     */
    boolean sendFlushRequest() {

        if (isDisabled) {
            logInfo("Global flush is disabled - flush request will not be sent");
            return false;
        }

        logInfo("Sending flush request (response executor ~n~)");

        // A requester only consumes responses and must never reply to them, otherwise responses
        // would trigger further responses.
        isFlushRequestListener = false;

        boolean success = false;

        try {

            initialize();

            requestTopicSession = setupPublisher(requestTopic);
            responseTopicSession = setupConsumer(responseTopic);

            // The request carries only the type name, which the listener side checks against
            // FLUSH_CACHES in isValidFlushMessage.
            textMessage.setText(FlushMessageType.FLUSH_CACHES.name());

            /* closes the response listener later in a background thread */
            startResponseFinalizer();

            // FLUSH will be sent after some setup has been performed to ensure no
            // messages are missed
            topicPublisher.publish(textMessage);

            success = true;

        } catch (Exception e) {

            logError(e, "Could not send flush request (response executor ~n~). Please check JMS configuration");

            // The finally block still runs after this return, so it disables flushing and closes
            // the publisher and request session.
            return false;

        } finally {

            // Every failure, including a missing topic or factory, disables all later requests and
            // listening in this classloader.
            if (!success) {
                isDisabled = true;
            }

            // Only the publish side is closed here. The response consumer, its session and the
            // connection stay open until the finalizer runs. With no request topic set, there is
            // no request session to close.
            closePublisher();
            if (FLUSH_REQUEST_TOPIC != null)
                closeTopicSession(FLUSH_REQUEST_TOPIC);

        }

        return true;
    }

    /**
     * Allows some seconds for responses to be returned. This method spins off a thread to handle the close operation so
     * that the requestor gets their flush result back immediately. Once closure is done, the response listener will go
     * away by itself.
     */
    private void startResponseFinalizer() throws InterruptedException {

        // The latch makes the caller wait until the worker is actually running. If another
        // finalizer is still sleeping in the single worker, this wait lasts up to 15 seconds.
        latch = new CountDownLatch(1);

        CACHED_THREAD.execute(new Runnable() {
            public void run() {

                try {

                    logDebug("Flush response finalizer started - will wait "+RESPONSE_EXECUTOR_TIMEOUT_SECS+" seconds for responses before closing JMS resources for ~n~");

                    latch.countDown();

                    TimeUnit.SECONDS.sleep(RESPONSE_EXECUTOR_TIMEOUT_SECS);

                } catch (InterruptedException e) {
                    logError(e, "Unexpected exception while waiting for flush responses");
                } finally {

                    // Runs even when interrupted, so the response consumer and the request's
                    // connection never outlive the wait. Responses arriving after it closes are lost.
                    closeConsumer();
                    closeTopicSession(FLUSH_RESPONSE_TOPIC);
                    closeTopicConnection();

                    logDebug("Flush response finalizer ended - JMS resources closed for ~n~");
                }
            }
        });

        // must ensure thread has started before any message is published
        latch.await();
    }

    private void initialize() throws Exception {

        InitialContext context = getInitialContext();

        setupCommon(context);

        // Consumers receive nothing until the connection is started. Messages already sent before
        // a consumer exists are not delivered to it on a topic.
        topicConnection.start();
    }

    private InitialContext getInitialContext() {

        Properties env = new Properties();

        for (String ouafProp : ApplicationProperties.getPropertyKeys(JMS_FLUSH_PROPERTY_PREFIX)) {

            // A key such as com.oracle.ouaf.flush.jndi.provider.url becomes provider.url and then
            // java.naming.provider.url.
            String contextProp = ouafProp.replace(JMS_FLUSH_PROPERTY_PREFIX, "");

            // otherwise InitialContext(Hashtable) will add "java.naming." in some cases
            // and then it won't find the java.naming.* property and it will fail

            if (JAVA_NAMING_PATTERN.matcher(contextProp).matches()) {
                contextProp = "java.naming." + contextProp;
            }

            // The lookup uses the full property name, but the context receives the shortened and
            // possibly prefixed name.
            putProperty(env, contextProp, ouafProp);
        }

        try {
            return new InitialContext(env);
        } catch (NamingException e) {
            throw LoggedException.wrap(logger, msg("Could not get initial context for ~n~. Please check %s properties", JMS_FLUSH_PROPERTY_PREFIX),
                    e);
        }
    }

    private void putProperty(Properties properties, String contextPropName, String ouafPropName) {

        // the value may be encrypted
        String value = ApplicationProperties.getNullableProperty(ouafPropName);
        String logValue = value;

        // do not log credentials
        if (CREDENTIALS_PATTERN.matcher(contextPropName).matches()) {
            logValue = "****";
        }

        logInfo("Setting JNDI property: %s = %s", contextPropName, logValue);

        // Unset properties are logged as null but are not placed in the environment.
        if (value != null) {
            properties.put(contextPropName, Cryptography.decryptIfNeeded(value));
        }
    }

    private void setupCommon(InitialContext context) throws Exception {

        if (JMS_CONN_FACTORY == null) {
            throw LoggedException.raised(logger, msg("JMS connection factory not defined for ~n~. Flush requests cannot be processed."));
        }
        // The factory must be present before the topic checks, so a missing factory is reported
        // first and a connection may already be created when a topic name check fails.
        topicFactory = (TopicConnectionFactory) context.lookup(JMS_CONN_FACTORY);
        topicConnection = topicFactory.createTopicConnection();

        if (FLUSH_RESPONSE_TOPIC == null) {
            throw LoggedException.raised(logger, msg("Flush response JMS topic (%s) not specified for ~n~. Flush requests cannot be processed.", ApplicationProperties.FLUSH_JMS_RESPONSE_TOPIC));
        }

        if (FLUSH_REQUEST_TOPIC == null) {
            throw LoggedException.raised(logger, msg("Flush request JMS topic (%s) not specified for ~n~. Flush requests cannot be processed.", ApplicationProperties.FLUSH_JMS_REQUEST_TOPIC));
        }

        responseTopic = (Topic) context.lookup(FLUSH_RESPONSE_TOPIC);
        requestTopic = (Topic) context.lookup(FLUSH_REQUEST_TOPIC);
    }

    private TopicSession setupPublisher(Topic topic) throws Exception {

        TopicSession topicSession = topicConnection.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);

        // Overwrites the shared publisher and message fields, so only one publish may be in
        // progress per instance.
        topicPublisher = topicSession.createPublisher(topic);
        textMessage = topicSession.createTextMessage();

        return topicSession;
    }

    private TopicSession setupConsumer(Topic topic) throws Exception {

        TopicSession topicSession = topicConnection.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);

        messageConsumer = topicSession.createConsumer(topic);
        // Registering the listener means JMS invokes onMessage on the provider's thread, not on
        // the caller's thread.
        messageConsumer.setMessageListener(this);

        return topicSession;
    }

    private void closeConsumer() {
        if (messageConsumer != null) {
            try {
                messageConsumer.close();
                messageConsumer = null;
            } catch (JMSException e) {
                logError(e, "Could not close message consumer for executor ~n~");
            }
        }
    }

    private void closePublisher() {
        if (topicPublisher != null) {
            try {
                topicPublisher.close();
                topicPublisher = null;
            } catch (JMSException e) {
                logError(e, "Could not close topic publisher for executor ~n~");
            }
        }
    }

    private void closeTopicSession(String topicName) {

        TopicSession topicSession = null;

        // The comparison is by configured name, so if the request and response topics share a
        // name, only the request session is ever closed by name.
        if (topicName.equals(FLUSH_REQUEST_TOPIC)) {
            topicSession = requestTopicSession;
            requestTopicSession = null;
        } else if (topicName.equals(FLUSH_RESPONSE_TOPIC)) {
            topicSession = responseTopicSession;
            responseTopicSession = null;
        } else {
            logError("Unknown topic name %s", topicName);
        }

        if (topicSession != null) {
            try {
                topicSession.close();
            } catch (JMSException e) {
                logError(e, "Could not close session for topic %s, executor ~n~", topicName);
            }
        }
    }

    private void closeTopicConnection() {
        if (topicConnection != null) {
            try {
                topicConnection.close();
                topicConnection = null;
            } catch (JMSException e) {
                logError(e, "Could not close connection %s for executor ~n~", JMS_CONN_FACTORY);
            }
        }
    }

    /** 
     * Closes the consumer, publisher, topic sessions and connection held by this manager.
     */
    void closeAll() {

        // Disabled with no connection opened means there is nothing to close.
        if (isDisabled && topicConnection == null) {
            return;
        }

        logInfo("Closing flush listener connection and topics for ~n~");

        closeConsumer();
        closePublisher();

        if (FLUSH_RESPONSE_TOPIC != null)
            closeTopicSession(FLUSH_RESPONSE_TOPIC);

        if (FLUSH_REQUEST_TOPIC != null)
            closeTopicSession(FLUSH_REQUEST_TOPIC);

        closeTopicConnection();
    }

    public void onMessage(Message msg) {

        // Written to stderr without a stack trace so a broken executor does not flood the logger.
        if (ignoreAllNewMessages) {
            System.err.println(msg("(" + CLASSLOADER_HASH_ID + ") Ignoring flush message because of earlier failures"));
            return;
        }

        try {

            // defensive programming
            if (msg == null || !(msg instanceof TextMessage)) {
                logError("Received invalid message \"" + msg + "\" intended for ~n~. Must be TextMessage. Will not be processed", msg);
                return;
            }

            FlushMessage flushMsg = new FlushMessage(((TextMessage) msg).getText());

            if (!isValidFlushMessage(flushMsg)) {
                return;
            }

            logInfo("Executing flush executor ~n~");

            // implementation of ONLY flush... everything is up to the executor
            flushExecutor.execute(flushMsg);

            if (isFlushRequestListener) {

                // response handler will build the message, and send it
                sendResponse();

            }

        } catch (Throwable e) {

            // block further messages
            ignoreAllNewMessages = true;

            // dump stack to stderr
            e.printStackTrace();
            System.err.println("A fatal error occurred while executing flush executor " + flushExecutor.getClass().getSimpleName() + ". This flush executor will stop processing messages.");
        }

    }

    private boolean isValidFlushMessage(FlushMessage flushMsg) {

        // Both types are accepted by both roles, so a request listener also runs its executor on
        // FLUSH_RESPONSE_DATA, while only FLUSH_CACHES is ever sent as a request.
        if (FlushMessageType.FLUSH_CACHES.equals(flushMsg.getType()) || FlushMessageType.FLUSH_RESPONSE_DATA.equals(flushMsg.getType())) {
            return true;
        }

        if( isFlushRequestListener ) {
            logError("Invalid flush REQUEST message \"%s\" on topic %s", flushMsg.getType().name(), FLUSH_REQUEST_TOPIC);
        }
        else {
            logError("Invalid flush RESPONSE message \"%s\" on topic %s", flushMsg.getType().name(), FLUSH_RESPONSE_TOPIC);
        }

        return false;
    }

    private void sendResponse() {

        try {

            responseTopicSession = setupPublisher(responseTopic);
            FlushMessage responseMsg = new FlushMessage(FlushMessageType.FLUSH_RESPONSE_DATA, LOCAL_IP, CacheFlushJMSManager.JVM_NAME, CLASSLOADER_HASH_ID, flushExecutor.getClass());
            textMessage.setText(responseMsg.format());
            topicPublisher.publish(textMessage);

        } catch (Exception e) {

            logError(e, "Error sending response for ~n~");

        } finally {
            closePublisher();
            closeTopicSession(FLUSH_RESPONSE_TOPIC);

        }
    }

    private void logInfo(String msgFormat, Object... params) {
        logger.info(msg(msgFormat, params));
    }

    private void logDebug(String msgFormat, Object... params) {
        logger.debug(msg(msgFormat, params));
    }

    private void logError(Exception e, String msgFormat, Object... params) {
        logger.error(msg(msgFormat, params), e);
    }

    private void logError(String msgFormat, Object... params) {
        logger.error(msg(msgFormat, params));
    }

    private String msg(String msgFormat, Object... params) {

        // ~n~ becomes the executor's simple class name before formatting, so a literal % in that
        // name would break String.format.
        String m = msgFormat.replaceAll("~n~", flushExecutor.getClass().getSimpleName());

        return "(" + CLASSLOADER_HASH_ID + ") " + String.format(m, params);
    }


}
