/*
 * Adapts the Jetty 9 HTTP exit interceptor to Jetty 12 by changing only where the outgoing request
 * object is found. Both the header carrier and the request object come from the first intercepted
 * argument, unwrapped by JettyReflector.getRequestForV12. Name, description and interceptor id are
 * fixed to V12 values. The class is marked singleton, so one instance is meant to serve every
 * intercepted call.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.jetty;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.TxCorrelator;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AsyncExitADDRegInfoRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AsyncExitADDRegistrar;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.scrub.SensitiveDataScrubber;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class JettyV12HttpExitInterceptor extends JettyV9HttpExitInterceptor {
    private static final IADLogger logger =
            ADLoggerFactory.getLogger("com.fenvetra.tm.JettyV12HttpExitInterceptor");
    private static final String NAME = "com.fenvetra.JettyV12HttpExitInterceptor";
    private static final String DESC = "exit.com.singularity.JettyV12HttpExitInterceptor";
    /**
     * The id is the ordinal of an enum constant, so it shifts if constants are inserted or
     * reordered ahead of JettyV12AsyncHttpExitInterceptor.
     */
    private static final int ID =
            FastInterceptorClassRegistry.Id.JettyV12AsyncHttpExitInterceptor.ordinal();
    /**
     * The same reflector is also handed to the superclass constructor; this copy is the one both
     * overrides call.
     */
    private final JettyReflector jettyReflector;
    @Inject
    public JettyV12HttpExitInterceptor(ATEPConstructorArgs args,
                                       AsyncExitADDRegInfoRegistry asyncExitADDRegInfoRegistry,
                                       AsyncExitADDRegistrar asyncExitADDRegistrar,
                                       TxCorrelator txCorrelator, JettyReflector jettyReflector,
                                       SensitiveDataScrubber sensitiveDataScrubber) {
        super(args, asyncExitADDRegInfoRegistry, asyncExitADDRegistrar, txCorrelator,
                jettyReflector, sensitiveDataScrubber);
        this.jettyReflector =jettyReflector;
    }

    @Override
    protected Object getHeaderCarrier(Object invokedObject, Object[] paramValues,
                                      Object returnValue) {
        // Requires at least one parameter value, since an empty array throws
        // ArrayIndexOutOfBoundsException. The invoked object and return value are ignored, so
        // headers are attached to the same object that getRequestObject returns.
        return jettyReflector.getRequestForV12(logger, paramValues[0]);
    }


    @Override
    protected Object getRequestObject(Object[] paramValues) {
        return jettyReflector.getRequestForV12(logger,paramValues[0]);
    }
	@Override
	public String getName()
	{
		return NAME;
	}

	@Override
	public String getDescription()
	{
		return DESC;
	}

	@Override
	public int getInterceptorId()
	{
		return ID;
	}
}
