package com.fenvetra.ee.agent.appagent.services.transactionmonitor.async.correlation.flow;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity.ActivityInProcessProducerInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity.CustomActivityContext;

import dagger.Lazy;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * On the subscription to a reactive source: the subscriber is tracked with the current transaction's continuation, so that the thread that delivers to it continues the transaction. The subscriber is the first argument.
 */
@Singleton
public class AsyncFlowSubscriptionBeginInterceptor extends ActivityInProcessProducerInterceptor
{
    /**
     * The service is injected through dagger's Lazy and is resolved only when first used.
     */
    @Inject
    public AsyncFlowSubscriptionBeginInterceptor(Lazy<TransactionMonitoringService> transactionMonitoringService)
    {
        super(transactionMonitoringService);
    }

    @Override
    protected Object extractPayload(final CustomActivityContext activityContext, final Object invokedObject, final String className,
                                    final String methodName, final Object[] paramValues, final Object returnValue, final int transformationId)
    {
        // The first argument is taken whatever its type. Null or empty arguments give a null
        // payload, so nothing is announced.
        return paramValues != null && paramValues.length > 0 ? paramValues[0] : null;
    }

    @Override
    public int getInterceptorId()
    {
        return -1;
    }

    @Override
    public String getName()
    {
        return "com.fenvetra.AsyncFlowSubscriptionBeginInterceptor";
    }

    @Override
    public String getDescription()
    {
        return "async.flow.AsyncFlowSubscriptionBeginInterceptor";
    }
}
