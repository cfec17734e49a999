package com.fenvetra.ee.agent.appagent.services.transactionmonitor.async.correlation;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity.ActivityInProcessConsumerInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity.CustomActivityContext;

import dagger.Lazy;

/**
 * On a method that runs an announced async task: the thread continues the transaction that announced it. The task
 * is the invoked object unless a subclass finds it elsewhere.
 */
public abstract class AAsyncTaskExecutionInterceptor extends ActivityInProcessConsumerInterceptor
{
    private final String name;
    private final String description;

    /**
     * The name and description come from the subclass and are returned as given.
     */
    protected AAsyncTaskExecutionInterceptor(Lazy<TransactionMonitoringService> transactionMonitoringService,
                                             AsyncCorrelationADDRepository asyncCorrelationADDRepository,
                                             String name, String description)
    {
        super(transactionMonitoringService, asyncCorrelationADDRepository);
        this.name = name;
        this.description = description;
    }

    @Override
    protected Object extractPayload(CustomActivityContext activityContext, Object invokedObject, String className,
                                    String methodName, Object[] paramValues, int transformationId)
    {
        // The task is the object the method runs on. Subclasses override this to find it
        // elsewhere.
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
        return name;
    }

    @Override
    public String getDescription()
    {
        return description;
    }
}
