/*
 * Propagates transaction correlation over outbound Glue HTTP calls by filling in the hooks of the
 * shared HTTP correlation interceptor base. The intercepted object plays both roles: its endpoint
 * field supplies host, port and protocol through reflective getters, and its request field
 * receives the header through addHeader(String, String). The header value is a correlation header
 * for the current exit call when a transaction context exists, and a disabling header when it does
 * not. Reflection failures are logged rather than thrown, so the intercepted call is not
 * interrupted. The class is a singleton whose injected scrubber is passed straight to the base
 * class.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.glue;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.TransactionCorrelator;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.AHTTPCorrelationInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.HTTPHost;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;
import com.fenvetra.ee.agent.util.scrub.SensitiveDataScrubber;

import javax.annotation.Nullable;
import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * GlueHTTPInterceptor adds the HTTP Header to the Glue HTTP Exchange.
 * The header is added by calling addHeader() on the "request" field of the intercepted object.
 */
@Singleton
public class GlueHTTPCorrelationInterceptor extends AHTTPCorrelationInterceptor
{
	/**
	 * Ordinal of this interceptor's entry in the fast interceptor registry, returned by
	 * getInterceptorId.
	 */
	private static final int ID = FastInterceptorClassRegistry.Id.GlueHTTPCorrelationInterceptor.ordinal();
	private static IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.ws.http.GlueHTTPCorrelationInterceptor");
	private static final String NAME = "com.fenvetra.GlueHTTPCorrelationInterceptor";
	private static final String DESCRIPTION = "exit.http.GlueHTTP";
	public static final String OUTBOUND_REQUEST_FIELD = "request";
	public static final String ADD_HEADER_METHOD = "addHeader";
	public static final String ENDPOINT_FIELD = "endpoint";
	public static final String XURL_GET_HOST_METHOD = "getHost";
	public static final String XURL_GET_PORT_METHOD = "getPort";
	public static final String XURL_GET_PROTOCOL_METHOD = "getProtocol";

	/**
	 * Parameter types used to select the two-String addHeader overload when invoking it
	 * reflectively.
	 */
	private static final Class[] STRING_STRING_CLASS_ARRAY = new Class[]{String.class, String.class};

	@Inject
	public GlueHTTPCorrelationInterceptor(SensitiveDataScrubber sensitiveDataScrubber) {
		super(sensitiveDataScrubber);
	}

	@Override
	protected HTTPHost getHostAndPortInfo(Object invokedObject, String className, String methodName, Object[] paramValues) {
		try {
			Object httpMessage = invokedObject;
			// The endpoint field is looked up on the runtime class of the intercepted object, then
			// queried for host, port and protocol.
			Object xURL = ReflectionUtility.getFieldFromSpecifiedClass(httpMessage.getClass(), httpMessage, ENDPOINT_FIELD);
			String host = (String)ReflectionUtility.invokeSimpleGetter(xURL, XURL_GET_HOST_METHOD);
			// The getter result is unboxed from Integer, so a null port would fail here.
			int port = (Integer)ReflectionUtility.invokeSimpleGetter(xURL, XURL_GET_PORT_METHOD);
			String protocol = (String)ReflectionUtility.invokeSimpleGetter(xURL, XURL_GET_PROTOCOL_METHOD);
			ICurrentTransactionContext txn = TransactionMonitoringService.getTransactionMonitor().getCurrentTransaction();
			// When the current transaction carries a Glue operation name it becomes the last
			// HTTPHost argument, e.g. an operation "getQuote" on host "svc" port 8080; otherwise
			// an empty string is used.
			if (txn != null) {
				String operationName = txn.getGlueOperationName();
				if (operationName != null) {
					HTTPHost httpHost = new HTTPHost(protocol, host, port, xURL, operationName);
					if (logger.isDebugEnabled()) {
						logger.debug("HTTP Display URL identified as " + httpHost.getDisplayURL());
					}
					return httpHost;
				}
			}
			return new  HTTPHost(protocol, host, port, xURL, "");
		} catch (ReflectionException e) {
			if (!e.isCached()) {
				logger.warn("Error reading host and port info from env " + invokedObject, e);
			}
		}
		// Reached only after a reflection failure; returns an empty host with port 0 so the caller
		// still gets a non-null HTTPHost.
		return new HTTPHost("", "", 0, "", "");
	}

	@Override
	protected Object getHeaderCarrier(Object invokedObject, Object[] paramValues, Object returnValue) {
		// Headers go on the intercepted object itself; the parameters and return value are not
		// used.
		return invokedObject;
	}

	@Override
	protected String produceCorrelationHeader(@Nullable ICurrentTransactionContext context) {
		logger.debugParams("Glue HTTP correlator - Propogating transaction context {}", new Object[]{context});

		String transactionHeader = null;
		if (context != null) {
			// Builds the header for the exit call currently open on the transaction.
			transactionHeader = TransactionCorrelator.getCorrelationHeader(context, context.getCurrentExitCall());
		} else {
			// Without a transaction context a disabling header is sent instead of a correlation
			// header.
			transactionHeader = TransactionCorrelator.getDisablingCorrelationHeader();
		}

		return transactionHeader;
	}

	@Override
	protected void setHeaderOnCarrier(Object carrier, String headerName, String headerValue) {
		Object httpMessage = carrier;
		try {
			Object outboundRequest = ReflectionUtility.getFieldFromSpecifiedClass(httpMessage.getClass(), httpMessage, OUTBOUND_REQUEST_FIELD);
			ReflectionUtility.invokeMethod(outboundRequest, ADD_HEADER_METHOD, STRING_STRING_CLASS_ARRAY, new Object[]{headerName, headerValue});

			logger.debugParams("Glue HTTP correlator - Added HTTP Header for transaction name [{}]", new Object[]{headerValue});
		} catch (Throwable e) {
			logger.warn("error adding http header in glue http transport :" + e.getMessage(), e);
		}
	}

	@Override
	public String getName() {
		return NAME;
	}

	@Override
	public String getDescription() {
		return DESCRIPTION;
	}

	@Override
	protected boolean isResponseTimeAndErrorReporter() {
		// Returning true reports this interceptor to the base class as a response time and error
		// reporter.
		return true;
	}

	@Override
	public int getInterceptorId() {
		return ID;
	}
}
