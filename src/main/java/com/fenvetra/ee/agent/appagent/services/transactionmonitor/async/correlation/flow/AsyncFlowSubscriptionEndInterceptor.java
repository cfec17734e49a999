package com.fenvetra.ee.agent.appagent.services.transactionmonitor.async.correlation.flow;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async.correlation.AsyncCorrelationADDRepository;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity.ActivityInProcessConsumerInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity.CustomActivityContext;

import dagger.Lazy;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * On a reactive subscriber receiving its items: the thread continues the transaction that subscribed. The subscriber is the invoked object.
 */
@Singleton
public class AsyncFlowSubscriptionEndInterceptor extends ActivityInProcessConsumerInterceptor
{
    @Inject
    public AsyncFlowSubscriptionEndInterceptor(Lazy<TransactionMonitoringService> transactionMonitoringService,
              AsyncCorrelationADDRepository asyncCorrelationADDRepository)
    {
        super(transactionMonitoringService, asyncCorrelationADDRepository);
    }

    @Override
    protected Object extractPayload(CustomActivityContext activityContext, Object invokedObject, String className,
                                    String methodName, Object[] paramValues, int transformationId)
    {
        return invokedObject;
    }

    @Override
    public int getInterceptorId()
    {
        return -1;
    }

    @Override
    public String getName()
    {
        return "com.fenvetra.AsyncFlowSubscriptionEndInterceptor";
    }

    @Override
    public String getDescription()
    {
        return "async.flow.AsyncFlowSubscriptionEndInterceptor";
    }
}
