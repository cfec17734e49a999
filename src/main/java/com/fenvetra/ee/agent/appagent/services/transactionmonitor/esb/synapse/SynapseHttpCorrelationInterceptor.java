package com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb.synapse;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.TransactionCorrelator;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.AHTTPCorrelationInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.HTTPHost;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.HttpHostUtil;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.axis2.request.MessageContext2Reflector;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;
import com.fenvetra.ee.agent.util.reflect.Types;
import com.fenvetra.ee.agent.util.scrub.SensitiveDataScrubber;

import java.net.URI;
import java.util.Comparator;
import java.util.Map;
import java.util.TreeMap;

import javax.annotation.Nullable;
import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Exit interceptor for Synapse HTTP sends: the correlation header goes into the transport headers
 * map stored on the message context.
 */
@Deprecated
@Singleton
public class SynapseHttpCorrelationInterceptor extends AHTTPCorrelationInterceptor {
    private static final int ID = FastInterceptorClassRegistry.Id.SynapseHttpCorrelationInterceptor.ordinal();
    private static final String NAME = "com.fenvetra.SynapseHttpCorrelationInterceptor";
    private static final String DESC = "exit.http.Synapse";
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.synapse.SynapseHttpCorrelationInterceptor");
	private static final String TRANSPORT_HEADERS_KEY = "TRANSPORT_HEADERS";
	private static final Object[] GET_LOCAL_HEADERS_PARAM = new Object[]{"TRANSPORT_HEADERS"};

    @Inject
    public SynapseHttpCorrelationInterceptor(SensitiveDataScrubber sensitiveDataScrubber) {
        super(sensitiveDataScrubber);
    }

    public int getInterceptorId() {
        return ID;
    }

    public String getName() {
        return NAME;
    }

    public String getDescription() {
        return DESC;
    }

    @Override
    protected Object getHeaderCarrier(Object invokedObject, Object[] paramValues, Object returnValue) {
		try {
			// Get the transport headers
			Map<String, String> transportHeaders = getTransportHeaders(paramValues);
			return transportHeaders;
		} catch (ReflectionException e) {
			// If we could not retrieve the transport headers, we will not be able to set the correlation header.
			logger.warn("Failed to get transport headers to set correlation header", e);
			return null;
		}
	}

    @Override
    protected String produceCorrelationHeader(@Nullable ICurrentTransactionContext context) {
        // With no transaction context, a disabling header is sent, so the receiving side does not
        // start a correlated transaction.
        final String header =
                context != null ? TransactionCorrelator.getCorrelationHeader(context, context.getCurrentExitCall())
                        : TransactionCorrelator.getDisablingCorrelationHeader();
        logger.debugParams("Synapse HTTP interceptor propagating transaction context with header: {}", header);
        return header;
    }

    @Override
    protected void setHeaderOnCarrier(Object carrier, String headerName, String headerValue) {
        // The carrier is the map from getHeaderCarrier; a wrong type or a failed put is logged,
        // not thrown.
        try {
            final Map<String, String> transportHeaders = (Map<String, String>) carrier;
            // The transport headers map compares header names case-insensitively, so putting our header
            // replaces any earlier value of it regardless of case.
            transportHeaders.put(headerName, headerValue);
        } catch (Exception e) {
            logger.warn("Failed to set correlation header", e);
        }
    }

    @Override
    protected HTTPHost getHostAndPortInfo(Object invokedObject, String className, String methodName, Object[] paramValues) {
        HTTPHost hostInfo = null;
        // The first parameter is the endpoint reference; its getAddress method returns the target address.
        Object endpointReference = paramValues[0];
        // A malformed or null address is caught below and leaves hostInfo null, so a failure
        // yields no host rather than an exception.
        try {
            if (endpointReference != null) {
                String address = (String) ReflectionUtility.invokeMethod(endpointReference, "getAddress");
                URI uri = new URI(address);
                hostInfo = HttpHostUtil.httpHostConstructor(uri);
            }
        } catch (Throwable e) {
            logger.warn("Failed to determine HTTP host and port", e);
        }
        return hostInfo;
    }

    /**
     * Get the transport headers from the param values. The transport headers are stored as a property in the
     * Synapse MessageContext, which is a parameter of the intercepted method.
     *
     * @param paramValues Values of the params with which the intercepted method was called.
     * @throws ReflectionException if the headers cannot be read reflectively
     */
	private Map<String, String> getTransportHeaders(Object[] paramValues) throws ReflectionException {
		Object msgContext = null;
		if (paramValues == null) {
			logger.debug("Param values not available, returning");
			return null;
		}
		
		// With one parameter it is the message context; with more, the second one is. With zero
		// parameters msgContext stays null.
		if (paramValues.length == 1) {
			// The message context is the only parameter available
			msgContext = paramValues[0];
		} else if (paramValues.length > 1) {
			// The message context is the second parameter
			msgContext = paramValues[1];
		}
		
		// Get the transport headers
		Map<String, String> transportHeaders = (Map<String, String>) ReflectionUtility.invokeMethod(msgContext, "getLocalProperty", Types.STRING_CLASS_ARRAY, GET_LOCAL_HEADERS_PARAM);
		if (transportHeaders == null) {
			// Add TRANSPORT_HEADERS property to the message context
			transportHeaders = new TreeMap<String, String>(new Comparator<String>() {
				@Override
				public int compare(String s1, String s2) {
					// When comparison throws (for example on a null name), -1 is returned, so such
					// a key never matches an existing entry.
					int result = -1;
					try {
						result = s1.compareToIgnoreCase(s2);
					} catch (Throwable e) {
						logger.warn("Failed to compare two synapse transport headers", e);
					}
	        		return result;
				}
			});
			// The new map is stored on the message context under TRANSPORT_HEADERS so that the
			// header written into it travels with the message.
			MessageContext2Reflector.setProperty(msgContext, TRANSPORT_HEADERS_KEY, transportHeaders);
		}
		return transportHeaders;
	}
}
