/*
 * Shared base for Apache HTTP client 4 and later decorators. It turns a host object plus a request
 * into an HTTPHost, renames the backend from a response header, and supplies the correlation
 * header for the current transaction. Subclasses supply the client-specific pieces through
 * parseUriRequest and getUriFromHttpRequest, and parseApacheHttpHost calls getUriFromHttpRequest
 * to fill the URI part. Host objects, requests and responses are reached only through reflection,
 * so method-name strings rather than compiled types tie this code to the client library. After a
 * call returns, reidentifyBackend reads a tier id header from the response and overwrites the exit
 * call's component ID with it.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.ITransactionCorrelator;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IRequestDataStore;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;
import com.fenvetra.ee.agent.util.scrub.SensitiveDataScrubber;
import com.fenvetra.ee.util.string.StringOperations;

public abstract class AApacheHTTP4PlusTransactionDecorator extends
		AApacheHTTPTransactionDecorator {

	protected AApacheHTTP4PlusTransactionDecorator(
			IApacheHTTPReflector reflector,
			ITransactionCorrelator txCorrelator,
			SensitiveDataScrubber sensitiveDataScrubber) {
		super(reflector, txCorrelator, sensitiveDataScrubber);
	}

	/**
	 * Well-known default ports for the http and https schemes.
	 */
	protected static final int DEFAULT_HTTP_PORT = 80;

	protected static final int DEFAULT_HTTPS_PORT = 443;

	// response header for override
	protected static final String TIER_COMPONENT_ID_RESPONSE_HEADER = "appd.tier.component.id";

	/**
	 * getFirstHeader is looked up by name together with its single parameter type, given as a
	 * class-name string, so that invokeMethod can resolve the overload that takes a header name.
	 */
	protected static final String GET_FIRST_HEADER_METHOD = "getFirstHeader";

	protected static final String[] GET_FIRST_HEADER_ARG_TYPES = new String[] {
			"java.lang.String" };

	protected static final String GET_VALUE_METHOD = "getValue";

	/* HttpHost Fields and Methods */

	private static final String GET_HOST_NAME_METHOD = "getHostName";

	private static final String GET_SCHEME_NAME_METHOD = "getSchemeName";

	private static final String GET_PORT_METHOD = "getPort";

	private static final String HTTP_SCHEME = "http";

	private static final String HTTPS_SCHEME = "https";

	/**
	 * Builds host information from the URI of a request object
	 */
	protected abstract HTTPHost parseUriRequest(Object uriRequest);

	/**
	 * Fetches apache httpHost information from httpHost object
	 */
	public HTTPHost parseApacheHttpHost(Object httpHost, Object request)
			throws ReflectionException {
		// The host and scheme getters must return Strings, or the casts throw ClassCastException.
		String host = (String) ReflectionUtility.invokeSimpleGetter(httpHost,
				GET_HOST_NAME_METHOD);
		String schemeName = (String) ReflectionUtility.invokeSimpleGetter(
				httpHost, GET_SCHEME_NAME_METHOD);
		// The port goes through String.valueOf and then parseInt, so any boxed number returned by
		// getPort works; a null result becomes "null" and parseInt throws NumberFormatException.
		int port = Integer.parseInt(String.valueOf(ReflectionUtility
				.invokeSimpleGetter(httpHost, GET_PORT_METHOD)));
		if (getLogger().isDebugEnabled()) {
			getLogger().debug(
					"Apache HTTP Client: got host [" + host + "] & port ["
							+ port + "] from http5host object");
		}

		String uri = this.getUriFromHttpRequest(request);

		// A port of -1 or 0 means none was set, so a default is filled in from the scheme. For
		// example, "https" with -1 becomes 443. Any other scheme keeps its -1 or 0, and an empty
		// or null scheme skips this step entirely.
		if (!(StringOperations.isEmpty(schemeName)) && (port == -1 || port == 0)) {
			if (schemeName.equals(HTTP_SCHEME)) {
				port = 80;
			} else if (schemeName.equals(HTTPS_SCHEME)) {
				port = 443;
			}
		}

		return new HTTPHost(schemeName, host, port, uri, null);

	}

	protected abstract String getUriFromHttpRequest(Object request)
			throws ReflectionException;

	/**
	 * Returns the value of the first response header named by TIER_COMPONENT_ID_RESPONSE_HEADER,
	 * or null when the response has no such header.
	 */
	private String getTierIDFromResponseHeader(Object responseObject)
			throws ReflectionException {
		String tierName = null;
		Object header = ReflectionUtility.invokeMethod(responseObject,
				GET_FIRST_HEADER_METHOD, GET_FIRST_HEADER_ARG_TYPES,
				new Object[] { TIER_COMPONENT_ID_RESPONSE_HEADER });
		if (header != null) {
			tierName = (String) ReflectionUtility.invokeSimpleGetter(header,
					GET_VALUE_METHOD);
		}
		return tierName;
	}

	/**
	 * Check response headers to see if we can re-name the back-end to the
	 * downstream tier
	 * 
	 * @param currentExitCall
	 *            - the current outbound call from this application
	 * @param returnValue
	 *            - response from http client as a result of calling the
	 *            execute() on the apache code
	 */
	@Override
	protected void reidentifyBackend(CurrentExitCall currentExitCall,
			Object invokedObject, String className, String methodName,
			Object[] paramValues, Throwable thrownException,
			Object returnValue, IRequestDataStore exitCallTracker) {
		
		// Without a response object there are no headers to read, so the exit call keeps its
		// current component ID.
		if(returnValue != null) {
			try {
				String tierName = getTierIDFromResponseHeader(returnValue);
				// A missing or empty tier id leaves the component ID unchanged; that case is only
				// traced.
				if (StringOperations.isNotEmpty(tierName)) {
					if (getLogger().isTraceEnabled()) {
						// The current transaction may be null, so the request guid is printed as
						// "null". The guid is fetched only to build this trace message.
						ICurrentTransactionContext ctc = txMonitor.getCurrentTransaction();
						String requestGuid = (ctc != null ? ctc.getOrCreateRequestGuid() : "null");
						getLogger().trace("Changing currentExitCall's componentID from " + currentExitCall.getComponentID()
								+ " to new value: " + tierName + " for request guid: " + requestGuid + " exit call: " + currentExitCall.toString());
					}
					currentExitCall.setComponentID(tierName);
				} else {
					if (getLogger().isTraceEnabled()) {
						ICurrentTransactionContext ctc = txMonitor.getCurrentTransaction();
						String requestGuid = (ctc != null) ? ctc.getRequestGuidOrNull() : "null";
						getLogger().trace("Response not decorated for request guid: " + requestGuid + " exit call: " + currentExitCall.toString());						
					}
				}
			} catch (ReflectionException e) {
				// A reflection failure is logged and swallowed, so it cannot change what the
				// instrumented call returns.
				getLogger().warn("Hit ReflectionException trying to extract response header", e);
			}
		}
	}
	
	@Override
	protected String provideCorrelationHeader() {
		// Reads the context from txMonitor's current transaction, whereas produceCorrelationHeader
		// receives its context from the caller.
		return getCorrelationHeader(txMonitor.getCurrentTransaction());
	}

}
