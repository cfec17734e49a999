package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.webflux.webclient;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AAsyncHttpExitPointStartInterceptor;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Start of a Spring WebClient exchange (connector.connect(method, uri, requestCallback)): records the call under the request callback, which the end interceptor sees when the response arrives.
 */
@Singleton
public class WebClientExitStartInterceptor extends AAsyncHttpExitPointStartInterceptor {

    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.WebClientExitStartInterceptor");
    private static final String NAME = "com.fenvetra.WebClientExitStartInterceptor";
    private static final String DESCRIPTION = "exit.WebClientExitStartInterceptor";
    /**
     * The value is the enum constant's ordinal, so it follows the declaration order of the
     * registry's Id enum.
     */
    private static final int ID = FastInterceptorClassRegistry.Id.WebClientExitStartInterceptor.ordinal();
    private final WebClientConfiguration webClientConfiguration;

    @Inject
    public WebClientExitStartInterceptor(ATEPConstructorArgs args, WebClientConfiguration webClientConfiguration) {
        super(args);
        this.webClientConfiguration = webClientConfiguration;
    }

    /**
     * The request callback, the third argument.
     */
    @Override
    protected Object getPayload(Object invokedObject, Object returnValue, Object[] paramValues) {
        // Fewer than three arguments means there is no request callback to record the call under,
        // so the payload is null.
        if (paramValues == null || paramValues.length < 3) {
            return null;
        }
        // Index 2 is the java.util.function.Function argument of connect(HttpMethod, URI,
        // Function) that the rule matches.
        return paramValues[2];
    }

    @Override
    public void onMethodEndTracked(Object state, Object invokedObject, String className, String methodName,
                                   Object[] paramValues, Throwable thrownException, Object returnValue, int transformationId) {
        // When WebClient monitoring is off, this returns before the superclass runs, so nothing is
        // recorded under the callback.
        if (!(webClientConfiguration.isEnabled())) {
            logger.trace("Async exit start skipped: monitoring is off");
            return;
        }
        super.onMethodEndTracked(state, invokedObject, className, methodName, paramValues, thrownException, returnValue, transformationId);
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
