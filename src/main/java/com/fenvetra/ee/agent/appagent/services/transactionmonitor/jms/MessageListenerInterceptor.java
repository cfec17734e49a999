/*
 * Turns a message-listener call whose first argument is the received message into a JMS entry
 * point for a business transaction. initPayLoad and isCorrelationHeaderFound both take
 * paramValues[0] and check it with JMSMessageReflector, using the messaging flavour fixed at
 * construction. initPayLoad fills a JavaJMSMessage payload cached in the BT context.
 * addDisplayNameForSnapshot uses that payload to register a display name for the listener class,
 * and the span methods read it back as the current transaction's owner payload. A static flag,
 * shared by all instances, records that the MDB interface could not be loaded so later calls skip
 * that lookup.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms;

import com.appdynamics.opentelemetry.api.OtelPropagator;
import com.appdynamics.opentelemetry.api.OtelSpanAttribute;
import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATransactionEntryPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IMatchPointPayload;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ejb.config.naming.EJBNameResolver;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.message.JMSMessageReflector;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.message.JavaJMSMessage;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTContext;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;
import com.fenvetra.ee.controller.api.constants.CallType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.jms.MessageDestinationType;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class MessageListenerInterceptor extends ATransactionEntryPointInterceptor
{
    /**
     * Ordinal of this interceptor's entry in the fast interceptor registry enum, handed out by
     * getInterceptorId.
     */
    private static final int ID = FastInterceptorClassRegistry.Id.MessageListenerInterceptor.ordinal();

    /**
     * Prefixes for snapshot display names, e.g. QUEUE_RECEIVER followed by destination "orders"
     * gives "Queue Receiver For orders".
     */
    public static final String TOPIC_SUBSCRIBER = "Topic Subscriber For ";
    public static final String QUEUE_RECEIVER = "Queue Receiver For ";
    public static final String MDB = "MDB - ";

    private static final String NAME = "com.fenvetra.MessageListenerInterceptor";
    private static final String DESCRIPTION = "entry.jms.MessageListener";
    // cleared once javax.ejb.MessageDrivenBean turns out to be unavailable
    private static volatile boolean mdbClassFound = true;
    /**
     * Passed to every JMSMessageReflector call, so only messages of the chosen messaging flavour
     * are recognised and their payload class is looked up in that flavour.
     */
    protected final boolean jakartaMessaging;

    @Inject
    public MessageListenerInterceptor() {
        // The injected instance uses false for jakartaMessaging.
        this(false);
    }

    public MessageListenerInterceptor(boolean jakartaMessaging) {
        this.jakartaMessaging = jakartaMessaging;
    }

    /**
     * A null result means no payload is built for this call, which happens when the first argument
     * is null or is not a JMS message of the configured flavour.
     */
    @Override
    protected IMatchPointPayload initPayLoad(IBTContext btContext, Object object, String className, String methodName,
                                             Object[] paramValues, int transformationId)
    {
        Object message = getMessage(paramValues);
        if (message == null) {
            return null;
        }
        if (!JMSMessageReflector.isJMSMessage(message, jakartaMessaging)) {
            if (logger.isDebugEnabled())
            logger.debug("message is not instance of javax.jms.Message is of type [" + message.getClass().getName() + "]");
            return null;
        }

        // The payload object comes from the BT context cache, keyed by the message class the
        // reflector reports. It is reinitialised here with the message, the listener object and
        // the method name rather than newly constructed.
        JavaJMSMessage jmsMessage = (JavaJMSMessage) btContext.getCachedPayloadInstance(JMSMessageReflector.getMessageClass(message, jakartaMessaging));
        jmsMessage.initOnReceive(message, object, methodName, logger);

        return jmsMessage;
    }

    /**
     * Returns early when the snapshot service already maps className, so the reflection and string
     * building below are skipped for a class that is already registered.
     */
    @Override
    protected void addDisplayNameForSnapshot(IBTContext btContext, String className, IMatchPointPayload payload)
    {
        if (TransactionMonitoringService.getTransactionMonitor().getSnapshotService().hasMappingForClassName(className))
        {
            return;
        }

        JavaJMSMessage jmsMessage = (JavaJMSMessage) payload;

        Object messageListener = jmsMessage.getMessageListener();

        String displayName;
        boolean isMDB = false;
        // Once the flag is false, isMDB stays false, so every listener is named as a plain queue
        // receiver or topic subscriber.
        if (mdbClassFound) {
            try {
                // Checks by class name whether the listener implements the MDB interface; a
                // ClassNotFoundException means that class cannot be loaded here.
                isMDB = ReflectionUtility.isAssignableFrom("javax.ejb.MessageDrivenBean", messageListener);
            } catch (ClassNotFoundException e) {
                logger.info("javax.ejb.MessageDrivenBean class not found, message Listener is a simple receiver : " + e);
                mdbClassFound = false;
            }
        }
        // Any destination type other than QUEUE, including UNKNOWN, takes the topic branch. For
        // example, an MDB on queue "orders" becomes "MDB - " + EJB name + " for Queue - orders".
        if (jmsMessage.getDestination().getType() == MessageDestinationType.QUEUE)
        {
            if (isMDB)
            {
                displayName = MDB + EJBNameResolver.getEJB30Name(messageListener) + " for Queue - " + jmsMessage.getDestination().getDestinationName();
            }
            else
            {
                displayName = QUEUE_RECEIVER + jmsMessage.getDestination().getDestinationName();
            }
        } else {
            if (isMDB)
            {
                displayName = MDB + EJBNameResolver.getEJB30Name(messageListener) + " for Topic - " + jmsMessage.getDestination().getDestinationName();
            }
            else
            {
                displayName = TOPIC_SUBSCRIBER + jmsMessage.getDestination().getDestinationName();
            }
        }

        // The mapping is keyed by the listener's runtime class name and tagged as a JMS
        // message-listener call type.
        TransactionMonitoringService.getTransactionMonitor().getSnapshotService().addClassMapping(messageListener.getClass().getName(), CallType.JMS_MESSAGE_LISTENER, displayName);
    }

    /**
     * Applies the same null and type checks as initPayLoad. It reports a header only when the
     * message has a non-null "singularityheader" string property.
     */
    @Override
    protected boolean isCorrelationHeaderFound(Object invokedObject, String className, String methodName, Object[] paramValues)
    {
        Object message = getMessage(paramValues);
        if (message == null) {
            return false;
        }
        if (!JMSMessageReflector.isJMSMessage(message, jakartaMessaging)) {
            if (logger.isDebugEnabled())
                logger.debug("message is not instance of javax.jms.Message is of type [" + message.getClass().getName() + "]");
            return false;
        }
        String transactionHeader = JMSMessageReflector.getStringProperty(message, "singularityheader");

        return transactionHeader != null;
    }

    @Override
    public String getEntryPointType()
    {
        return "JMS";
    }

    @Override
    public String getName()
    {
        return NAME;
    }

    public String getDescription()
    {
        return DESCRIPTION;
    }

    @Override
    public int getPriority() {
        return 9800;
    }

    public int getInterceptorId()
    {
        return ID;
    }

    @Override
    public String getLoggerName()
    {
        return "com.fenvetra.tm.jms.MessageListenerInterceptor";
    }

    /**
     * Reads index 0 without a length check, so an empty argument array throws
     * ArrayIndexOutOfBoundsException.
     */
    private Object getMessage(Object[] paramValues) {
        // Parameter may be ObjectMessage, TextMessage, etc.
        return paramValues[0];
    }

    @Override
    public boolean isOpenTelemetrySupportedForFramework() {
        return true;
    }

    @Override
    protected OtelPropagator provideOtelPropagator(Object invokedObject, Object[] paramValues, IBTContext btContext) {
        // The propagator wraps the raw message object, not the cached payload.
        return new JMSMessagePropagator(getMessage(paramValues));
    }

    @Override
    protected List<OtelSpanAttribute> provideSpanAttributes(Object invokedObject, String methodName,
                                                            Object[] paramValues, IBTContext btContext) {
        List<OtelSpanAttribute> attributes = new ArrayList<>();
        // The cast expects the transaction's owner payload to be the JavaJMSMessage built by
        // initPayLoad; a different payload type would throw ClassCastException.
        JavaJMSMessage jmsMessage = (JavaJMSMessage) btContext.getCurrentTransaction().getOwnerMatchPointPayload();
        // The vendor name and destination kind are lowercased, e.g. type QUEUE gives "queue".
        attributes.add(otelSdk.createOtelSpanAttribute("messaging.system", jmsMessage.getVendorName().toLowerCase()));
        attributes.add(otelSdk.createOtelSpanAttribute("messaging.destination", jmsMessage.getDestination().getDestinationName()));
        attributes.add(otelSdk.createOtelSpanAttribute("messaging.destination.kind", jmsMessage.getDestination().getType().toString().toLowerCase()));

        return attributes;
    }

    @Override
    protected String provideSpanName(Object invokedObject, String className, String methodName,
                                     Object[] paramValues, int transformationId, IBTContext btContext) {
        JavaJMSMessage jmsMessage = (JavaJMSMessage) btContext.getCurrentTransaction().getOwnerMatchPointPayload();
        String destination = jmsMessage.getDestination().getDestinationName();

        // For destination "orders" the span name is "orders process".
        return destination + " " + "process";
    }

    @Override
    protected boolean isFrameworkMQ() {
        return true;
    }
}
