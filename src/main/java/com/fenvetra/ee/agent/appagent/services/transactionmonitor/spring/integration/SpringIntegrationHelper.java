package com.fenvetra.ee.agent.appagent.services.transactionmonitor.spring.integration;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.BasicMatchPointPayload;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CorrelationHeader;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.tracing.TraceContext;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;

import java.util.Map;

/**
 * Reads and writes the headers of Spring Integration messages by reflection (the message's
 * MessageHeaders is a read-only map, so a header is written into its backing map), finds the
 * framework's NamedComponent type, and names the business transaction of a message handler.
 */
public class SpringIntegrationHelper {

    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.spring.integration.SpringIntegrationHelper");

    static final String NAMED_COMPONENT_CLASS = "org.springframework.integration.support.context.NamedComponent";
    static final String BT_NAME_PREFIX = "SpringIntegration.";

    private SpringIntegrationHelper() {
    }

    /**
     * The first of the header names that the message carries, as text; null when none does or
     * the object is no message.
     */
    public static String readHeaderFromMessage(Object message, Object[] headerNames) {
        // Null when there is no message, the getter fails, or it returns something other than a
        // Map.
        Map<?, ?> headers = getHeaders(message);
        if (headers == null || headerNames == null) {
            return null;
        }
        // Names are tried in array order and the first non-null value wins, so earlier names take
        // priority.
        for (Object name : headerNames) {
            Object value = headers.get(name);
            if (value != null) {
                return value.toString();
            }
        }
        return null;
    }

    /**
     * The correlation header of the message that is the first argument.
     */
    public static String readCorrelationHeaderFromParameter(Object[] paramValues) {
        // Only the first argument is inspected; a message in any other position is not read.
        return readHeaderFromMessage(firstArgument(paramValues), CorrelationHeader.getCorrelationHeaderObjectArray());
    }

    public static String readTraceparentHeaderFromParameter(Object[] paramValues) {
        return readHeaderFromMessage(firstArgument(paramValues), TraceContext.TRACEPARENT_HEADER_OBJECT_ARRAY);
    }

    public static String readTracestateHeaderFromParameter(Object[] paramValues) {
        return readHeaderFromMessage(firstArgument(paramValues), TraceContext.TRACESTATE_HEADER_OBJECT_ARRAY);
    }

    /**
     * Puts the header into the message's headers; the names in headerNames other than the first
     * are removed, so the message carries the header under one name only.
     */
    @SuppressWarnings("unchecked")
    public static void setHeader(Object message, String header, String value, Object[] headerNames) {
        if (message == null || header == null) {
            return;
        }
        try {
            Object messageHeaders = ReflectionUtility.invokeSimpleGetter(message, "getHeaders");
            if (messageHeaders == null) {
                return;
            }
            // Reaches the field "headers" inside MessageHeaders, because the map the getter
            // exposes cannot be written through.
            Object backing = ReflectionUtility.getField(messageHeaders, "headers", true);
            if (!(backing instanceof Map)) {
                logger.debug("Message headers of " + message.getClass().getName() + " have no backing map");
                return;
            }
            Map<Object, Object> map = (Map<Object, Object>) backing;
            // Every other listed name is removed before the put. A message that carried the value
            // under an alternative name ends with it under the given header only. If the header
            // itself is listed, it is kept and then overwritten.
            if (headerNames != null) {
                for (Object name : headerNames) {
                    if (!header.equals(name)) {
                        map.remove(name);
                    }
                }
            }
            map.put(header, value);
        } catch (ReflectionException e) {
            if (!e.isCached()) {
                logger.debug("Could not set header " + header + " on message", e);
            }
        } catch (UnsupportedOperationException e) {
            logger.debug("Message headers are not writable", e);
        }
    }

    /**
     * The framework's NamedComponent interface as the invoked object's class loader sees it, or
     * null when it cannot be loaded.
     */
    public static Class getNamedComponentClz(Object invokedObject, IADLogger log) {
        if (invokedObject == null) {
            return null;
        }
        try {
            // initialize false: the class is looked up, not initialized. The invoked object's own
            // class loader is used, so the lookup sees the classes that object sees.
            return Class.forName(NAMED_COMPONENT_CLASS, false, invokedObject.getClass().getClassLoader());
        } catch (Throwable t) {
            log.debug("NamedComponent not visible from " + invokedObject.getClass().getName());
            return null;
        }
    }

    /**
     * The component name of a NamedComponent (getComponentName), else null.
     */
    public static String getComponentName(Object component) {
        if (component == null) {
            return null;
        }
        try {
            Object name = ReflectionUtility.invokeSimpleGetter(component, "getComponentName");
            // A name of any type is turned to text. A failing getter gives null rather than an
            // exception.
            return name == null ? null : name.toString();
        } catch (ReflectionException e) {
            return null;
        }
    }

    /**
     * "SpringIntegration." and the handler's component name, or its class's simple name when it
     * has none.
     */
    public static String discoverBTName(BasicMatchPointPayload payload, IADLogger log) {
        MethodExecutionEnvironment env = payload == null ? null : payload.getMethodEnv();
        Object handler = env == null ? null : env.getInvokedObject();
        String name = getComponentName(handler);
        // Fallback order: component name, then the handler's simple class name, then the
        // environment's class name, then "MessageHandler". Example: an unnamed handler of class
        // com.app.OrderHandler gives "SpringIntegration.OrderHandler".
        if (name == null || name.isEmpty()) {
            name = handler != null ? handler.getClass().getSimpleName()
                    : env != null ? env.getClassName() : "MessageHandler";
        }
        log.debug("Spring Integration BT name: " + BT_NAME_PREFIX + name);
        return BT_NAME_PREFIX + name;
    }

    private static Object firstArgument(Object[] paramValues) {
        // No array or an empty one gives null, which every header reader turns into a null header.
        return paramValues == null || paramValues.length == 0 ? null : paramValues[0];
    }

    private static Map<?, ?> getHeaders(Object message) {
        if (message == null) {
            return null;
        }
        try {
            Object headers = ReflectionUtility.invokeSimpleGetter(message, "getHeaders");
            // MessageHeaders implements Map, so its headers are read directly. Any other result,
            // including null, means no headers.
            return headers instanceof Map ? (Map<?, ?>) headers : null;
        } catch (ReflectionException e) {
            if (!e.isCached()) {
                logger.debug("Could not read headers of " + message.getClass().getName(), e);
            }
            return null;
        }
    }
}
