/*
 * Reflective helpers that read and write correlation data inside dispatcher messages, accepted
 * only when the message is a DispatcherMessage or UMMessage. getEnvironmentData walks the
 * message's _data linked list of nodes, each with key and next fields, to the node keyed "_env".
 * addDataToEnv and getEnvProperty then work on that node's value, locating the single entry whose
 * key is BrokerConfig's header location. Every correlation header shares that entry as one string
 * of delimiter-separated key:value pairs, built by encodeHeader and parsed by decodeHeader.
 * getDestinationId, addHeader and the trace header getters catch reflection failures, log them and
 * return null or do nothing.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.broker.webmethods;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CorrelationHeaders;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IBasicRequestReflector;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;
import com.fenvetra.ee.util.string.StringOperations;

import java.util.regex.Pattern;

public class DispatcherMessageUtils {

    private static final String DISPATCHER_MESSAGE = "com.wm.app.b2b.server.dispatcher.DispatcherMessage";
    private static final String UM_MESSAGE = "com.wm.app.b2b.server.dispatcher.um.trigger.UMMessage";
    /**
     * Returned when the message is null or has no destId header, so callers can tell "read but
     * absent" from null, which means reflection failed.
     */
    static final String UNKNOWN_DESTINATION = "<unidentified-destination>";
    /**
     * Parameter type arrays for the reflective insertAfter(String, Object), setValue(Object) and
     * next(String) calls on the data cursor.
     */
    private static final Class[] SET_KEY_VALUE_TYPE = {String.class, Object.class};
    private static final Class[] SET_VALUE_TYPE = {Object.class};
    private static final Class[] NEXT_KEY_TYPE = {String.class};

    /**
     * Reads the destination id from the "destId" header of a DispatcherMessage or UMMessage, via its
     * getHeader(String) method.
     *
     * @param logger     logger used for reporting failures
     * @param dimMessage the message to inspect
     * @return the destination id, or null if it could not be read
     */
    static String getDestinationId(IADLogger logger, Object dimMessage) {
        // Stays null if reflection throws, which differs from UNKNOWN_DESTINATION returned by the
        // inner method for a missing header.
        String result = null;

        try {
            result = getDestinationIdInternal(logger, dimMessage);
        }
        catch (ReflectionException e) {
            // Exceptions flagged as cached are not logged again, so only the first failure of a
            // given kind produces a warning.
            if (!e.isCached()) {
                logger.warn("Failed to extract header destination id", e);
            }
        }

        return result;
    }

    private static String getDestinationIdInternal(IADLogger logger, Object dimMessage)
            throws ReflectionException {
        final String header = "destId"; // Header enum defined in class DispatcherMessage
        String destinationId = UNKNOWN_DESTINATION;

        if (dimMessage == null) {
            return destinationId;
        }

        logger.debugParams("Attempting to fetch header=[{}] from message=[{}]", new Object[]{header, dimMessage});

        Class[] types = {String.class};
        Object[] values = {header};

        // getHeader("destId") returns a header object, not the id itself; the id is read from that
        // object's value field below.
        Object destinationHeader = ReflectionUtility.invokeMethod(dimMessage, "getHeader", types, values);
        if (destinationHeader == null) {
            logger.debug("Unable to find destination header");
            return destinationId;
        }

        destinationId = (String) ReflectionUtility.getField(destinationHeader, "value");

        return destinationId;
    }

    /**
     * Swallows both failure kinds: a ReflectionException is warned about only when not cached,
     * while a ClassNotFoundException is always warned about.
     */
    static void addHeader(IADLogger logger, Object dimMessage, String name, String header) {
        try {
            addEnvProperty(logger, dimMessage, name, header);
        } catch (ReflectionException e) {
            if (!e.isCached()) {
                logger.warn("Failed to decorate _env property. Enable debug logs for more info.", e);
            }
        } catch (ClassNotFoundException e) {
            logger.warn("Failed to decorate _env property. Enable debug logs for more info.", e);
        }
    }

    private static void addEnvProperty(IADLogger logger, Object dimInstance, String key, String value)
            throws ReflectionException, ClassNotFoundException {

        Object env = getEnvironmentData(logger, dimInstance);
        // No _env node (null message, wrong type, no _data or no _env key) means there is nothing
        // to decorate, so the header is silently dropped.
        if (env == null) return;
        addDataToEnv(logger, env, key, value);
    }

    static void addDataToEnv(IADLogger logger, Object env, String key, String value) throws ReflectionException {
        logger.debug("Will now attempt to insert header as a DataElement of BasicData");
        // The _env node's value field holds the nested data container; its cursor is used to find
        // or create the header entry.
        Object envBasicData = ReflectionUtility.getField(env, "value");

        Object dataCursor = ReflectionUtility.invokeMethod(envBasicData, "getCursor");

        if (dataCursor == null) {
            logger.debug("IDataCursor is null");
            return;
        }

        // Rewinds the cursor so the search below starts at the first element.
        ReflectionUtility.invokeMethod(dataCursor, "first");

        String headerKey = BrokerConfig.getInstance().getHeaderLocation();
        Object[] params = {headerKey};
        // The header entry is absent only when the first key differs and next(headerKey) finds no
        // later element with that key, returning false. When the first key already matches, next
        // is not called and the cursor stays on it.
        if (!headerKey.equals(ReflectionUtility.invokeMethod(dataCursor, "getKey"))
                && !(Boolean) ReflectionUtility.invokeMethod(dataCursor, "next", NEXT_KEY_TYPE, params)) {

            // A new entry is encoded from an empty original, so it starts with the delimiter; if
            // the delimiter were ";", key k and value v give ";k:v".
            Object[] values = {BrokerConfig.getInstance().getHeaderLocation(), encodeHeader("", key, value)};
            ReflectionUtility.invokeMethod(dataCursor, "insertAfter", SET_KEY_VALUE_TYPE, values);
            logger.debug("Header key not found, new field created and injected!");

            return;
        }

        // merge the incoming header with the existing header value
        String originalValue = (String)ReflectionUtility.invokeMethod(dataCursor, "getValue");
        // Appends rather than replaces: an existing ";a:1" plus key b and value 2 becomes
        // ";a:1;b:2". A repeated key is appended again, and decodeHeader returns the first
        // occurrence.
        Object[] values = {encodeHeader(originalValue, key, value)};
        ReflectionUtility.invokeMethod(dataCursor, "setValue", SET_VALUE_TYPE, values);
        logger.debug("Header injected!");
    }

    static Object getEnvironmentData(IADLogger logger, Object dimInstance)
            throws ClassNotFoundException, ReflectionException {
        logger.debug("Message " + dimInstance);
        if (dimInstance == null) {
            logger.debug("Message is null");
            return null;
        }

        // Type checks use class names, so the check works without those classes on this code's own
        // classpath; subclasses of either class also pass.
        if (!ReflectionUtility.isAssignableFrom(DISPATCHER_MESSAGE, dimInstance) && !ReflectionUtility.isAssignableFrom(UM_MESSAGE, dimInstance)) {
            logger.debugParams(
                    "Message [{}] is not of type DispatcherMessage, but of type [{}]",
                    new Object[]{dimInstance, dimInstance.getClass().getName()});
            return null;
        }

        logger.debug("Extracting DispatcherMessage#_data field for introspection");
        boolean scanSuperClass = true;
        // The superclass scan is needed because _data may be declared on a parent of the concrete
        // message class.
        Object data = ReflectionUtility.getField(dimInstance, "_data", scanSuperClass);
        if (data == null) {
            logger.debug("_data field is null");
            return null;
        }
        logger.debugParams("_data [{}] is of type [{}] ", new Object[]{data, data.getClass().getName()});

        logger.debug("Iteration through IData#first linked list in search of '_env'");

        Object currentDataNode;
        try {
            // Some message types hold the list head directly as "first", others wrap it in a
            // "data" object, so the first lookup falls back to the data.first chain.
            currentDataNode = ReflectionUtility.getField(data, "first", true);
        } catch (ReflectionException e) {
            logger.debug("first field not found in data node, try data.first");
            currentDataNode = ReflectionUtility.getSimpleGetterChainWithoutExceptionAndLogsRecursive(data, "data.first");
        }

        boolean foundEnv = false;
        // Walks the linked list by each node's next field until it ends; nodes with a null key are
        // skipped rather than treated as a match.
        while (currentDataNode != null) {
            String key = (String) ReflectionUtility.getField(currentDataNode, "key");

            if (key != null && key.equals("_env")) {
                logger.debugParams("Found '_env' attribute! currentDataNode.getClass() = {}",
                        new Object[]{currentDataNode.getClass()});
                foundEnv = true;
                break;
            }
            currentDataNode = ReflectionUtility.getField(currentDataNode, "next");
        }

        if (!foundEnv) {
            logger.debug("Failed to find an '_env' attribute");
            return null;
        }

        // Returns the _env node itself, not its value; callers read its value field to reach the
        // container.
        return currentDataNode;
    }

    /**
     * Reads the correlation headers stored in the message's _env header.
     */
    static CorrelationHeaders getCorrelationHeaders(IADLogger logger, Object iMessage) {
        // where to look for the headers
        IBasicRequestReflector basicReflector = (object, name) -> {
            try {
                return getEnvProperty(logger, object, name);
            } catch (Exception e) {
                logger.error("Failed to fetch header " + name, e);
                return null;
            }
        };

        return basicReflector.getHttpCorrelation(iMessage);
    }

    /**
     * If the traceparent header was present on the broker message, this method will return that header value.
     */
    static String getTraceparentHeader(IADLogger logger, Object iMessage) {
        String result = null;
        try {
            // traceparent lives in the same merged header entry as the correlation headers and is
            // extracted by key through decodeHeader.
            result = getEnvProperty(logger, iMessage, "traceparent");
        } catch (ClassNotFoundException e) {
            logger.error("Failed to fetch traceparent header", e);
        } catch (ReflectionException e) {
            logger.error("Failed to fetch traceparent header", e);
        }
        return result;
    }

    /**
     * If the tracestate header was present on the broker message, this method will return that header value.
     */
    static String getTracestateHeader(IADLogger logger, Object iMessage) {
        String result = null;
        try {
            result = getEnvProperty(logger, iMessage, "tracestate");
        } catch (ClassNotFoundException e) {
            logger.error("Failed to fetch tracestate header", e);
        } catch (ReflectionException e) {
            logger.error("Failed to fetch tracestate header", e);
        }
        return result;
    }

    private static String getEnvProperty(IADLogger logger, Object iMessage, String key)
            throws ReflectionException, ClassNotFoundException {

        Object env = getEnvironmentData(logger, iMessage);

        logger.debug("Will now scan _env for header");
        // Reads the container through fields, walking first and next, instead of through a cursor
        // as addDataToEnv does; only the superclass scan on first differs from the plain next
        // lookup.
        Object envBasicData = ReflectionUtility.getField(env, "value");

        Object dataElement = ReflectionUtility.getField(envBasicData, "first", true);

        boolean foundHeader = false;
        while (dataElement != null) {
            String dataElementKey = (String) ReflectionUtility.getField(dataElement, "key");
            // Matches on the configured header location, so the writer and the reader must use the
            // same BrokerConfig setting.
            if (BrokerConfig.getInstance().getHeaderLocation().equals(dataElementKey)) {
                logger.debug("Found header!");
                foundHeader = true;
                break;
            }

            dataElement = ReflectionUtility.getField(dataElement, "next");
        }

        if (!foundHeader) {
            logger.debug("Failed to find a header");
            return null;
        }

        String originalValue = (String) ReflectionUtility.getField(dataElement, "value");
        // The whole entry is one string, so the requested key is picked out by decodeHeader.
        return decodeHeader(originalValue, key);
    }

    /**
     * Encodes the given header following the pattern:
     * <p>
     * [existing][delimiter]key:value
     *
     * @param originalValue An already existing header, empty if no such header is present
     * @param key           Header key
     * @param value         Header value
     * @return The encoded header
     */
    static String encodeHeader(String originalValue, String key, String value) {
        // For a null originalValue String.format writes "null" as the prefix, so callers pass an
        // empty string for a new entry.
        return String.format("%s%s%s:%s", originalValue, BrokerConfig.getInstance().getHeaderDelimiter(), key, value);
    }

    /**
     * Decodes a header using the pattern:
     * <p>
     * [existing][delimiter]key:value
     *
     * @param originalValue The header
     * @param key           Header key
     * @return The value of the requested key, or null if not present
     */
    static String decodeHeader(String originalValue, String key) {
        if (StringOperations.isEmpty(originalValue)) {
            return null;
        }

        // String.split takes a regex, so the delimiter is quoted and matched literally. A leading
        // delimiter yields an empty first token, which has no ':' and is skipped.
        final String[] headerTags = originalValue.split(Pattern.quote(BrokerConfig.getInstance().getHeaderDelimiter()));
        for (String s : headerTags) {
            // Splits each tag on its first colon only, so a value may itself contain colons:
            // decoding ";a:1;b:x:y" for b gives "x:y". The key comparison is exact and
            // case-sensitive.
            int keyEnd = s.indexOf(':');
            if (keyEnd >= 0) {
                if (key.equals(s.substring(0, keyEnd))) {
                    return s.substring(keyEnd + 1);
                }
            }
        }

        return null;
    }
}
