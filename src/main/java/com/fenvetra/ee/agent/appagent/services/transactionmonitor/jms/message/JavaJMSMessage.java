package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.message;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IMatchPointPayload;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.host.JMSProviderResolver;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.socket.ActiveMQSocketUtil;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.socket.HornetMQSocketUtil;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.network.socketevents.ISocketEventRequest;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.network.socketevents.SocketEvent;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.AgentReflectionUtility;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;

/**
 * A JMS Message contains useful information about the JMS transaction.  The active transaction can be monitored with
 * this object.
 *
 **/
public class JavaJMSMessage
        extends AJMSMessage
        implements IMatchPointPayload, ISocketEventRequest {

    private static final IADLogger logger =
            ADLoggerFactory.getLogger("com.fenvetra.tm.jms.JMSMessagePayload");

    /**
     * Probed on the sender in this order and the first non-null result wins, so a generic
     * destination getter takes precedence over queue- and topic-specific ones.
     */
    private static final String[] GET_LOGICAL_DESTINATION_METHODS = new String[]
            {
                    "getDestination", // JMS 1.0.2b or JMS 2.0 simplified
                    "getQueue",
                    "getTopic"
            };

    /**
     * Returned by the QPID lookup when the nested exchange name cannot be read, so callers always
     * get a non-null name.
     */
    private static final String UNKNOWN_DESTINATION = "unknown-destination";

    /**
     * If the JMS transaction arrived via onMessage on a listener, this field will contain the MessageListener instance.
     * Otherwise, it may be null for other message-receiving methods such as in Queue consumers.
     */
    private Object listenerObject;

    /**
     * This is the destination as retrieved from the sender or using JMSMessage.getJMSDestination().
     */
    private Object destinationObject;

    /**
     * The JMS sender object; set when this payload is initialized on send.
     */
    private Object senderObject;

    /**
     * The vendor technology name derived from the destination, sender or message object of the JMS Message.
     */
    private String vendorName = null;

    /**
     * If the JMS available is a JMS Message delegate, this is the name of the method in the delegate class on which the JMS Message
     * object was retrieved.
     */
    private String methodName;

    /**
     * This method checks if the given object is of the given class or extends from it.
     *
     * @param obj   the object
     * @param clazz class to be checked against
     */
    public static boolean instanceOf(final Object obj, final String clazz) {
        // An exact class-name match is checked first so the reflective hierarchy walk is skipped
        // in the common case; obj must not be null.
        if (obj.getClass().getName().equals(clazz)) {
            return true;
        }
        // Only the class name is compared, so this works without loading the JMS or vendor classes
        // into the agent's own class loader.
        return AgentReflectionUtility.extendsFromClass(obj.getClass(), clazz);
    }


    public JavaJMSMessage() {

    }

    public JavaJMSMessage(boolean jakartaMessage) {
        super(jakartaMessage);
    }

    /**
     * Resets this JMSMessagePayload so that it may be put back to use in the pool.
     */
    @Override
    public void reset() {
        // All per-message references are cleared before the superclass reset so a pooled instance
        // never leaks a listener, sender or destination from its previous use.
        this.listenerObject = null;
        this.destinationObject = null;
        this.senderObject = null;
        this.vendorName = null;
        this.methodName = null;

        super.reset();
    }

    /**
     * Initializes this Payload with values depending upon that that can be retrieved from the JMS Message and the
     * MessageListener.
     *
     * @param message         Object implementing the JMS Message interface
     * @param messageListener Object implementing the JMS MessageListener interface
     * @param methodName      the name of the method on which the message object was retrieved
     * @param logger          a {@link IADLogger} object.
     */
    public void initOnReceive(final Object message,
                              final Object messageListener,
                              final String methodName,
                              final IADLogger logger) {

        // Validates the message type before any field is assigned, so a rejected object leaves
        // this payload untouched.
        JMSMessageReflector.checkIfJMSMessage(message, this.jakartaMessage);

        this.messageObject = message;
        this.listenerObject = messageListener;
        this.methodName = methodName;

        try {
            // On receive the destination comes only from the message; if the getter fails it stays
            // null and vendor resolution falls back to the message class.
            this.destinationObject = ReflectionUtility.invokeSimpleGetter(message, "getJMSDestination");
        } catch (ReflectionException e) {
            // Cached reflection failures have already been logged once, so only the first
            // occurrence is warned about.
            if (!e.isCached()) {
                logger.warn("error getting destination from message " + e.getMessage(), e);
            }
        }

        // Must run after the destination is set, because the destination class is the first source
        // tried for the vendor name.
        resolveVendorName();
    }

    /**
     * Initializes this Payload with values depending upon that that can be retrieved from the JMS Message and the
     * MessageSender.
     *
     * @param message       Object implementing the JMS Message interface
     * @param messageSender Object implementing the JMS MessageSender interface
     * @param methodName    the name of the method on which the message object was retrieved
     * @param logger        a {@link IADLogger} object.
     */
    public void initOnSend(final Object message,
                           final Object messageSender,
                           final String methodName,
                           final IADLogger logger) {

        JMSMessageReflector.checkIfJMSMessage(message, this.jakartaMessage);
        // Vendor resolution runs after _initOnSend so it can use whatever destination the sender
        // probing found.
        _initOnSend(message, messageSender, methodName, logger);

        resolveVendorName();
    }

    /**
     * Initializes this Payload with values depending upon that that can be retrieved from the JMS Message and the
     * MessageSender.
     *
     * @param message       Object implementing the JMS Message interface.
     * @param messageSender Object implementing the JMS MessageSender interface.
     * @param methodNameArg the name of the method on which the message object was retrieved
     * @param logger        a {@link IADLogger} object.
     */
    protected void _initOnSend(final Object message,
                               final Object messageSender,
                               final String methodNameArg,
                               final IADLogger logger) {
        this.messageObject = message;
        this.senderObject = messageSender;
        this.methodName = methodNameArg;

        // Sender getters are tried before the message, because the destination on the message may
        // not be populated until the send completes.
        for (int i = 0; i < GET_LOGICAL_DESTINATION_METHODS.length; i++) {
            String method = GET_LOGICAL_DESTINATION_METHODS[i];

            this.destinationObject = getDestinationIfMethodExists(this.senderObject, method, logger);

            if (this.destinationObject != null) {
                // Returns early so a found sender destination is not overwritten by the message's
                // own destination.
                return;
            }
        }

        // Reached only when none of the sender getters exist or all returned null.
        try {
            this.destinationObject = ReflectionUtility.invokeSimpleGetter(this.messageObject, "getJMSDestination");
        } catch (ReflectionException e) {
            if (!e.isCached()) {
                logger.warn("error getting destination from message " + AgentReflectionUtility.getClassName(this.messageObject.getClass()), e);
            }
        }
    }

    /**
     * Checks for the member first so that absent getters, which are expected across JMS versions,
     * cost only a trace line and no exception.
     */
    private Object getDestinationIfMethodExists(Object senderObject, String getDestinationMethod, IADLogger logger) {
        Object destinationMethod = ReflectionUtility.getMethodOrField(senderObject, getDestinationMethod);

        if (destinationMethod == null) {
            if (logger.isTraceEnabled()) {
                logger.trace(getDestinationMethod + " method does not exist");
            }
            return null;
        } else {
            if (logger.isTraceEnabled()) {
                logger.trace(getDestinationMethod + " method exists");
            }
            return getDestination(senderObject, getDestinationMethod, logger);
        }
    }

    private Object getDestination(Object senderObject, String getDestinationMethod, IADLogger logger) {
        Object destinationObject = null;

        try {
            destinationObject = ReflectionUtility.invokeSimpleGetter(senderObject, getDestinationMethod);
        } catch (ReflectionException e) {
            // A missing method is expected for some JMS versions, so it is reported at info level
            // in addition to the uncached warning.
            if (e.getCause() instanceof NoSuchMethodException) {
                logger.info("Method " + getDestinationMethod + " not available in " + AgentReflectionUtility.getClassName(senderObject.getClass())
                        + ", possibly JMS 1.0.2 implementation or using JMS 2.0 simplified API");
            }

            if (!e.isCached()) {
                logger.warn("Error getting destination from Sender " + AgentReflectionUtility.getClassName(this.senderObject.getClass()), e);
            }
        }
        // Null when the getter failed or returned null, which lets the caller move on to the next
        // candidate method.
        return destinationObject;
    }

    /**
     * Initializes this Payload with values depending upon that that can be retrieved from the JMS Message and the
     * MessageSender, using the given destination.
     *
     * @param message           Object implementing the JMS Message interface
     * @param messageSender     Object implementing the JMS MessageSender interface
     * @param jmsDestinationObj object representing JMS Destination
     * @param initMethodName    the name of the method on which the message object was retrieved
     */
    public void initOnSend(final Object message,
                           final Object messageSender,
                           final Object jmsDestinationObj,
                           final String initMethodName) {
        JMSMessageReflector.checkIfJMSMessage(message, this.jakartaMessage);
        this.messageObject = message;
        this.senderObject = messageSender;
        this.destinationObject = jmsDestinationObj;
        this.methodName = initMethodName;

        resolveVendorName();
    }

    /**
     * Resolves from the most specific object available: destination, then sender, then message. If
     * all are null, vendorName keeps its previous value, which is null after reset.
     */
    private void resolveVendorName() {
        // first try to resolve the vendor name using the JMSDestination objet, if not null
        if (this.destinationObject != null)
            this.vendorName = JMSProviderResolver.getVendorName(this.destinationObject.getClass().getName());
            // else, try using the JMSMessage Sender object, if not null
        else if (this.senderObject != null)
            this.vendorName = JMSProviderResolver.getVendorName(this.senderObject.getClass().getName());
            // finally, try using the JMS Message object
        else if (this.messageObject != null)
            this.vendorName = JMSProviderResolver.getVendorName(this.messageObject.getClass().getName());
    }

    public String getVendorName() {
        return this.vendorName;
    }

    /**
     * This method is responsible for populating the JMSDestination.
     */
    @Override
    protected void initDestination() {
        // Fills this.jmsDestination from the raw objects; the vendor name and method name let the
        // reflector pick the naming strategy.
        JMSMessageReflector.initDestination(this.listenerObject,
                this.destinationObject,
                this.jmsDestination,
                this.vendorName,
                this.methodName,
                this.jakartaMessage);
    }

    /**
     * Returns the JMS MessageListener object.
     *
     * @return the JMS MessageListener object.
     */
    public Object getMessageListener() {
        return this.listenerObject;
    }

    public Object getDestinationObject() {
        return destinationObject;
    }

    /**
     * Returns the JMS Message's String Representation
     *
     * @return String Representation
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("JMSMessage [");

        sb.append("messageType=").append(this.getMessageType());

        // The destination is wrapped in its own brackets, which is why two closing brackets
        // follow.
        sb.append(", destination= [").append(this.getDestination());
        sb.append(']');

        sb.append(']');
        return sb.toString();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public SocketEvent getSocketEvent() {
        try {
            // A payload that has not been initialised, or has been reset, yields no socket event
            // instead of failing.
            if (this.messageObject == null) {
                return null;
            }

            // Only ActiveMQ and HornetQ message classes, or their subclasses, expose socket
            // details; any other provider returns null after a debug line.
            if (this.instanceOf(this.messageObject, "org.apache.activemq.command.Message")) {
                return ActiveMQSocketUtil.getSocketEventFromActiveMQ(this.messageObject);
            } else if (this.instanceOf(this.messageObject, "org.hornetq.jms.client.HornetQMessage")) {
                return HornetMQSocketUtil.getSocketEventFromHornetMQ(this.messageObject);
            } else {
                logger.debug("Socket retrieval from message [" + this.messageObject.getClass() + "] not supported.");
            }
            return null;
        } catch (ReflectionException e) {
            if (!e.isCached()) {
                logger.warn("Could not extract socketEvent from JMS message", e);
            }
            return null;
        }
    }

    /**
     * Returns the destination name for QPID senders, read from the nested _destination._exchangeName property
     * of the sender object.
     *
     * @return String represented _destination._exchangeName, or "unknown-destination" if it is not available
     */
    public String getDestinationNameForQPID() {
        // Reads the nested path sender._destination._exchangeName reflectively; a null sender or
        // any missing link in the chain yields null here.
        Object exchangeNameObj = ReflectionUtility.invokeSimpleGetterRecursiveWithString(this.senderObject, "_destination._exchangeName");
        if (exchangeNameObj == null) {
            logger.debug("error while getting exchange name");
            return UNKNOWN_DESTINATION;
        }
        return String.valueOf(exchangeNameObj);
    }
}
