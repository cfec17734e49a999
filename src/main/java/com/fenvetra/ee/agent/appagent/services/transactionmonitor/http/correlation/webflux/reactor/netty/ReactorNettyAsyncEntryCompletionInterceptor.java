package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.webflux.reactor.netty;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.ThreadLocalManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AAsyncContextCustomHttpCompletionInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AsyncPayloadContextMap;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AsyncTransactionUtil;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;
import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Ends the transaction of a Reactor Netty (WebFlux) HTTP server request when its response is sent (the server operations' final flush), on whichever thread does it.
 */
@Singleton
public class ReactorNettyAsyncEntryCompletionInterceptor extends AAsyncContextCustomHttpCompletionInterceptor {
    private static final String INTERCEPTOR = "ReactorNettyAsyncEntryCompletionInterceptor";
    private static final String NAME = "com.fenvetra." + INTERCEPTOR;
    private static final String DESC = "entry." + INTERCEPTOR;
    private static final int ID = FastInterceptorClassRegistry.Id.ReactorNettyAsyncEntryCompletionInterceptor.ordinal();
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm." + INTERCEPTOR);

    @Inject
    public ReactorNettyAsyncEntryCompletionInterceptor(AsyncPayloadContextMap asyncPayloadContextMap, AsyncTransactionUtil asyncTransactionUtil,
                  ReactorNettyHttpResponseReflector responseReflector, ThreadLocalManager threadLocalManager) {
        super(asyncPayloadContextMap, asyncTransactionUtil, responseReflector, threadLocalManager);
    }

    /**
     * The object the entry stashed its transaction under.
     */
    @Override
    protected Object getPayload(Object invokedObject, Object[] paramValues) {
        return invokedObject;
    }

    @Override
    protected Object getHttpResponseObject(Object invokedObject, Object[] paramValues) {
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
