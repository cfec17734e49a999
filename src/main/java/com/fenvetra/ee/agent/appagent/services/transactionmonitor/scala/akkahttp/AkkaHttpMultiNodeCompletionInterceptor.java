package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.akkahttp;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.ThreadLocalManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.AAsyncHttpEntryCompletionInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AsyncPayloadContextMap;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AsyncTransactionUtil;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.NettyHttpResponseReflector;
import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Ends the transaction of an Akka HTTP server request when its response is emitted after passing through several route nodes.
 */
@Singleton
public class AkkaHttpMultiNodeCompletionInterceptor extends AAsyncHttpEntryCompletionInterceptor {
    /**
     * NAME and DESC are both built from INTERCEPTOR, so renaming it keeps the two in step.
     */
    private static final String INTERCEPTOR = "AkkaHttpMultiNodeCompletionInterceptor";
    private static final String NAME = "com.fenvetra." + INTERCEPTOR;
    private static final String DESC = "entry." + INTERCEPTOR;
    /**
     * The enum ordinal is this interceptor's id and must differ from the single-node one.
     */
    private static final int ID = FastInterceptorClassRegistry.Id.AkkaHttpMultiNodeCompletionInterceptor.ordinal();

    @Inject
    public AkkaHttpMultiNodeCompletionInterceptor(AsyncPayloadContextMap asyncPayloadContextMap, AsyncTransactionUtil asyncTransactionUtil,
                  NettyHttpResponseReflector responseReflector, ThreadLocalManager threadLocalManager) {
        // The arguments are the same as for the single-node interceptor. The two classes differ
        // only in id, name and description, so which one fires shows the route shape that emitted
        // the response.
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
