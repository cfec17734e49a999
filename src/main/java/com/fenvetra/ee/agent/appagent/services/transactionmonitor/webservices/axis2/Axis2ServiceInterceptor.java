/*
 * Entry-point interceptor for Axis2 web service calls. It picks up inbound correlation and
 * trace-context headers from the message context in the first argument and hands them to the
 * transaction monitor. Both read methods act only when no transaction is current on the thread, so
 * an already running transaction keeps its own correlation. Header extraction is delegated to
 * Axis2CorrelationUtil, and one Axis2 payload generator is built per interceptor and returned as
 * its SOAP payload reflector.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.axis2;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CorrelationHeaders;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ITransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.AWebserviceEntryPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.ISOAPPayloadGenerator;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class Axis2ServiceInterceptor extends AWebserviceEntryPointInterceptor {
	private static final int ID = FastInterceptorClassRegistry.Id.Axis2ServiceInterceptor.ordinal();
	/** Don't change this specific "com.fenvetra.Axis2ServiceInterceptor" string */
	private static final String NAME = "com.fenvetra.Axis2ServiceInterceptor";
	private static final String DESCRIPTION= "entry.webservice.axis2.Service";
	
	/**
	 * Created once in the constructor and returned by every call to getSOAPPayloadReflector.
	 */
	private final Axis2PayLoadGenerator payLoadGenerator;
	private final ITransactionMonitor txMonitor;
	

	@Inject
	public Axis2ServiceInterceptor(ATEPConstructorArgs args) {
		super(args);
		// Both read methods consult this monitor for the current transaction before changing
		// anything.
		this.txMonitor = args.getTransactionMonitor();
		this.payLoadGenerator = new Axis2PayLoadGenerator();
	}
	
	
	/**
	 * Add a CorrelationHeader with the immediate caller context info, if available
	 */
	@Override
	protected void readCorrelationHeader(IBTContext btContext, Object invokedObject, String className, String methodName, Object[] paramValues) {
		ICurrentTransactionContext context = txMonitor.getCurrentTransaction();
		// A current transaction means correlation has already been set up, so the inbound header
		// is not applied.
		if (context == null) {
			// The Axis2 message context is the first argument and is passed on as-is to the
			// utility that reads the header.
			Object messageContext = paramValues[0];			
			String header = getCorrelationHeader(messageContext);
			// No correlation header in the message means no correlation is set up.
			if(header!=null) {
				txMonitor.setUpCorrelationSelfCleanup(CorrelationHeaders.create(header));
			}
		}
		
	}
	
	@Override
	protected void readTraceContextHeader(IBTContext btContext, Object invokedObject, String className, String methodName, Object[] paramValues) {
		ICurrentTransactionContext context = txMonitor.getCurrentTransaction();
		if (context == null) {
			Object messageContext = paramValues[0];
			// Unlike the correlation path, a null message context is checked here and ends the
			// method early.
			if (messageContext == null) {
				return;
			}
			
			String traceparentHeader = getTraceparentHeader(messageContext);
			// Without traceparent there is no trace context to set up, so tracestate is not even
			// read.
			if (traceparentHeader == null) {
				return;
			}
			
			String tracestateHeader = getTracestateHeader(messageContext);
			// tracestate is optional: it is passed along even when the message had none and the
			// read returned null.
			txMonitor.setUpTraceContext(traceparentHeader, tracestateHeader);
		}
	}

	private String getCorrelationHeader(Object messageContext) {
		return Axis2CorrelationUtil.readCorrelationHeaderFromMessageContext(messageContext);
	}
	
	private String getTraceparentHeader(Object messageContext) {
		return Axis2CorrelationUtil.readTraceparentHeaderFromMessageContext(messageContext);
	}
	
	private String getTracestateHeader(Object messageContext) {
		return Axis2CorrelationUtil.readTracestateHeaderFromMessageContext(messageContext);
	}
	
	@Override
	public int getInterceptorId() {
		return ID;
	}

	@Override
	protected ISOAPPayloadGenerator getSOAPPayloadReflector() {
		return payLoadGenerator;
	}

	/** 
	 * @return {@value #NAME}
	 */	
	@Override
	public String getName() {
		return NAME;
	}

	/** 
	 * @return {@value #DESCRIPTION}
	 */	
	public String getDescription() {
		return DESCRIPTION;
	}

}
