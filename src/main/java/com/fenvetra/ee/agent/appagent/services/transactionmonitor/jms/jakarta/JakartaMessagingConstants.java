/*
 * Names Jakarta Messaging interfaces, methods and primitive types as plain strings so that rules
 * can match classes by name. They are grouped by role: connection factories, producers and
 * senders, messages, destinations, and consumers.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.jakarta;

/**
 * Constants for the Jakarta Messaging instrumentation rules.
 */
public class JakartaMessagingConstants {
    /**
     * The error rules in this package use these three connection-factory names to choose which
     * classes have their connection-creating methods watched.
     */
    public static final String CONNECTION_FACTORY_INTERFACE = "jakarta.jms.ConnectionFactory";
    public static final String QUEUE_CONNECTION_FACTORY_INTERFACE = "jakarta.jms.QueueConnectionFactory";
    public static final String TOPIC_CONNECTION_FACTORY_INTERFACE = "jakarta.jms.TopicConnectionFactory";

    public static final String MESSAGE_PRODUCER_INTERFACE = "jakarta.jms.MessageProducer";
    public static final String MESSAGE_INTERFACE = "jakarta.jms.Message";
    public static final String SEND_METHOD = "send";
    /**
     * These type names are written as they appear in a method signature, not as class objects, so
     * they can describe method parameters and return types by string.
     */
    public static final String VOID = "void";

    public static final String INT = "int";
    public static final String LONG = "long";

    public static final String COMPLETION_LISTENER_INTERFACE = "jakarta.jms.CompletionListener";
    public static final String DESTINATION_INTERFACE = "jakarta.jms.Destination";
    public static final String JAKARTA_TEXT_MESSAGE_INTERFACE = "jakarta.jms.TextMessage";
    public static final String JAKARTA_MAP_MESSAGE_INTERFACE = "jakarta.jms.MapMessage";

    /**
     * The temporary variants are listed under their own interface names, apart from Queue and
     * Topic.
     */
    public static final String JAKARTA_TOPIC_INTERFACE = "jakarta.jms.Topic";
    public static final String JAKARTA_QUEUE_INTERFACE = "jakarta.jms.Queue";
    public static final String JAKARTA_TEMPORARY_TOPIC_INTERFACE = "jakarta.jms.TemporaryTopic";
    public static final String JAKARTA_TEMPORARY_QUEUE_INTERFACE = "jakarta.jms.TemporaryQueue";

    public static final String JAKARTA_QUEUE_SENDER_INTERFACE = "jakarta.jms.QueueSender";
    public static final String JAKARTA_TOPIC_PUBLISHER_INTERFACE = "jakarta.jms.TopicPublisher";

    public static final String JAKARTA_JMS_PRODUCER_INTERFACE = "jakarta.jms.JMSProducer";

    /**
     * These are the receive-side names: the classic MessageConsumer family and the simplified
     * JMSConsumer, matching the JMSProducer entry above for sending.
     */
    public static final String JAKARTA_MESSAGE_CONSUMER_INTERFACE = "jakarta.jms.MessageConsumer";
    public static final String JAKARTA_JMS_CONSUMER_INTERFACE = "jakarta.jms.JMSConsumer";
    public static final String JAKARTA_QUEUE_RECEIVER_INTERFACE = "jakarta.jms.QueueReceiver";
    public static final String JAKARTA_TOPIC_SUBSCRIBER_INTERFACE = "jakarta.jms.TopicSubscriber";

}
