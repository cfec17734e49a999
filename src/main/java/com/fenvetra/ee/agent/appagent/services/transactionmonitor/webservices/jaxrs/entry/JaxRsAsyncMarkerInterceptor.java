/*
 * Marks a JAX-RS resource call as asynchronous at method exit, reusing the async entry-marker
 * logic of its base class. The base end handling runs only when the JAX-RS completion interceptor
 * reports that it is applied and the method arguments yield an async payload. In every other case
 * the method logs at debug level and returns without calling the base class. The async payload
 * lookup is delegated to JaxRsUtil, and method parameters are requested for the begin callback.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.jaxrs.entry;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.ThreadLocalManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AAsyncEntryMarkerInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AsyncConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AsyncPayloadContextMap;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AsyncTransactionUtil;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
@SuppressWarnings("unused")
public class JaxRsAsyncMarkerInterceptor extends AAsyncEntryMarkerInterceptor {
    private static final String NAME = "com.fenvetra.JaxRsAsyncMarkerInterceptor";
    private static final String DESCRIPTION = "entry.webservice.JaxRsAsyncMarkerInterceptor";
    private static final int ID = FastInterceptorClassRegistry.Id.JaxRsAsyncMarkerInterceptor.ordinal();
    /**
     * Static logger, also passed to JaxRsUtil so that lookup messages appear under this
     * interceptor's category.
     */
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.jaxrs.JaxRsAsyncMarkerInterceptor");

    @Inject
    public JaxRsAsyncMarkerInterceptor(AsyncConfiguration asyncConfiguration, AsyncPayloadContextMap asyncPayloadContextMap, AsyncTransactionUtil transactionUtil, ThreadLocalManager threadLocalManager) {
        super(asyncConfiguration, asyncPayloadContextMap, transactionUtil, threadLocalManager);
    }

    @Override
    public void onMethodEndTracked(Object state, Object invokedObject, String className,
                                   String methodName, Object[] paramValues, Throwable thrownException,
                                   Object returnValue, int transformationId) {
        // Because && short-circuits, the argument scan in getAsyncPayload runs only when the
        // completion interceptor is applied.
        if (JaxRsCompletionInterceptor.isJaxRsCompletionInterceptorApplied()
                && getAsyncPayload(invokedObject, methodName, paramValues, transformationId) != null) {
            super.onMethodEndTracked(state, invokedObject, className, methodName, paramValues, thrownException, returnValue, transformationId);
            return;
        }
        // Reached when either condition fails; the base end logic is skipped entirely.
        logger.debug("Transaction is marked as sync as the method params does not have Async Response object with Suspended annotation, returning ...");
    }

    public int getInterceptorId() {
        return ID;
    }

    @Override
    public String getName() {
        return NAME;
    }

    public String getDescription() {
        return DESCRIPTION;
    }

    @Override
    protected Object getAsyncPayload(Object invokedObject, String methodName, Object[] paramValues, int transformationId) {
        // Searches the invocation's parameters for the async response object, returning null when
        // none is found.
        return JaxRsUtil.getAsyncPayloadInMethodParams(invokedObject,methodName,paramValues,transformationId,logger);
    }

    /**
     * Returning true asks for the actual parameter values to be passed in, since getAsyncPayload
     * inspects them.
     */
    public boolean shouldPassParamsToOnMethodBegin() {
        return true;
    }
}
