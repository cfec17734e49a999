package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.play;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.ThreadLocalManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.AAsyncHttpEntryCompletionInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AsyncPayloadContextMap;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AsyncTransactionUtil;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.NettyHttpResponseReflector;
import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Ends the transaction of a Play (2.5+) request when its result is written to the channel.
 */
@Singleton
public class PlayAsyncContextCompletionInterceptor extends AAsyncHttpEntryCompletionInterceptor {
    private static final String INTERCEPTOR = "PlayAsyncContextCompletionInterceptor";
    private static final String NAME = "com.fenvetra." + INTERCEPTOR;
    private static final String DESC = "entry." + INTERCEPTOR;
    /**
     * The id is the ordinal of this constant in FastInterceptorClassRegistry.Id, so it follows the
     * enum's declaration order.
     */
    private static final int ID = FastInterceptorClassRegistry.Id.PlayAsyncContextCompletionInterceptor.ordinal();

    @Inject
    public PlayAsyncContextCompletionInterceptor(AsyncPayloadContextMap asyncPayloadContextMap, AsyncTransactionUtil asyncTransactionUtil,
                  NettyHttpResponseReflector responseReflector, ThreadLocalManager threadLocalManager) {
        // Passes 0 and 1 to the base class, as the pre-2.5 Play interceptor does. The Akka HTTP
        // stream interceptor passes 0 and 0.
        super(asyncPayloadContextMap, asyncTransactionUtil, responseReflector, threadLocalManager, 0, 1);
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
