package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.akkahttp;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.ThreadLocalManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AAsyncContextCustomHttpCompletionInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AsyncPayloadContextMap;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AsyncTransactionUtil;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.NettyHttpResponseReflector;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;
import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Ends the transaction of an Akka HTTP server request when its response is emitted by a single-node route.
 */
@Singleton
public class AkkaHttpSingleNodeCompletionInterceptor extends AAsyncContextCustomHttpCompletionInterceptor {
    private static final String INTERCEPTOR = "AkkaHttpSingleNodeCompletionInterceptor";
    private static final String NAME = "com.fenvetra." + INTERCEPTOR;
    private static final String DESC = "entry." + INTERCEPTOR;
    private static final int ID = FastInterceptorClassRegistry.Id.AkkaHttpSingleNodeCompletionInterceptor.ordinal();
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm." + INTERCEPTOR);

    @Inject
    public AkkaHttpSingleNodeCompletionInterceptor(AsyncPayloadContextMap asyncPayloadContextMap, AsyncTransactionUtil asyncTransactionUtil,
                  NettyHttpResponseReflector responseReflector, ThreadLocalManager threadLocalManager) {
        super(asyncPayloadContextMap, asyncTransactionUtil, responseReflector, threadLocalManager);
    }

    /**
     * The object the entry stashed its transaction under.
     */
    @Override
    protected Object getPayload(Object invokedObject, Object[] paramValues) {
        if (paramValues == null || paramValues.length == 0) {
            return null;
        }
        return paramValues[0];
    }

    @Override
    protected Object getHttpResponseObject(Object invokedObject, Object[] paramValues) {
        if (paramValues == null || paramValues.length == 0) {
            return null;
        }
        return paramValues[0];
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
