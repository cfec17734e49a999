/*
 * Runs at the end of an asynchronous Apache HTTP exit call. It reads both the request and the
 * target host from the invoked object's localContext attributes through reflective getter chains.
 * It then combines them into an HTTPHost for the base class. Any piece that cannot be found gives
 * null instead of an exception, so that call simply gets no host info.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFTEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AsyncExitADDRegInfoRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AsyncExitADDRegistrar;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;
import com.fenvetra.ee.agent.util.scrub.SensitiveDataScrubber;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Exit Point interceptor designed to work at the END of an Asychronous Apache HTTP Exit Point.
 *
 */
@Singleton
public class ApacheHTTPAsyncClientEndInterceptor extends AApacheHTTPAsyncClientEndInterceptor {

    private static final String NAME = "com.fenvetra.ApacheHTTPAsyncClientEndInterceptor";

    private static final String DESCRIPTION = "exit.ApacheHTTPAsyncClientEndInterceptor";

    /**
     * The ID is the enum ordinal, so reordering FastInterceptorClassRegistry.Id changes this
     * value.
     */
    private static final int ID = FastInterceptorClassRegistry.Id.ApacheHTTPAsyncClientEndInterceptor.ordinal();

    /**
     * This getter chain is evaluated on the invoked object: first its localContext, then
     * getAttribute with the http.request key.
     */
    private static final String GET_REQUEST_GETTER_CHAIN = "localContext.getAttribute(http.request)";

    /**
     * Same chain as the request, but it reads the http.target_host attribute.
     */
    private static final String TARGET_HOST_GETTER_CHAIN = "localContext.getAttribute(http.target_host)";

    @Inject
    public ApacheHTTPAsyncClientEndInterceptor(AFTEPConstructorArgs args, AsyncExitADDRegInfoRegistry asyncExitADDRegInfoRegistry, AsyncExitADDRegistrar exitADDRegistrar, SensitiveDataScrubber sensitiveDataScrubber) {
        super(args, asyncExitADDRegInfoRegistry, exitADDRegistrar, sensitiveDataScrubber);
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

    @Override
    protected HTTPHost getHTTPHostInfo(Object request, Object invokedObject) {
        // The request is checked before any reflection, so the target-host lookup is skipped when
        // there is no request.
        if (request == null) {
            return null;
        }


        // The host comes from the invoked object's context, not from the request itself; both are
        // needed to build the result.
        Object targetHost = ReflectionUtility.invokeSimpleGetterRecursiveWithString(invokedObject, TARGET_HOST_GETTER_CHAIN);
        if (targetHost == null) {
            return null;
        }
        
        try {
            // A ReflectionException gives null, and it is logged only when debug is enabled.
            return ApacheAsyncHTTPHostUtil.generateApacheHttpHost(targetHost, request);
        } catch (ReflectionException e) {
            if (logger.isDebugEnabled()) {
                logger.debug("Error in retrieving host-port info");
            }
            return null;
        }
    }

    @Override
    protected Object getPayload(Object invokedObject, Object[] paramValues, Object returnValue, int transformationId) {
        // paramValues and returnValue are ignored; the payload is the same context request that
        // getHTTPHostInfo later receives.
        return ReflectionUtility.invokeSimpleGetterRecursiveWithString(invokedObject, GET_REQUEST_GETTER_CHAIN);
    }

}
