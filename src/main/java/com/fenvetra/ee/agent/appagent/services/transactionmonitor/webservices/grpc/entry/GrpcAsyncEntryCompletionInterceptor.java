package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.grpc.entry;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.ThreadLocalManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.AAsyncHttpEntryCompletionInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AsyncPayloadContextMap;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AsyncTransactionUtil;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.v4.NettyV4HttpResponseReflector;
import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Ends the transaction of a gRPC server call when the call is closed (ServerCallImpl.close(status, trailers)).
 */
@Singleton
public class GrpcAsyncEntryCompletionInterceptor extends AAsyncHttpEntryCompletionInterceptor {
    private static final String INTERCEPTOR = "GrpcAsyncEntryCompletionInterceptor";
    /**
     * NAME and DESC share INTERCEPTOR, giving "com.fenvetra.GrpcAsyncEntryCompletionInterceptor"
     * and "entry.GrpcAsyncEntryCompletionInterceptor".
     */
    private static final String NAME = "com.fenvetra." + INTERCEPTOR;
    private static final String DESC = "entry." + INTERCEPTOR;
    /**
     * The ID is the enum constant's ordinal, so reordering FastInterceptorClassRegistry.Id changes
     * it.
     */
    private static final int ID = FastInterceptorClassRegistry.Id.GrpcAsyncEntryCompletionInterceptor.ordinal();

    @Inject
    public GrpcAsyncEntryCompletionInterceptor(AsyncPayloadContextMap asyncPayloadContextMap, AsyncTransactionUtil asyncTransactionUtil,
                  NettyV4HttpResponseReflector responseReflector, ThreadLocalManager threadLocalManager) {
        super(asyncPayloadContextMap, asyncTransactionUtil, responseReflector, threadLocalManager, INVOKED_OBJECT, NONE);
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
