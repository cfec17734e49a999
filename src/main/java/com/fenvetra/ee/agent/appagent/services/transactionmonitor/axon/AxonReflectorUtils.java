/*
 * Reads and writes headers in an Axon message's MetaData by reflection. The version-specific
 * wrappers choose the getter chain ("delegate.metaData" for 3.1, "metaData" for 2.4) and, for
 * traceparent and tracestate, a fixed key, then call the shared injectHeader or getHeader. Both go
 * through getMetaDataInternalMap: reads use the existing values map, and writes swap in a fresh
 * HashMap copy. Reflection failures are caught and logged, so callers get null or no write instead
 * of an exception.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.axon;

import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;

import java.util.HashMap;
import java.util.Map;

public class AxonReflectorUtils {

    // Util methods for headers in Axon 3.1
    static void injectHeader31x(Object commandMessage, String name, String header, IADLogger logger) {
        // In 3.1 the MetaData is reached through the message's delegate, hence the two-step getter
        // chain; the 2.4 wrappers below use metaData directly.
        injectHeader(commandMessage, name, header, "delegate.metaData", logger);
    }

    static String getHeader31x(Object commandMessage, String headerName, IADLogger logger) {
        return getHeader(commandMessage,  "delegate.metaData", headerName, logger);
    }

    static String getTraceparentHeader31x(Object commandMessage, IADLogger logger) {
        // traceparent and tracestate are fixed key names, looked up the same way as any other
        // header.
        return getHeader(commandMessage,  "delegate.metaData", "traceparent", logger);
    }

    static String getTracestateHeader31x(Object commandMessage, IADLogger logger) {
        return getHeader(commandMessage,  "delegate.metaData", "tracestate", logger);
    }

    // Util methods for headers in Axon 2.4
    static void injectHeader24x(Object commandMessage, String name, String header, IADLogger logger) {
        injectHeader(commandMessage, name, header, "metaData", logger);
    }

    static String getHeader24x(Object commandMessage, String headerName, IADLogger logger) {
        return getHeader(commandMessage, "metaData", headerName, logger);
    }

    static String getTraceparentHeader24x(Object commandMessage, IADLogger logger) {
        return getHeader(commandMessage, "metaData", "traceparent", logger);
    }

    static String getTracestateHeader24x(Object commandMessage, IADLogger logger) {
        return getHeader(commandMessage,  "metaData", "tracestate", logger);
    }

    private static void injectHeader(Object commandMessage, String headerName, String header, String metaDataGetterChain, IADLogger logger)
    {
        try
        {
            // Requesting the mutable map copies and replaces the values field on every injection,
            // so earlier entries, including those from previous injections, survive through the
            // copy.
            Map<String, String> metaDataMutable = getMetaDataInternalMap(commandMessage, metaDataGetterChain, true);
            if (metaDataMutable != null)
            {
                metaDataMutable.put(headerName, header);
                logger.traceParams("Header injected in Axon Message Metadata is = {}", new Object[]{header});
            } else
            {
                logger.debug("Unable to inject header in Axon message Metadata");
            }
        }
        catch (ReflectionException e)
        {
            // The failure is logged only when isCached() is false, and the exception is never
            // rethrown, so the caller continues without the header.
            if (!e.isCached())
            {
                logger.warn("Unable to inject header in Axon message Metadata", e);
            }
        }
    }

    private static String getHeader(Object commandMessage, String metaDataGetterChain, String headerName, IADLogger logger)
    {
        // Stays null when the message, MetaData or values map is missing, when the key is absent,
        // or when reflection fails.
        String header = null;
        try
        {
            Map<String, String> metaDataImmutable = getMetaDataInternalMap(commandMessage, metaDataGetterChain, false);
            if (metaDataImmutable != null)
            {
                header = metaDataImmutable.get(headerName);
                logger.traceParams("Header retrieved from Axon Message Metadata is = {}", new Object[]{header});
            } else
            {
                logger.trace("Unable to get header from Axon message Metadata");
            }
        }
        catch (ReflectionException e)
        {
            if (!e.isCached())
            {
                logger.warn("Unable to get header from Axon message Metadata", e);
            }
        }

        return header;
    }

    // Reads the private "values" map of the MetaData. When a mutable map is requested, the existing values are copied
    // into a new map, which replaces the "values" field and is returned.
    private static Map<String, String> getMetaDataInternalMap(Object commandMessage, String metaDataGetterChain, boolean mutable) throws ReflectionException {
        // A null message yields null, which both callers treat as missing metadata and log rather
        // than throw.
        if (commandMessage == null)
        {
            return null;
        }

        // Resolves the getter chain through ReflectionUtility; a null result means there is no
        // metadata to read or write.
        Object metaData = ReflectionUtility.invokeSimpleGetterRecursiveWithString(commandMessage, metaDataGetterChain);
        if(metaData == null)
        {
            return null;
        }

        // Unchecked cast that assumes the values field maps String keys to String values; the
        // field may be null, which the mutable branch treats as empty.
        Map<String,String> values = (Map<String,String>) ReflectionUtility.getField(metaData, "values");
        Map<String,String> internalMap = null;

        if(mutable)
        {
            Map<String, String> metaDataClone = new HashMap<String, String>();
            if (values != null) {
                metaDataClone.putAll(values);
            }

            // Swapping in the copy is what makes later puts visible on the message; writing only
            // to the local copy would leave the MetaData unchanged.
            ReflectionUtility.setFinalField(metaData, "values", metaDataClone, false);
            internalMap = metaDataClone;
        }
        else
        {
            // The read path returns the live field without copying, so callers only read from it.
            internalMap = values;
        }

        return internalMap;
    }
}
