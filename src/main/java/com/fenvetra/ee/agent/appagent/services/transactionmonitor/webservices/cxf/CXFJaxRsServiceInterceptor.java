/*
 * Handles inbound CXF JAX-RS requests. onMethodBeginTracked skips calls whose first argument is
 * missing or not a CXF REST message; for the rest it reads correlation and trace-context headers
 * from the message's protocol-header map, registers them with the transaction monitor, and then
 * hands off to the REST parent interceptor. getHeader walks message map, headers map, value list
 * and first element, returning null at any step that is missing or of the wrong type. Each payload
 * is a fresh CxfRsPayload initialised from the invoked object and arguments.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.cxf;

import com.google.common.annotations.VisibleForTesting;
import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CorrelationHeaders;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IBasicRequestReflector;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IMatchPointPayload;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.jaxrs.ARestServiceInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.jaxrs.JaxRsTransactionAcceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.jaxrs.request.RestPayload;
import com.fenvetra.ee.util.string.StringOperations;

import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton

/*
 * This Interceptor reads the HTTP-Correlation header and creates an CXF-JAX-RS Payload to identify the transaction
 * Furthermore it traces the CXF-JAX-RS transaction.
 */
public class CXFJaxRsServiceInterceptor extends ARestServiceInterceptor implements IBasicRequestReflector {
	
	/**
	 * Position of this interceptor in the fast interceptor registry enumeration.
	 */
	private static final int ID = FastInterceptorClassRegistry.Id.CXFJaxRsServiceInterceptor.ordinal();
	
	/** Don't change this specific "com.fenvetra.CXFJaxRsServiceInterceptor" string */
	private static final String NAME = "com.fenvetra.CXFJaxRsServiceInterceptor";
	
	private static final String DESCRIPTION = "entry.webservice.cxf.JaxRsService";

	/**
	 * Key in the CXF message map under which the protocol-header map is stored; protected so tests
	 * can build matching messages.
	 */
	@VisibleForTesting
	protected static final String headerKey = "org.apache.cxf.message.Message.PROTOCOL_HEADERS";
	
	private final CXFUtils cxfUtils;
	private final TransactionMonitor transactionMonitor;
	
	@Inject
	public CXFJaxRsServiceInterceptor(final ATEPConstructorArgs args, final JaxRsTransactionAcceptor jaxRsTransactionAcceptor, final CXFUtils cxfUtils) {
		super(args, jaxRsTransactionAcceptor);
		this.cxfUtils = cxfUtils;
		this.transactionMonitor = args.getTransactionMonitor(); 
	}
	
	@Override
	public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues, int transformationId) {
		// check paramValues: if its null or empty or first argument is null ignore request
		if (paramValues == null || paramValues.length == 0 || paramValues[0] == null || !cxfUtils.isRestRequest(paramValues[0])) {
			logger.debug("not a CXF JAX-RS request");
			return null;
		}
		logger.debug("Process CXF JAX-RS request");
		
		// get headers and populate CorrelationHeader/MatchPoint 
		@SuppressWarnings("unchecked") // safe cast
		Map<?, ?> message = (Map<?, ?>) paramValues[0];
		// Correlation and trace context are registered before the parent's onMethodBeginTracked
		// runs, so the monitor already holds them when the parent starts its work.
		this.readCorrelationHeader(message);
		this.readTraceContextHeader(message);
		
		// Whatever the parent returns becomes the state for this call.
		return super.onMethodBeginTracked(invokedObject, className, methodName, paramValues, transformationId);
	}
	
	protected void readCorrelationHeader(Object request) {
		// get correlation header
		CorrelationHeaders correlationHeader = this.getHttpCorrelation(request);
		// Only a non-empty singularity header leads to setUpCorrelation; otherwise the monitor is
		// left untouched and only a debug line is logged.
		if (StringOperations.isNotEmpty(correlationHeader.getSingularityHeader())) {
			// set up correlation
			this.transactionMonitor.setUpCorrelation(correlationHeader);
			logger.debugParams("Set correlation header {}", correlationHeader);
		} else {
			logger.debug("correlation header empty");
		}
	}
	
	
	/**
	 * Get the 'traceparent' header value from the given HTTP request,
	 * translate the value and set an ITraceContext instance in the
	 * tracer instance.
	 */
	private void readTraceContextHeader(final Map<?, ?> message) {
		final String traceparentHeader = this.getHeader(message, "traceparent");
		// An empty traceparent skips trace-context setup, and tracestate is then never read.
		if (StringOperations.isEmpty(traceparentHeader)) {
			logger.debug("trace parent header empty");
			return;
		} else  {
			logger.debugParams("trace parent header {}", traceparentHeader);
		}
		
		// tracestate may be absent; getHeader then gives null and that null is passed on.
		final String tracestateHeader = this.getHeader(message, "tracestate");
		logger.debugParams("trace state header {}", tracestateHeader);
		
		this.transactionMonitor.setUpTraceContext(traceparentHeader, tracestateHeader);
	}

	/**
	 * This methods walks the following getter chain:
	 * 
	 * request ---> "org.apache.cxf.message.Message.PROTOCOL_HEADERS" (map)
	 * 				-----> (headerName) headerKey (list) ---> list[0]
	 */
	@Override
	public String getHeader(Object request, String headerName) {
		// The request must be the CXF message map; any other type throws ClassCastException here.
		Map<?, ?> message = ((Map<?, ?>)request);
		Object headersObj = message.get(headerKey);
		if (headersObj == null) {
			logger.debug("cannot find headers");
			return null;
		} else if (!(headersObj instanceof Map<?, ?>)) {
			if (logger.isDebugEnabled()) {
				logger.debugParams("headers is not a map, {}", headersObj.getClass());
			}
			return null;
		}
		
		@SuppressWarnings("unchecked") // safe cast
		Map<?, ?> headers = (Map<?, ?>) headersObj;
		// The header name is used directly as the key; for headers {"traceparent": ["a", "b"]} the
		// lookup yields the list and the method returns "a".
		Object valueObj = headers.get(headerName);
		if (valueObj == null) {
			logger.debugParams("cannot find header for key {}", headerName);
			return null;
		} else if (!(valueObj instanceof List<?>)) {
			if (logger.isDebugEnabled()) {
				logger.debugParams("header value is not a List, {}", valueObj.getClass());
			}
			return null;
		}
		
		@SuppressWarnings("unchecked") // safe cast
		List<String> value = (List<String>) valueObj;
		if (value.isEmpty()) {
			logger.debugParams("header value empty for key {}", headerName);
			return null;
		}
		
		// Only the first value is returned; repeated header values after it are dropped.
		return value.get(0);
	}

	@Override
	protected IMatchPointPayload initPayLoad(IBTContext btContext, Object invokedObject, String className, String methodName, Object[] paramValues, int transformationId) {
		// Builds a new payload through getRestPayload and initialises it from the invoked object
		// and the raw arguments.
		return this.getRestPayload().init(invokedObject, paramValues);
	}

	@Override
	protected RestPayload getRestPayload() {
		// A new instance on each call, so no payload state is shared between requests.
		return new CxfRsPayload();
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
	public int getInterceptorId() {
		return ID;
	}

	@Override
	public String getLoggerName() {
		// Logger category used for this interceptor's debug output.
		return "com.fenvetra.tm.ws.CXFJaxRsServiceInterceptor";
	}
	
}
