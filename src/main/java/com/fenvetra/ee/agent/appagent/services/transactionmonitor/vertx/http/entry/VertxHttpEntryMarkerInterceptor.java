package com.fenvetra.ee.agent.appagent.services.transactionmonitor.vertx.http.entry;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.ThreadLocalManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AAsyncEntryMarkerInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AsyncConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AsyncPayloadContextMap;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AsyncTransactionUtil;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.vertx.http.VertxHttpConfiguration;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Marks a Vert.x HTTP server request as handled asynchronously when its handler returns before
 * the response is ended: the transaction is kept under the response and ended by the completion
 * interceptor.
 */
@Singleton
public class VertxHttpEntryMarkerInterceptor extends AAsyncEntryMarkerInterceptor {
    private static final int ID = FastInterceptorClassRegistry.Id.VertxHttpEntryMarkerInterceptor.ordinal();
    private static final String NAME = "com.fenvetra.VertxHttpEntryMarkerInterceptor";
    private static final String DESCRIPTION = "entry.vertx.http.VertxHttpEntryMarkerInterceptor";

    private final VertxHttpConfiguration vertxHttpConfiguration;

    @Inject
    public VertxHttpEntryMarkerInterceptor(AsyncConfiguration asyncConfiguration, AsyncPayloadContextMap asyncPayloadContextMap,
                                           AsyncTransactionUtil transactionUtil, ThreadLocalManager threadLocalManager,
                                           VertxHttpConfiguration vertxHttpConfiguration) {
        super(asyncConfiguration, asyncPayloadContextMap, transactionUtil, threadLocalManager);
        this.vertxHttpConfiguration = vertxHttpConfiguration;
    }

    /**
     * The server response of the request, the intercepted request's response().
     */
    @Override
    protected Object getAsyncPayload(Object invokedObject, String methodName, Object[] paramValues, int transformationId) {
        // Null when monitoring is off or there is no object, so no transaction is kept for a later
        // completion.
        if (!vertxHttpConfiguration.isEnabled() || invokedObject == null) {
            return null;
        }
        try {
            // Looks up the public response() on the runtime class each time. Any failure, whether
            // the method is missing or the call throws, yields null instead of reaching Vert.x
            // code.
            return invokedObject.getClass().getMethod("response").invoke(invokedObject);
        } catch (Exception e) {
            return null;
        }
    }

    public int getInterceptorId() {
        return ID;
    }

    public String getName() {
        return NAME;
    }

    public String getDescription() {
        return DESCRIPTION;
    }
}
