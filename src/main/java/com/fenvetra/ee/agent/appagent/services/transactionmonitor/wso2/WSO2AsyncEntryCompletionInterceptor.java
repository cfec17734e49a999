package com.fenvetra.ee.agent.appagent.services.transactionmonitor.wso2;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.ThreadLocalManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.AAsyncHttpEntryCompletionInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AsyncPayloadContextMap;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AsyncTransactionUtil;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.v4.NettyV4HttpResponseReflector;
import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Ends the transaction of a WSO2 (Synapse pass-through) request when its response is submitted.
 */
@Singleton
public class WSO2AsyncEntryCompletionInterceptor extends AAsyncHttpEntryCompletionInterceptor {
    private static final String INTERCEPTOR = "WSO2AsyncEntryCompletionInterceptor";
    /**
     * NAME is "com.fenvetra.WSO2AsyncEntryCompletionInterceptor" and DESC is
     * "entry.WSO2AsyncEntryCompletionInterceptor". Both change if INTERCEPTOR does.
     */
    private static final String NAME = "com.fenvetra." + INTERCEPTOR;
    private static final String DESC = "entry." + INTERCEPTOR;
    private static final int ID = FastInterceptorClassRegistry.Id.WSO2AsyncEntryCompletionInterceptor.ordinal();

    @Inject
    public WSO2AsyncEntryCompletionInterceptor(AsyncPayloadContextMap asyncPayloadContextMap, AsyncTransactionUtil asyncTransactionUtil,
                  NettyV4HttpResponseReflector responseReflector, ThreadLocalManager threadLocalManager) {
        // The submitted response is read through the Netty 4 response reflector.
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
