/*
 * Tracks a method whose first argument is an HTTP request object, reads correlation and
 * trace-context headers from it through reflective getter chains, and registers them with the
 * transaction monitor. onMethodBeginTracked returns a non-null marker only when setUpCorrelation
 * reports that this call took ownership; onMethodEndTracked removes the request context only when
 * it gets that marker back, so begin and end must be paired with the returned state. getHeader
 * implements IBasicRequestReflector by running the same getter-chain template for any header name.
 * Nothing happens when SOAP header correlation is disabled in the monitor.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.axis2;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.AFastTrackedMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CorrelationHeaders;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IBasicRequestReflector;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.tracing.TraceContextConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ITransactionMonitor;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class Axis2WorkerCorrelationInterceptor extends AFastTrackedMethodInterceptor implements IBasicRequestReflector {
	private final static int ID = FastInterceptorClassRegistry.Id.Axis2WorkerCorrelationInterceptor.ordinal();
	/** Don't change this specific "com.fenvetra.Axis2WorkerCorrelationInterceptor" string */
	private static final String NAME = "com.fenvetra.Axis2WorkerCorrelationInterceptor";
	private static final String DESC = "entry.custom.Axis2WorkerCorrelation";
	private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.ws.Axis2WorkerCorrelationInterceptor");
	
	/**
	 * Getter-chain template; the header name replaces %s, for example "traceparent" gives
	 * "getFirstHeader(traceparent).getValue()".
	 */
	private final static String GETTER_CHAIN_HEADER = "getFirstHeader(%s).getValue()";
	/**
	 * The three fixed chains are formatted once here instead of on each call.
	 */
	private final static String GETTER_CHAIN_CORRELATION_HEADER = String.format(GETTER_CHAIN_HEADER,"singularityheader");
	private static final String GETTER_CHAIN_TRACEPARENT_HEADER = String.format(GETTER_CHAIN_HEADER, "traceparent");
	private static final String GETTER_CHAIN_TRACESTATE_HEADER = String.format(GETTER_CHAIN_HEADER, "tracestate");

	private final ITransactionMonitor txMonitor;
	private final TraceContextConfiguration traceContextConfiguration;
	
	@Inject
	public Axis2WorkerCorrelationInterceptor(ATEPConstructorArgs args,  TraceContextConfiguration traceContextConfiguration) {
		txMonitor = args.getTransactionMonitor();
		this.traceContextConfiguration = traceContextConfiguration;
	}
	
	@Override
	public String getHeader(Object request, String headerName) {
		String getterChain = String.format(GETTER_CHAIN_HEADER, headerName);
		// The chain is evaluated reflectively on the request, so any request type exposing
		// getFirstHeader(String) returning an object with getValue() works.
		Object o = ReflectionUtility.invokeSimpleGetterRecursiveWithString(request, getterChain);
		// Any non-String result, including null when the header is absent, becomes null.
		return o instanceof String ? (String)o : null;
	}
	
	@Override
	public Object onMethodBeginTracked(Object invokedObject, String className,
			String methodName, Object[] paramValues, int transformationId) {
		// Returning null here means onMethodEndTracked will do nothing for this call.
		if (paramValues == null || paramValues.length == 0 || !txMonitor.isEnableSoapHeaderCorrelation()) return null;
		boolean ownsCrc = false;
		Object request = paramValues[0];
		if(request!=null){

			// Trace context is read only when propagation is enabled, and before correlation is
			// set up.
			if (traceContextConfiguration.isPropagationEnabled()) {
				Object traceparent = ReflectionUtility.invokeSimpleGetterRecursiveWithString(request, GETTER_CHAIN_TRACEPARENT_HEADER);
				// Only a String traceparent counts; tracestate is then cast directly, so null
				// passes but a non-String value would throw ClassCastException.
				if (traceparent instanceof String) {
					Object tracestate = ReflectionUtility.invokeSimpleGetterRecursiveWithString(request, GETTER_CHAIN_TRACESTATE_HEADER);
					txMonitor.setUpTraceContext((String) traceparent, (String) tracestate);
				}
			}
			
			CorrelationHeaders headers = getHttpCorrelation(request);
			if(logger.isDebugEnabled()){
				logger.debug("Retrieved correlation headers "+headers);
			}
			// The monitor decides whether this call owns the correlation; only the owner cleans up
			// at method end.
			ownsCrc = txMonitor.setUpCorrelation(headers);
		}
		
		
		// Byte 1 is only a non-null marker of ownership handed back as state to
		// onMethodEndTracked.
		return ownsCrc ? Byte.valueOf((byte) 1) : null;
	}
	
	@Override
	public void onMethodEndTracked(Object state, Object invokedObject,
			String className, String methodName, Object[] params,
			Throwable thrown, Object returnVal, int transformationId) {
		// Removing the request context only for the owning call leaves a context set up elsewhere
		// untouched.
		if (state != null) {
			txMonitor.removeRequestContext();
		}
	}

	/** @return true */
	@Override
	public boolean shouldPassParamsToOnMethodBegin() {
		// Parameters are needed because the request object is read from the first argument.
		return true;
	}
	
	@Override
	public int getInterceptorId() {
		return ID;
	}

	/** 
	 * @return {@value #NAME}
	 */	
	@Override
	public String getName() {
		return NAME;
	}

	/** 
	 * @return {@value #DESC}
	 */	
	@Override
	public String getDescription() {
		return DESC;
	}
}
