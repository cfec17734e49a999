package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.jaxwsri;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.QNameUtil;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Reads a correlation header from an incoming JAX-WS RI call: from the HTTP request headers the
 * message context carries (javax.xml.ws.http.request.headers), else from the SOAP headers of the
 * message.
 */
@Singleton
public class JAXWSRICorrelationUtil {

    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.ws.jaxwsri.JAXWSRICorrelationUtil");

    static final String HTTP_REQUEST_HEADERS = "javax.xml.ws.http.request.headers";

    @Inject
    public JAXWSRICorrelationUtil() {
    }

    /**
     * Null when either argument is null or no header of that name is found.
     */
    public String readHeaderValueFromMessageContext(Object messageContext, String headerName) {
        if (messageContext == null || headerName == null) {
            return null;
        }
        try {
            Object headers = ReflectionUtility.invokeMethod(messageContext, "get", new Class[]{Object.class}, new Object[]{HTTP_REQUEST_HEADERS});
            if (headers instanceof Map) {
                for (Map.Entry<?, ?> entry : ((Map<?, ?>) headers).entrySet()) {
                    // HTTP header names match without regard to case. The first matching entry
                    // decides, even when its value is null or an empty list, and the SOAP headers
                    // are then not searched.
                    if (entry.getKey() != null && headerName.equalsIgnoreCase(entry.getKey().toString())) {
                        Object value = entry.getValue();
                        if (value instanceof List) {
                            // A multi-valued header gives its first value, and an empty list gives
                            // null.
                            return ((List<?>) value).isEmpty() ? null : String.valueOf(((List<?>) value).get(0));
                        }
                        return value == null ? null : value.toString();
                    }
                }
            }
        } catch (Exception e) {
            // A failed read of the HTTP headers falls through to the SOAP headers.
            logger.debug("Could not read HTTP headers of JAX-WS message context", e);
        }
        Object soapHeaders = ReflectionUtility.getSimpleGetterChainWithoutExceptionAndLogsRecursive(messageContext, "getMessage.getHeaders");
        if (soapHeaders instanceof Iterable) {
            Iterator<?> it = ((Iterable<?>) soapHeaders).iterator();
            while (it.hasNext()) {
                Object header = it.next();
                Object localPart = ReflectionUtility.getSimpleGetterChainWithoutExceptionAndLogsRecursive(header, "getLocalPart");
                // SOAP header names match with regard to case, and the first match wins.
                if (headerName.equals(localPart == null ? null : QNameUtil.getName(localPart))) {
                    Object text = ReflectionUtility.getSimpleGetterChainWithoutExceptionAndLogsRecursive(header, "getStringContent");
                    return text == null ? null : text.toString();
                }
            }
        }
        return null;
    }
}
