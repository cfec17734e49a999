package com.fenvetra.ee.agent.appagent.services.transactionmonitor.amazon.sqs;

import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;

import java.util.Map;

/**
 * Reads and writes the agent's headers as SQS message attributes (string attributes named
 * "singularityheader", "traceparent" and "tracestate"), by reflection on the SDK's objects: a
 * received Message's getMessageAttributes(), and a request's addMessageAttributesEntry(name,
 * MessageAttributeValue).
 */
public class MessageUtil {

    /**
     * Senders write and receivers read these exact names, and
     * SQSRequestMessageAttributeInterceptor asks for them. A rename has to hold on both sides.
     */
    public static final String CORRELATION_HEADER = "singularityheader";
    public static final String TRACEPARENT = "traceparent";
    public static final String TRACESTATE = "tracestate";
    /**
     * This SDK class is loaded by name, so the agent needs no compile-time SDK dependency.
     */
    static final String MESSAGE_ATTRIBUTE_VALUE = "com.amazonaws.services.sqs.model.MessageAttributeValue";

    public String getCorrelationHeader(IADLogger logger, Object message) {
        return getStringAttribute(logger, message, CORRELATION_HEADER);
    }

    public String getTraceparentHeader(IADLogger logger, Object message) {
        return getStringAttribute(logger, message, TRACEPARENT);
    }

    public String getTracestateHeader(IADLogger logger, Object message) {
        return getStringAttribute(logger, message, TRACESTATE);
    }

    /**
     * The string value of the message's attribute, or null.
     */
    public String getStringAttribute(IADLogger logger, Object message, String name) {
        try {
            // Any failure gives null, whether a missing method, a non-Map result, an absent
            // attribute or a thrown exception. The logger may be null.
            Object attributes = ReflectionUtility.invokeMethod(message, "getMessageAttributes");
            if (!(attributes instanceof Map)) {
                return null;
            }
            Object value = ((Map<?, ?>) attributes).get(name);
            if (value == null) {
                return null;
            }
            Object stringValue = ReflectionUtility.invokeMethod(value, "getStringValue");
            // Only the string value is read, so an attribute with no string value gives null.
            return stringValue == null ? null : stringValue.toString();
        } catch (Exception e) {
            if (logger != null && logger.isDebugEnabled()) {
                logger.debug("Unable to read SQS message attribute " + name, e);
            }
            return null;
        }
    }

    /**
     * Adds a string attribute to a send request (or batch entry) through its
     * addMessageAttributesEntry, building the SDK's attribute value from the request's class loader.
     */
    public void addStringAttribute(Object request, String name, String value) throws Exception {
        // The request's own class loader is used because the SDK may be loaded where the agent's
        // loader cannot see it. The false argument leaves the class uninitialized.
        Class<?> valueClass = Class.forName(MESSAGE_ATTRIBUTE_VALUE, false, request.getClass().getClassLoader());
        // This needs a public no-argument constructor. Any failure here or below is thrown to the
        // caller.
        Object attributeValue = valueClass.getConstructor().newInstance();
        // The data type "String" marks the value as a string attribute.
        ReflectionUtility.invokeMethod(attributeValue, "setDataType", new Class<?>[]{String.class}, new Object[]{"String"});
        ReflectionUtility.invokeMethod(attributeValue, "setStringValue", new Class<?>[]{String.class}, new Object[]{value});
        // Exact parameter types select the two-argument method. The value's class comes from the
        // same loader as the request.
        ReflectionUtility.invokeMethod(request, "addMessageAttributesEntry", new Class<?>[]{String.class, valueClass},
                new Object[]{name, attributeValue});
    }
}
