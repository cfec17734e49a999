package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.jetty;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AAsyncHttpExitPointStartInterceptor;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Start of a Jetty 9 async HTTP client call (HttpClient.send(request, listeners)): records the call under its request, which the end interceptor gets back from the Result when the response completes.
 */
@Singleton
public class JettyV9AsyncHttpExitStartInterceptor extends AAsyncHttpExitPointStartInterceptor {

    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.JettyV9AsyncHttpExitStartInterceptor");
    private static final String NAME = "com.fenvetra.JettyV9AsyncHttpExitStartInterceptor";
    private static final String DESCRIPTION = "exit.JettyV9AsyncHttpExitStartInterceptor";
    /**
     * The id is the ordinal of the registry enum constant, so reordering that enum changes the id.
     */
    private static final int ID = FastInterceptorClassRegistry.Id.JettyV9AsyncHttpExitStartInterceptor.ordinal();

    private final JettyReflector jettyReflector;

    @Inject
    public JettyV9AsyncHttpExitStartInterceptor(ATEPConstructorArgs args, JettyReflector jettyReflector) {
        super(args);
        this.jettyReflector = jettyReflector;
    }

    /**
     * The target host, which the end side reads from here.
     */
    @Override
    public Object getContext(Object invokedObject, Object[] paramValues, Object returnValue) {
        // Null or empty arguments give no context instead of an index error; otherwise the host is
        // built from the first argument, the request of send(request, listeners).
        return paramValues == null || paramValues.length == 0 ? null : jettyReflector.createHTTPHostforV9Plus(logger, paramValues[0]);
    }

    @Override
    public int getInterceptorId() {
        return ID;
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public String getDescription() {
        return DESCRIPTION;
    }
}
