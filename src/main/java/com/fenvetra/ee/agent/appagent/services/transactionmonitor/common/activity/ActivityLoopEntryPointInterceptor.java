package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.AInProcessConsumerInterceptor;

/**
 * The entry point of a processing loop iteration: ActivityProcessingLoopInterceptor sets up the
 * correlation of the item being processed and lets this interceptor start the continuing
 * transaction, which it ends at the next iteration.
 */
public class ActivityLoopEntryPointInterceptor extends AInProcessConsumerInterceptor
{
    private static final String NAME = "com.fenvetra.ActivityLoopEntryPointInterceptor";

    @Override
    protected Object extractPayload(CustomActivityContext activityContext, Object invokedObject, String className,
                                    String methodName, Object[] paramValues, int transformationId)
    {
        // The invoked object itself is the payload; the parameters and transformation id are not
        // used.
        return invokedObject;
    }

    /**
     * The loop interceptor finds the correlation info itself before calling in.
     */
    @Override
    protected Object findCorrelationInfoUsingPayload(CustomActivityContext activityContext, Object invokedObject, Object payload,
                                                     String className, String methodName, Object[] paramValues,
                                                     Throwable thrownException, Object returnValue)
    {
        // Null means this interceptor never looks the item up on its own.
        return null;
    }

    @Override
    public String getName()
    {
        return NAME;
    }

    @Override
    public String getLoggerName()
    {
        // Differs from getName, so this logger sits with the other custom activity correlation
        // loggers.
        return "com.fenvetra.tm.correlation.customactivity.ActivityLoopEntryPointInterceptor";
    }
}
