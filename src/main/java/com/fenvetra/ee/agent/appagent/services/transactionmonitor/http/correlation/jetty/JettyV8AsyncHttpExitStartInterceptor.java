package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.jetty;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AAsyncHttpExitPointStartInterceptor;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Start of a Jetty 8 async HTTP client call (HttpClient.send(HttpExchange)): records the call under its exchange, which the end interceptor gets back in the exchange's completion callback.
 */
@Singleton
public class JettyV8AsyncHttpExitStartInterceptor extends AAsyncHttpExitPointStartInterceptor {

    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.JettyV8AsyncHttpExitStartInterceptor");
    private static final String NAME = "com.fenvetra.JettyV8AsyncHttpExitStartInterceptor";
    private static final String DESCRIPTION = "exit.JettyV8AsyncHttpExitStartInterceptor";
    /**
     * The id is the enum ordinal, so reordering the registry's Id enum changes it.
     */
    private static final int ID = FastInterceptorClassRegistry.Id.JettyV8AsyncHttpExitStartInterceptor.ordinal();

    private final JettyReflector jettyReflector;

    @Inject
    public JettyV8AsyncHttpExitStartInterceptor(ATEPConstructorArgs args, JettyReflector jettyReflector) {
        super(args);
        this.jettyReflector = jettyReflector;
    }

    /**
     * The target host, which the end side reads from here.
     */
    @Override
    public Object getContext(Object invokedObject, Object[] paramValues, Object returnValue) {
        // The first argument is the HttpExchange. A missing exchange or address gives a null host.
        return jettyReflector.createHTTPHostforV8(logger, paramValues);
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
