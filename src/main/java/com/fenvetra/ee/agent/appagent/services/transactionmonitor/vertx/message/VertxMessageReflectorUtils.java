/*
 * Static helpers that read and write a message's address and headers by reflection, so no
 * compile-time dependency on the message classes is needed. Header reads go through
 * messageReflector, which turns a header name into a getter chain. On writes and reply reads, a
 * ReflectionException is caught and logged only when it is not cached, so a failure leaves the
 * message unchanged or yields null instead of throwing. Reply helpers use getHeaders, while
 * request-side writes use headers().
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.vertx.message;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CorrelationHeaders;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IBasicRequestReflector;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;
import com.fenvetra.ee.agent.util.reflect.Types;

public class VertxMessageReflectorUtils {

    private static final String ADDRESS_GETTER_CHAIN = "address()";
    private static final String HEADER_GETTER_CHAIN = "headers().get(%s)";
    public static final String REPLIED_ADDRESS = "repliedAddress";

    /**
     * The header name is inserted as given; for "tracestate" the chain becomes
     * headers().get(tracestate).
     */
    private static final IBasicRequestReflector messageReflector = (request, headerName) -> {
        String getterChain = String.format(HEADER_GETTER_CHAIN, headerName);
        return (String) ReflectionUtility.invokeSimpleGetterRecursiveWithString(request, getterChain);
    };

    public static String getAddress(IADLogger logger, Object messageObject) {
        // A null address is logged as a warning and returned as null.
        String address = (String) ReflectionUtility.invokeSimpleGetterRecursiveWithString(messageObject, ADDRESS_GETTER_CHAIN);
        if (address == null) {
            logger.warn("Error getting address");
            return null;
        }
        return address;
    }

    public static String getAddressFromReply(IADLogger logger, Object message) {
        String endpoint = null;
        // Reads the field directly rather than through a getter. If reflection fails, endpoint
        // stays null and null is returned.
        try {
            endpoint = (String) ReflectionUtility.getField(message, REPLIED_ADDRESS);
        } catch (ReflectionException e) {
            if (!e.isCached()) {
                logger.error("Error getting address from reply", e);
            }
        }

        return endpoint;
    }

    public static CorrelationHeaders getCorrelationHeaders(IADLogger logger, Object messageObject) {
        CorrelationHeaders headers = messageReflector.getHttpCorrelation(messageObject);

        // The headers are returned even when the singularity header is missing, so callers must
        // check it themselves.
        if (headers.getSingularityHeader() == null) {
            logger.warn("Error in retrieving correlation header.");
        }
        return headers;
    }

    protected static String getTraceparentHeader(Object messageObject) {
        return messageReflector.getHeader(messageObject, "traceparent");
    }

    protected static String getTracestateHeader(Object messageObject) {
        return messageReflector.getHeader(messageObject, "tracestate");
    }

    protected static void addHeader(IADLogger logger, Object message, String headerName, String header) {
        try {
            Object headerMap = ReflectionUtility.invokeMethod(message, "headers");
            // A null header map only logs at debug level and returns, so nothing is written.
            if (headerMap == null) {
                logger.debug("Headers object was null");
                return;
            }

            Class[] argTypes = Types.STRING_STRING_CLASS_ARRAY;
            Object[] argValues = {headerName, header};
            ReflectionUtility.invokeMethod(headerMap, "add", argTypes, argValues);
        } catch (ReflectionException e) {
            if (!e.isCached()) {
                logger.error("Error occurred in decorating header of request object", e);
            }
        }

    }

    public static void addHeaderInReply(IADLogger logger, Object message, String headerName, String header) {
        try {
            Object headers = ReflectionUtility.invokeMethod(message, "getHeaders");
            Object[] argValues = {headerName, header};
            // When getHeaders returns null, the header is written through addHeader on the message
            // itself.
            if (headers != null) {
                ReflectionUtility.invokeMethod(headers, "set", Types.STRING_STRING_CLASS_ARRAY, argValues);
            } else {
                ReflectionUtility.invokeMethod(message, "addHeader", Types.STRING_STRING_CLASS_ARRAY, argValues);
            }

        } catch (ReflectionException e) {
            if (!e.isCached()) {
                logger.error("Error occurred in decorating header of request object", e);
            }
        }
    }

    public static void removeHeaderInReply(IADLogger logger, Object message, String headerName) {
        try {
            Object headers = ReflectionUtility.invokeMethod(message, "getHeaders");
            Object[] argValues = {headerName};

            // Unlike addHeaderInReply, there is no fallback: a null header object means nothing is
            // removed.
            if (headers != null) {
                ReflectionUtility.invokeMethod(headers, "remove", Types.STRING_CLASS_ARRAY, argValues);
            }
        } catch (ReflectionException e) {
            if (!e.isCached()) {
                logger.error("Error occurred in decorating header of request object", e);
            }
        }
    }
}
