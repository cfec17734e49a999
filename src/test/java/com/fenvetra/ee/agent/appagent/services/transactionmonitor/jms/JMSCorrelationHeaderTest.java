package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.rabbitmq.RabbitMqClientHeaderInjectionHelper;

import org.junit.Test;

import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

/**
 * The correlation header a producer writes into a message is what the consumer reads from it.
 */
public class JMSCorrelationHeaderTest {

    /** Stands for a provider's message: string properties set and read by name. */
    public static class Message {
        /**
         * Properties live in a HashMap, so a name never set reads as null.
         */
        private final Map<String, String> properties = new HashMap<String, String>();

        public void setStringProperty(String name, String value) {
            properties.put(name, value);
        }

        public String getStringProperty(String name) {
            return properties.get(name);
        }
    }

    /** Stands for a provider's message producer. */
    public static class Producer {
    }

    @Test
    public void jmsHeaderWrittenOnSendIsReadOnReceive() {
        Message message = new Message();
        // The producer-side propagator takes the producer and the message; the consumer side below
        // takes only the message.
        JMSMessagePropagator producerSide = new JMSMessagePropagator(new Producer(), message);
        producerSide.set(producerSide.getCarrier(), "singularityheader", "appId=1*ctrlguid=abc");

        // Both propagators wrap the same message object, so what the producer side wrote is what
        // this side reads.
        JMSMessagePropagator consumerSide = new JMSMessagePropagator(message);
        assertEquals("appId=1*ctrlguid=abc", consumerSide.get(consumerSide.getCarrier(), "singularityheader"));
        // Nothing was written under "traceparent", so the read gives null.
        assertNull(consumerSide.get(consumerSide.getCarrier(), "traceparent"));
    }

    @Test
    public void rabbitMqHeadersAreAddedOnlyForATrackedPublishAndRemovedAfterIt() {
        RabbitMqClientHeaderInjectionHelper helper = new RabbitMqClientHeaderInjectionHelper();
        Map<String, Object> headers = new HashMap<String, Object>();

        // The current thread hasn't been marked, so the header is not added.
        helper.addCorrelationHeader(headers, "h1");
        assertFalse(headers.containsKey("singularityheader"));

        // The mark belongs to the current thread, so the add below must run on this same thread.
        helper.markAsCorrelationNeededOnCurrentThread();
        helper.addCorrelationHeader(headers, "h1");
        assertEquals("h1", headers.get("singularityheader"));

        // reset removes the header and also clears the mark: the add that follows writes nothing.
        helper.reset(headers);
        assertFalse(headers.containsKey("singularityheader"));
        helper.addCorrelationHeader(headers, "h2");
        assertFalse(headers.containsKey("singularityheader"));
    }
}
