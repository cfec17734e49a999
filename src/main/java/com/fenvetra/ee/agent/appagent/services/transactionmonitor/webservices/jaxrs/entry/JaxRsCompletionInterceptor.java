/*
 * Tracks JAX-RS completion by feeding it into the async context completion handling of its base
 * class. On each tracked method begin it sets a process-wide flag and then defers to the base
 * class. The flag is volatile, so other threads see it through the static getter. The invoked
 * object itself serves as the payload.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.jaxrs.entry;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AAsyncContextCompletionInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AsyncPayloadContextMap;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AsyncTransactionUtil;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * To track JaxRs Completion
 */
@Singleton
public class JaxRsCompletionInterceptor extends AAsyncContextCompletionInterceptor {

    private static final IADLogger logger =
            ADLoggerFactory.getLogger("com.fenvetra.async.JaxRsCompletionInterceptor");

    private static final String INTERCEPTOR = "JaxRsCompletionInterceptor";
    private static final String NAME = "com.fenvetra." + INTERCEPTOR;
    /**
     * Position of this interceptor in the registry's Id enum, returned by getInterceptorId.
     */
    private static final int ID = FastInterceptorClassRegistry.Id.JaxRsCompletionInterceptor.ordinal();
    private static final String DESC = "entry.webservice." + INTERCEPTOR;

    /**
     * This class only ever sets the flag to true and never sets it back to false.
     */
    private static volatile boolean jaxRsCompletionInterceptorApplied = false;

    @Inject
    public JaxRsCompletionInterceptor(AsyncPayloadContextMap asyncPayloadContextMap,
            AsyncTransactionUtil transactionUtil) {
        super(asyncPayloadContextMap, transactionUtil);
    }

    @Override
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName,
            Object[] paramValues, int transformationId) {
        // The flag is set before delegating, so it is already true even if the base class call
        // throws.
        jaxRsCompletionInterceptorApplied = true;
        return super.onMethodBeginTracked(invokedObject, className, methodName, paramValues, transformationId);
    }

    public static boolean isJaxRsCompletionInterceptorApplied() {
        return jaxRsCompletionInterceptorApplied;
    }

    @Override
    protected Object getPayload(Object invokedObject, Object[] paramValues) {
        // Returns the instrumented object itself, ignoring the arguments, as the payload the base
        // class tracks.
        return invokedObject;
    }

    public int getInterceptorId() {
        return ID;
    }

    @Override
    public String getName() {
        return NAME;
    }

    public String getDescription() {
        return DESC;
    }
}
