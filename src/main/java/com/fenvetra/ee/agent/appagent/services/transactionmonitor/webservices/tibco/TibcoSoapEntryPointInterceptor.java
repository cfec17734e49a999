/*
 * Reads trace-context and correlation headers from an incoming Tibco SOAP message at the start of
 * a tracked method and hands them to the transaction monitor before the inherited webservice
 * entry-point handling runs. Header values come from getHeader, which walks a reflective getter
 * chain into the request message properties of the method's second argument. Whether this call set
 * up correlation is merged into the state returned by the inherited begin logic. The injected
 * payload generator reaches that logic through getSOAPPayloadReflector.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.tibco;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CorrelationHeaders;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IBasicRequestReflector;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.tracing.TraceContextConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.AWebserviceEntryPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.ISOAPPayloadGenerator;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;
import com.fenvetra.ee.agent.util.transactionmonitor.InterceptorStateUtils;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Tibco SOAP header reader interceptor
 * 
 */
@Singleton
public class TibcoSoapEntryPointInterceptor extends AWebserviceEntryPointInterceptor implements IBasicRequestReflector {
	
	/**
	 * Ordinal of the registry enum constant, so it changes if the constants in
	 * FastInterceptorClassRegistry.Id are reordered.
	 */
	private static final int ID = FastInterceptorClassRegistry.Id.TibcoSoapEntryPointInterceptor.ordinal();
	private static final String NAME = "com.fenvetra.TibcoSoapEntryPointInterceptor";
	private static final String DESCRIPTION = "entry.webservice.tibco.soap";
	private final TibcoPayloadGenerator payloadGenerator;
	private final TransactionMonitor txMonitor;
	private final TraceContextConfiguration traceContextConfiguration;
	
	@Inject
	public TibcoSoapEntryPointInterceptor(ATEPConstructorArgs args,
	    TibcoPayloadGenerator tibcoPayloadGenerator,
	    TraceContextConfiguration traceContextConfiguration) {
		
		// Only the transaction monitor is kept from the shared constructor arguments.
		txMonitor = args.getTransactionMonitor();
		payloadGenerator = tibcoPayloadGenerator;
		this.traceContextConfiguration = traceContextConfiguration;
	}
	
	@Override
	public String getHeader(Object tibcoJmsSoapMessage, String headerName) {
		// For headerName "traceparent" the chain is
		// "mTransportContext.getRequestMessage()._props.get(traceparent)", which ReflectionUtility
		// resolves step by step against the message object.
		String getterChain = new StringBuilder().append("mTransportContext.getRequestMessage()._props.get(")
		    .append(headerName).append(")").toString();
		
		return (String) ReflectionUtility.invokeSimpleGetterRecursiveWithString(tibcoJmsSoapMessage, getterChain);
	}
	
	@Override
	public Object onMethodBeginTracked(Object invokedObject, String className, String methodName,
	    Object[] paramValues, int transformationId) {
		
		// Stays false unless setUpCorrelation runs, and is merged into the returned state either
		// way.
		boolean ownsCrc = false;
		// The SOAP message is the second argument, so the length check keeps paramValues[1] in
		// range; a null or short argument array skips all header work.
		if (txMonitor.isEnableSoapHeaderCorrelation() && paramValues != null
		    && paramValues.length > 1) {
			if (traceContextConfiguration.isPropagationEnabled()) {
				String traceparentHeader = getTraceparentHeader(paramValues[1]);
				// tracestate is only looked up when a traceparent exists, and it may still be null
				// when passed on.
				if (traceparentHeader != null) {
					String tracestateHeader = getTracestateHeader(paramValues[1]);
					txMonitor.setUpTraceContext(traceparentHeader, tracestateHeader);
				}
			}
			
			CorrelationHeaders tokens = getHttpCorrelation(paramValues[1]);
			
			logger.debugParams("Setting correlation header value {}", new Object[]{tokens});
			// A missing main correlation header skips correlation for this message only.
			if (tokens.getSingularityHeader() == null) {
				logger.debugParams("No correlation header found in Soap Message", new Object[0]);
			} else {
				ownsCrc = txMonitor.setUpCorrelation(tokens);
			}
		}
		
		// The inherited begin logic runs in every case, including when correlation was disabled or
		// skipped.
		return InterceptorStateUtils.mergeStatus(super.onMethodBeginTracked(invokedObject,
		    className, methodName, paramValues, transformationId), ownsCrc);
	}
	
	private String getTraceparentHeader(Object tibcoJmsSoapMessage) {
		return getHeader(tibcoJmsSoapMessage, "traceparent");
	}
	
	private String getTracestateHeader(Object tibcoJmsSoapMessage) {
		return getHeader(tibcoJmsSoapMessage, "tracestate");
	}
	
	private String getHeader(Object tibcoJmsSoapMessage, Object headerName) {
		String getterChain = new StringBuilder().append("mTransportContext.getRequestMessage()._props.get(")
		    .append(headerName).append(")").toString();
		
		return (String) ReflectionUtility.invokeSimpleGetterRecursiveWithString(tibcoJmsSoapMessage, getterChain);
	}
	
	public int getInterceptorId() {
		return ID;
	}
	
	@Override
	protected ISOAPPayloadGenerator getSOAPPayloadReflector() {
		return payloadGenerator;
	}
	
	public String getDescription() {
		return DESCRIPTION;
	}
	
	@Override
	public String getName() {
		return NAME;
	}
}
