package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.webflux.webclient;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFTEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AAsyncHttpExitPointEndInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AsyncExitADDRegInfoRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AsyncExitADDRegistrar;
import com.fenvetra.ee.agent.util.scrub.SensitiveDataScrubber;
import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * End of a Spring WebClient exchange: reports the HTTP exit call, timed from its start, against the host the exit interceptor recorded for the request callback.
 */
@Singleton
public class WebClientExitEndInterceptor extends AAsyncHttpExitPointEndInterceptor {

    private static final String NAME = "com.fenvetra.WebClientExitEndInterceptor";
    private static final String DESCRIPTION = "exit.WebClientExitEndInterceptor";
    /**
     * ID is an enum ordinal, so it changes if FastInterceptorClassRegistry.Id is reordered.
     */
    private static final int ID = FastInterceptorClassRegistry.Id.WebClientExitEndInterceptor.ordinal();

    @Inject
    public WebClientExitEndInterceptor(AFTEPConstructorArgs args, AsyncExitADDRegInfoRegistry asyncExitADDRegInfoRegistry,
                  AsyncExitADDRegistrar exitADDRegistrar, SensitiveDataScrubber sensitiveDataScrubber) {
        // This uses the WebClient registration info from the registry, so exit calls are
        // registered under WebClient's entry.
        super(args, exitADDRegistrar, sensitiveDataScrubber, asyncExitADDRegInfoRegistry.getWebClientHTTPADDRegInfo());
    }

    /**
     * The request callback the exchange completes (the invoked object).
     */
    @Override
    protected Object getPayload(Object invokedObject, Object[] paramValues, Object returnValue, int transformationId) {
        // The callback is also the key findHost looks up, so both sides must pass the same object.
        return invokedObject;
    }

    /**
     * The host tracked for the callback, dropped as it is read.
     */
    @Override
    protected Object findHost(Object payload) {
        // Remove, not get: the entry is freed here, and a second end on the same callback finds no
        // host.
        return txMonitor.removeObjectAcrossThreadsCorrelationInfo(payload);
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
