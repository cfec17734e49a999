/*
 * Handles the end of an asynchronous Jetty 12 outgoing HTTP call. It reuses the Jetty 9 end
 * interceptor and replaces only how the request and its failure are read, both through the shared
 * JettyReflector. getPayload turns the call's first argument into the request object.
 * extractThrowable reads a failure from that same argument, checking the request side before the
 * response side. NAME, DESCRIPTION and ID identify this interceptor when it is bound.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.jetty;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFTEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AsyncExitADDRegInfoRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AsyncExitADDRegistrar;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.scrub.SensitiveDataScrubber;

import javax.inject.Inject;

public class JettyV12AsyncHttpExitEndInterceptor extends
		JettyV9AsyncHttpExitEndInterceptor {

	private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.JettyV12AsyncHttpExitEndInterceptor");
	private static final String NAME = "com.fenvetra.JettyV12AsyncHttpExitEndInterceptor";
	private static final String DESCRIPTION = "exit.JettyV12AsyncHttpExitEndInterceptor";
	/**
	 * The ordinal of this class's entry in the registry's Id enum, so reordering that enum changes
	 * the value.
	 */
	private static final int ID = FastInterceptorClassRegistry.Id.JettyV12AsyncHttpExitEndInterceptor.ordinal();
	/**
	 * Also passed to the superclass, but kept here so the overrides below can call the V12 lookups
	 * directly.
	 */
	private final JettyReflector jettyReflector;

	@Inject
	public JettyV12AsyncHttpExitEndInterceptor(AFTEPConstructorArgs args,
			AsyncExitADDRegInfoRegistry asyncExitADDRegInfoRegistry,
			AsyncExitADDRegistrar exitADDRegistrar, JettyReflector jettyReflector, SensitiveDataScrubber sensitiveDataScrubber) {
		super(args, asyncExitADDRegInfoRegistry, exitADDRegistrar, jettyReflector, sensitiveDataScrubber);
		this.jettyReflector = jettyReflector;
	}

	/**
	 * Only forwards to the superclass; begin handling is the same as for Jetty 9.
	 */
	public Object onMethodBeginTracked(Object invokedObject, String className,
			String methodName, Object[] paramValues, int transformationId) {
		return super.onMethodBeginTracked(invokedObject, className, methodName, paramValues, transformationId);
    }

	@Override
    protected Object getPayload(Object invokedObject, Object[] paramValues, Object returnValue, int transformationId)
    {
        // Without a non-null first argument there is no request to resolve, so no payload is
        // produced.
        if (paramValues == null || paramValues.length < 1 || paramValues[0] == null)
        {
            return null;
        }
        return jettyReflector.getRequestForV12(logger, paramValues[0]);
    }

    @Override
    protected Throwable extractThrowable(Object invokedObject, Object[] paramValues) {
    	// The request failure wins when both are present; the response side is read only when the
    	// request side gives null.
    	Object throwable = jettyReflector.getRequestFailureForV12(logger, paramValues[0]);
    	if (throwable != null) {
    		return (Throwable) throwable;
    	}
    	throwable = jettyReflector.getResponseFailureForV12(logger, paramValues[0]);
    	if (throwable != null) {
    		return (Throwable) throwable;
    	}
    	// Null here means neither side reported a failure.
    	return null;
    }

    public String getName()
    {
        return NAME;
    }


    public String getDescription()
    {
        return DESCRIPTION;
    }

    public int getInterceptorId()
    {
        return ID;
    }

}
