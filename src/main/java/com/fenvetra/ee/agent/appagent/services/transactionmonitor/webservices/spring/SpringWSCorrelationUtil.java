/*
 * Reads one SOAP header's text from a Spring Web Services message context using reflection only.
 * It walks a fixed getter chain from the context to an iterator over the header elements. It then
 * compares each element's local name with the requested name and returns the text of the first
 * match. A null context, a missing header or a reflection failure all give null.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.spring;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IBasicRequestReflector;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;

import java.util.Iterator;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class SpringWSCorrelationUtil implements IBasicRequestReflector {

    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.correlation.SoapCorrelation.SpringWSCorrelationUtil");

    @Inject
    public SpringWSCorrelationUtil() {

    }

    @Override
    public String getHeader(Object soapMessageContext, String headerName) {
        return readHeaderFromMessageContext(soapMessageContext, headerName);
    }

    /**
     * Header names are matched exactly and case-sensitively against the local part, so a namespace
     * prefix plays no part.
     */
    public String readHeaderFromMessageContext(Object soapMessageContext, String header) {
        if (soapMessageContext == null) {
            logger.debug("SpringWS Message context is null, therefore cannot read the header");
            return null;
        }

        try {

            // Calls getRequest, getEnvelope, getHeader and examineAllHeaderElements in turn; a
            // ReflectionException at any step skips the search.
            Iterator iterator = (Iterator) ReflectionUtility.invokeSimpleGetterRecursive(soapMessageContext, SpringWSConstants.HEADER_LIST_ITERATOR_GETTER_CHAIN);
            while (iterator.hasNext()) {
                Object soapHeaderElement = iterator.next();
                String headerName = (String) ReflectionUtility.invokeSimpleGetterRecursive(soapHeaderElement, SpringWSConstants.HEADER_NAME_GETTER_CHAIN);
                // The first match wins; later elements with the same name are never read.
                if (headerName != null && headerName.equals(header)) {
                    // The element's text content is the returned value; it may itself be null.
                    String value = (String) ReflectionUtility.invokeMethod(soapHeaderElement,SpringWSConstants.GET_TEXT_METHOD);
                    logger.debugParams("Header value {}", value);
                    return value;
                }
            }
            // Reached once the iterator is exhausted with no match, falling through to return
            // null.
            logger.debugParams("{} is not present in the header list of spring soap message context",header);
        } catch (ReflectionException e) {
            // Report errors only if they are uncached.
            if (!e.isCached()) {
                logger.debug("Reflection exception when looking for required header from soap envelope", e);
            }
        }
        return null;
    }
}
