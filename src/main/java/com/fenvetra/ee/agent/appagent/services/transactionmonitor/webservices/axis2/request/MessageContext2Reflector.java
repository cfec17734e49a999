package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.axis2.request;

import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;

/**
 * Reads and writes properties of an Axis2 (and Synapse) MessageContext by reflection.
 */
public class MessageContext2Reflector {

    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.ws.axis2.MessageContext2Reflector");

    private MessageContext2Reflector() {
    }

    /**
     * Calls MessageContext.getProperty(String), giving null for a null context or a failed read.
     * Only ReflectionException is caught, and failures whose isCached() is true are not logged.
     */
    public static Object getProperty(Object messageContext, String key) {
        if (messageContext == null) {
            return null;
        }
        try {
            return ReflectionUtility.invokeMethod(messageContext, "getProperty", new Class[]{String.class}, new Object[]{key});
        } catch (ReflectionException e) {
            if (!e.isCached()) {
                logger.debug("Could not read property " + key + " of message context", e);
            }
            return null;
        }
    }

    /**
     * MessageContext.setProperty(String, Object); a failure is logged and ignored.
     */
    public static void setProperty(Object messageContext, String key, Object value) {
        if (messageContext == null) {
            return;
        }
        try {
            ReflectionUtility.invokeMethod(messageContext, "setProperty", new Class[]{String.class, Object.class}, new Object[]{key, value});
        } catch (ReflectionException e) {
            // As in getProperty, failures whose isCached() is true go unlogged, and the value is
            // then simply not set.
            if (!e.isCached()) {
                logger.debug("Could not set property " + key + " of message context", e);
            }
        }
    }
}
