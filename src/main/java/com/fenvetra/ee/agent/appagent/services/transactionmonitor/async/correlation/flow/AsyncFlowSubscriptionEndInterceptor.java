package com.fenvetra.ee.agent.appagent.services.transactionmonitor.async.correlation.flow;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async.correlation.AAsyncTaskExecutionInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async.correlation.AsyncCorrelationADDRepository;

import dagger.Lazy;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * On a reactive subscriber receiving its items: the thread continues the transaction that subscribed. The subscriber is the invoked object.
 */
@Singleton
public class AsyncFlowSubscriptionEndInterceptor extends AAsyncTaskExecutionInterceptor
{
    @Inject
    public AsyncFlowSubscriptionEndInterceptor(Lazy<TransactionMonitoringService> transactionMonitoringService,
              AsyncCorrelationADDRepository asyncCorrelationADDRepository)
    {
        // Only the name and description differ from the base. The subscriber is expected here as
        // the invoked object, as the class comment says.
        super(transactionMonitoringService, asyncCorrelationADDRepository, "com.fenvetra.AsyncFlowSubscriptionEndInterceptor", "async.flow.AsyncFlowSubscriptionEndInterceptor");
    }
}
