/*
 * Static reflection helpers that read and write Mule message properties and read headers from a
 * Mule HTTP request, calling Mule classes only by name. Property access first fetches the INBOUND
 * or OUTBOUND constant from Mule's PropertyScope class through the message's own class loader,
 * then calls getProperty or setProperty on the message. The correlation key under
 * APPDYNAMICS_PROPERTY_KEY is read from inbound scope first, then outbound, and is always written
 * to outbound scope. Header reads walk the request's headers field to an inner headers list; after
 * the first reflection failure, a shared static flag turns header reads off for good.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb.mule.correlation;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CorrelationHeaders;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IBasicRequestReflector;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;
import com.fenvetra.ee.util.string.StringOperations;
import com.fenvetra.ee.util.uuid.UUIDUtils;

import java.util.List;

public class MuleESBUtil {

	public static final String MULE_MESSAGE = "org.mule.DefaultMuleMessage";
	public static final String MULE_EVENT = "org.mule.api.MuleEvent";

	public static final String PROPERTY_SCOPE = "org.mule.api.transport.PropertyScope";
	
	/**
	 * Set to true by getHttpHeader on its first ReflectionException and never cleared in this
	 * class, so every later header read in the process returns null at once.
	 */
	private static boolean disableHeaderRead = false;

	public static final String APPDYNAMICS_PROPERTY_KEY = "APPDYNAMICS_GUID";

	/**
	 * Inbound scope wins, falling back to outbound; the result is null when neither scope holds
	 * the key, or when the message is null, since getMuleMessageProperty catches that failure.
	 */
	@SuppressWarnings("null")
	public static String getADMuleCorrelationId(Object oMessage, IADLogger logger) {

		String correlationKey = getInboundMuleMessageProperty(oMessage, APPDYNAMICS_PROPERTY_KEY, logger);
		
		if (correlationKey == null) {
			correlationKey = getOutboundMuleMessageProperty(oMessage, APPDYNAMICS_PROPERTY_KEY, logger);
		}
		
		return correlationKey;
	}
	
	/**
	 * Returns the inbound property with the given key
	 * @param oMessage
	 * @param key
	 * @param logger
	 * @return
	 */
	public static String getInboundMuleMessageProperty(Object oMessage, String key, IADLogger logger) {
		String value = getMuleMessageProperty(oMessage, key, PropertyScope.INBOUND, logger);
		return value;
	}
	
	public static String getInboundOrOutboundMessageProperty(Object oMessage, String key, IADLogger logger) {
		String value = getInboundMuleMessageProperty(oMessage, key, logger);
		if(value == null) {
			value = getOutboundMuleMessageProperty(oMessage, key, logger);
		}
		
		return value;
	}

	/**
	 * Returns the outbound property with the given key
	 * @param oMessage
	 * @param key
	 * @param logger
	 * @return
	 */
	public static String getOutboundMuleMessageProperty(Object oMessage, String key, IADLogger logger) {
		String value = getMuleMessageProperty(oMessage, key, PropertyScope.OUTBOUND, logger);
		return value;
	}

	/**
	 * Looks for the property with the given key in the specified scope of the MuleMessage
	 * @param oMessage
	 * @param key
	 * @param logger
	 * @return
	 */
	public static String getMuleMessageProperty(Object oMessage, String key, PropertyScope scope, IADLogger logger) {

		// Every failure is caught, logged at error and turned into null, so callers cannot tell an
		// absent property from a reflection error. Failures include a null message, a missing
		// scope constant, a missing getProperty method and a non-String value that fails the cast.
		String value = null;
		try {
			
			// String.valueOf(scope) gives "INBOUND" or "OUTBOUND", which is used as the static
			// field name on Mule's PropertyScope class. That class is loaded from the message's
			// class loader, so it matches the message's Mule version.
			Object oScope = ReflectionUtility.getStaticField(PROPERTY_SCOPE,
					oMessage.getClass().getClassLoader(),
					String.valueOf(scope));  

			// The parameter type is the runtime class of the fetched constant, so lookup depends
			// on getProperty being declared with exactly that type.
			value = (String) ReflectionUtility.invokeMethod(oMessage,
                "getProperty",
                new Class[] {String.class, oScope.getClass() },
                new Object[] { key , oScope });


		} catch (Throwable t) {
			logger.error("Error in pulling AD Mule correlation id", t);
			// swallow
		}

		return value;
	}

	/**
	 * A fresh random UUID becomes the key; it is written to outbound scope so it travels with the
	 * message, and it is returned so callers can use it as a cache key.
	 */
	public static String setNewADMuleCorrelationId(Object message)
			throws ReflectionException {
		String correlationKey = UUIDUtils.getRandomUUID();
		setOutboundMuleMessageProperty(message, APPDYNAMICS_PROPERTY_KEY, correlationKey);
		return correlationKey;
	}

	public static void setADMuleCorrelationId(Object message, String adMuleCorrelationId)
			throws ReflectionException {
		setOutboundMuleMessageProperty(message, APPDYNAMICS_PROPERTY_KEY, adMuleCorrelationId);
	}

	public static void setSingularityHeader(Object message, String header)
			throws ReflectionException {
		setOutboundMuleMessageProperty(message, "singularityheader", header);
	}

	/**
	 * Sets a property in the outbound scope of the MuleMessage
	 * @param message
	 * @param key
	 * @param value
	 * @throws ReflectionException
	 */
	public static void setOutboundMuleMessageProperty(Object message, String key, String value) throws ReflectionException {
		setMuleMessageProperty(message, key, value, PropertyScope.OUTBOUND);
	}

	/**
	 * Constant names must equal the static field names on Mule's PropertyScope, because
	 * setMuleMessageProperty and getMuleMessageProperty look those fields up by String.valueOf of
	 * the constant.
	 */
	public static enum PropertyScope {INBOUND, OUTBOUND};
	
	/**
	 * Sets a property in the given message with the given property scope
	 * @param message
	 * @param key
	 * @param value
	 * @param scope
	 * @throws ReflectionException
	 */
	public static void setMuleMessageProperty(Object message, String key, String value, PropertyScope scope) throws ReflectionException {
		
		// Unlike the getter, this method catches nothing: a ReflectionException reaches the
		// caller, and a null message throws NullPointerException at getClass.
		Object oScope = ReflectionUtility.getStaticField(PROPERTY_SCOPE,
				message.getClass().getClassLoader(),
				String.valueOf(scope));  

	    ReflectionUtility.invokeMethod(message,
                "setProperty",
                new Class[] {String.class, Object.class, oScope.getClass() },
                new Object[] { key , value , oScope });
	}

    /**
     * Accepts either a message, returned as is, or an event, whose getMessage result is returned.
     * Anything else, or an event without a message, logs a warning and returns null. The argument
     * must not be null, since getClass is called on it.
     */
    public static Object getMuleMessage(Object o, IADLogger logger) throws ReflectionException
    {
        Object oMessage;
        if (ReflectionUtility.equalsOrIsAssignableFrom(o.getClass(), MULE_MESSAGE)) {
            oMessage = o;
        } else if(ReflectionUtility.equalsOrIsAssignableFrom(o.getClass(), MULE_EVENT)) {
            oMessage = ReflectionUtility.invokeSimpleGetter(o, "getMessage");
            if (oMessage == null) {
                logger.warn("No message associated with event");
                return null;
            }
        } else {
            logger.warn("Parameter must be either a MuleMessage or a MuleEvent");
            return null;
        }

        return oMessage;
    }

    /**
     * The lambda lets the reflector's getHttpCorrelation do every header lookup through
     * getHttpHeader, so those lookups share the same field walk and the same disable flag.
     */
    public static CorrelationHeaders getHttpCorrelationHeaders(Object muleHttpRequest, IADLogger logger) {
		IBasicRequestReflector basicReflector = (o, h) -> getHttpHeader(o, h, logger);
		return basicReflector.getHttpCorrelation(muleHttpRequest);
	}
	
	public static String getTraceparentHttpHeader(Object muleHttpRequest, IADLogger logger) {
		return getHttpHeader(muleHttpRequest, "traceparent", logger);
	}
	
	public static String getTracestateHttpHeader(Object muleHttpRequest, IADLogger logger) {
		return getHttpHeader(muleHttpRequest, "tracestate", logger); 
	}
	
	/**
	 * Returns the value of the first header whose name equals headerName exactly, with case
	 * counted, and whose value is non-empty. A matching header with an empty value is logged and
	 * skipped, and the search goes on. For example, the list ("tracestate",""),
	 * ("tracestate","a=1") yields "a=1". The result is null when there is no request, no header
	 * group, no list or no usable match.
	 */
	private static String getHttpHeader(Object muleHttpRequest, String headerName, IADLogger logger) {
        if (disableHeaderRead || muleHttpRequest == null) {
            return null;
        }
        try {
            Object headerGroup = ReflectionUtility.getField(muleHttpRequest, "headers");
            if (headerGroup != null) {
                Object headers = ReflectionUtility.getField(headerGroup, "headers");
                if (headers != null) {
                    List headerList = (List)headers;
                    for (int i = 0; i < headerList.size(); i++) {
                        Object header = headerList.get(i);
                        String name = (String)ReflectionUtility.getField(header, "name", true);
                        if (StringOperations.isNotEmpty(name) && name.equals(headerName)) {
                            String headerValue = (String)ReflectionUtility.getField(header, "value", true);
                            if (StringOperations.isNotEmpty(headerValue)) {
                                return headerValue;
                            } else {
                                logger.debugParams("Header value is null for {}", new Object[]{name});
                            }
                        }
                    }
                } else {
                    return null;
                }
            } else {
                return null;
            }
        } catch (ReflectionException e) {
            // The failure is logged only when the exception reports it is not cached; either way,
            // reading is switched off below.
            if (!e.isCached()) {
                logger.error("Reflection Error from Mule HTTP Request", e);
            }
            disableHeaderRead = true;
            return null;
        }
		
		return null;
	}
}
