package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms;

import com.appdynamics.opentelemetry.api.OtelPropagator;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.message.JMSMessageReflector;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

/**
 * Carries trace headers in a JMS message's string properties. On the receive side the carrier is
 * the message; on the send side it is the pair {sender, message}, because writing a property of a
 * read-only message needs the sender (see JMSMessageReflector.setHeader).
 */
public class JMSMessagePropagator implements OtelPropagator<Object> {

    private final Object messageSender;
    private final Object message;

    /**
     * For a received message: headers are read from it.
     */
    public JMSMessagePropagator(Object message) {
        this(null, message);
    }

    /**
     * For a message being sent by the given sender: headers are written to it.
     */
    public JMSMessagePropagator(Object messageSender, Object message) {
        this.messageSender = messageSender;
        this.message = message;
    }

    @Override
    public Object getCarrier() {
        // With a sender, a new {sender, message} pair is built on each call. messageOf and
        // senderOf unpack it again.
        return messageSender == null ? message : new Object[]{messageSender, message};
    }

    @Override
    public void set(Object carrier, String key, String value) {
        Object msg = messageOf(carrier);
        // With no message there is nothing to write, so the header is silently dropped.
        if (msg != null) {
            JMSMessageReflector.setHeader(senderOf(carrier), msg, key, value);
        }
    }

    @Override
    public Iterable<String> keys(Object carrier) {
        List<String> keys = new ArrayList<String>();
        Object msg = messageOf(carrier);
        if (msg == null) {
            return keys;
        }
        try {
            // Property names are read by reflection. String.valueOf turns a null name into "null"
            // instead of failing.
            Enumeration<?> names = (Enumeration<?>) ReflectionUtility.invokeMethod(msg, "getPropertyNames");
            while (names != null && names.hasMoreElements()) {
                keys.add(String.valueOf(names.nextElement()));
            }
        } catch (Exception e) {
            // a message whose property names cannot be read has no keys
        }
        return keys;
    }

    @Override
    public String get(Object carrier, String key) {
        Object msg = messageOf(carrier);
        return msg == null ? null : JMSMessageReflector.getStringProperty(msg, key);
    }

    private Object messageOf(Object carrier) {
        if (carrier instanceof Object[]) {
            Object[] pair = (Object[]) carrier;
            // An array shorter than two carries no message.
            return pair.length > 1 ? pair[1] : null;
        }
        // A null carrier falls back to the message given at construction.
        return carrier != null ? carrier : message;
    }

    private Object senderOf(Object carrier) {
        if (carrier instanceof Object[]) {
            // This is only reached from set after messageOf found a message, so the pair has at
            // least two elements here.
            return ((Object[]) carrier)[0];
        }
        return messageSender;
    }
}
