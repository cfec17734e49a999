package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.axis2;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.QNameUtil;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;

import java.util.Iterator;
import java.util.Map;

/**
 * Reads correlation headers from an Axis2 MessageContext: first the transport (HTTP) headers the
 * context carries, then the SOAP header blocks of its envelope.
 */
public class Axis2CorrelationUtil {

    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.ws.axis2.Axis2CorrelationUtil");

    static final String TRANSPORT_HEADERS = "TRANSPORT_HEADERS";

    private Axis2CorrelationUtil() {
    }

    public static String readCorrelationHeaderFromMessageContext(Object messageContext) {
        // Each reader looks up one name, used both for the transport header and for the SOAP
        // header block.
        return readHeader(messageContext, "singularityheader");
    }

    public static String readTraceparentHeaderFromMessageContext(Object messageContext) {
        return readHeader(messageContext, "traceparent");
    }

    public static String readTracestateHeaderFromMessageContext(Object messageContext) {
        return readHeader(messageContext, "tracestate");
    }

    static String readHeader(Object messageContext, String name) {
        if (messageContext == null) {
            return null;
        }
        try {
            Object transportHeaders = ReflectionUtility.invokeMethod(messageContext, "getProperty", new Class[]{String.class}, new Object[]{TRANSPORT_HEADERS});
            // Transport headers win over SOAP headers. Names compare case-insensitively, as HTTP
            // header names do, and entries with a null key or value are passed over.
            if (transportHeaders instanceof Map) {
                for (Map.Entry<?, ?> entry : ((Map<?, ?>) transportHeaders).entrySet()) {
                    if (entry.getKey() != null && name.equalsIgnoreCase(entry.getKey().toString()) && entry.getValue() != null) {
                        return entry.getValue().toString();
                    }
                }
            }
            Object envelope = ReflectionUtility.invokeSimpleGetter(messageContext, "getEnvelope");
            Object header = envelope == null ? null : ReflectionUtility.invokeSimpleGetter(envelope, "getHeader");
            Object blocks = header == null ? null : ReflectionUtility.invokeMethod(header, "examineAllHeaderBlocks");
            if (blocks instanceof Iterator) {
                Iterator<?> it = (Iterator<?>) blocks;
                while (it.hasNext()) {
                    Object block = it.next();
                    // SOAP header blocks match on the exact local name, case included. The first
                    // block with that name ends the search even when its text is null.
                    if (name.equals(QNameUtil.getName(ReflectionUtility.invokeSimpleGetter(block, "getQName")))) {
                        Object text = ReflectionUtility.invokeSimpleGetter(block, "getText");
                        return text == null ? null : text.toString();
                    }
                }
            }
        } catch (Exception e) {
            logger.debug("Could not read header " + name + " from Axis2 message context", e);
        }
        return null;
    }
}
