package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.akkahttp.stream;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.ThreadLocalManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.AAsyncHttpEntryCompletionInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AsyncPayloadContextMap;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AsyncTransactionUtil;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.NettyHttpResponseReflector;
import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Ends the transaction of an Akka HTTP stream-based server request when the response element is pushed downstream.
 */
@Singleton
public class AkkaHttpStreamEntryCompletionInterceptor extends AAsyncHttpEntryCompletionInterceptor {
    private static final String INTERCEPTOR = "AkkaHttpStreamEntryCompletionInterceptor";
    private static final String NAME = "com.fenvetra." + INTERCEPTOR;
    private static final String DESC = "entry." + INTERCEPTOR;
    /**
     * The id is the ordinal of this constant in FastInterceptorClassRegistry.Id, so it changes if
     * the enum's constants are reordered.
     */
    private static final int ID = FastInterceptorClassRegistry.Id.AkkaHttpStreamEntryCompletionInterceptor.ordinal();

    @Inject
    public AkkaHttpStreamEntryCompletionInterceptor(AsyncPayloadContextMap asyncPayloadContextMap, AsyncTransactionUtil asyncTransactionUtil,
                  NettyHttpResponseReflector responseReflector, ThreadLocalManager threadLocalManager) {
        // The two trailing arguments are passed to the base class as they stand. This stream
        // interceptor passes 0 and 0, while both Play completion interceptors pass 0 and 1. A
        // change here affects only Akka HTTP stream requests.
        super(asyncPayloadContextMap, asyncTransactionUtil, responseReflector, threadLocalManager, 0, 0);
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
