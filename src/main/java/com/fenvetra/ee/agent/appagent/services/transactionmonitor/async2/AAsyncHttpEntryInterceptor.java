package com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.services.ThreadLocalManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.ServletInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;

/**
 * HTTP entry point of an asynchronous framework (Netty, Reactor Netty, Micronaut, Quarkus...): the
 * transaction is started like a servlet's, and registered under the framework's request payload
 * as soon as it has started, so that the framework's completion interceptor can end it on
 * whatever thread the response is written.
 */
public abstract class AAsyncHttpEntryInterceptor extends ServletInterceptor
{
    /**
     * A null configuration counts as enabled in onMethodBeginTracked.
     */
    protected final AsyncConfiguration asyncConfiguration;
    protected final AsyncPayloadContextMap asyncPayloadContextMap;
    protected final AsyncTransactionUtil transactionUtil;
    protected final ThreadLocalManager asyncThreadLocalManager;
    protected final AAsyncCustomHttpResponseReflector asyncResponseReflector;

    protected AAsyncHttpEntryInterceptor(ATEPConstructorArgs args, IConfigManager configManager,
                                         AsyncConfiguration asyncConfiguration, AsyncPayloadContextMap asyncPayloadContextMap,
                                         AsyncTransactionUtil transactionUtil, ThreadLocalManager threadLocalManager,
                                         AAsyncCustomHttpResponseReflector responseReflector)
    {
        super(args, configManager);
        this.asyncConfiguration = asyncConfiguration;
        this.asyncPayloadContextMap = asyncPayloadContextMap;
        this.transactionUtil = transactionUtil;
        this.asyncThreadLocalManager = threadLocalManager;
        this.asyncResponseReflector = responseReflector;
    }

    /**
     * Whether the transaction is registered under its payload when the entry method begins;
     * frameworks that register it elsewhere say no.
     */
    protected boolean shouldStashAsyncPayloadOnMethodStart()
    {
        return true;
    }

    @Override
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues,
                                       int transformationId)
    {
        // The servlet-style begin runs first so the transaction exists on this thread before it is
        // registered. Its state is returned unchanged for the inherited end processing.
        Object state = super.onMethodBeginTracked(invokedObject, className, methodName, paramValues, transformationId);
        // Both conditions are checked after the transaction has started. When either is false, the
        // transaction is still started and ended like a servlet's but is never registered under a
        // payload.
        if (shouldStashAsyncPayloadOnMethodStart() && (asyncConfiguration == null || asyncConfiguration.isEnabled()))
        {
            IBTContext btContext = asyncThreadLocalManager.heavyDutyExtractOrCreateBTContext();
            ICurrentTransactionContext ctc = btContext == null ? null : btContext.getCurrentTransaction();
            // getAsyncPayload is not asked when there is no current transaction.
            Object payload = ctc == null ? null : getAsyncPayload(invokedObject, paramValues);
            if (payload != null)
            {
                // When the payload already holds this transaction, markTransactionAsync returns
                // the existing entry, so a repeated begin on the same request does not reset it.
                transactionUtil.markTransactionAsync(ctc, payload, asyncPayloadContextMap);
            }
        }
        return state;
    }

    /**
     * @return the object that stands for the request until its response is written, or null
     */
    protected abstract Object getAsyncPayload(Object invokedObject, Object[] paramValues);
}
