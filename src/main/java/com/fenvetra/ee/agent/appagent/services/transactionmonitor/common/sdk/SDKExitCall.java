package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.sdk;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFastTransactionExitPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentExitCall;

/**
 * An exit call started through the SDK rather than by instrumented code: it carries the
 * transformation id of the SDK rule it was started for, which the interceptor ending it needs to
 * find its configuration.
 */
public class SDKExitCall extends CurrentExitCall
{
    /**
     * Fixed at construction, so the ending interceptor always sees the id the call was started
     * with.
     */
    private final int transformationId;

    public SDKExitCall(AFastTransactionExitPointInterceptor interceptor, int transformationId)
    {
        super(interceptor);
        this.transformationId = transformationId;
    }

    /**
     * For a call whose start was taken before this object existed: the given ms and ns start times
     * are used instead of the time of construction.
     */
    public SDKExitCall(AFastTransactionExitPointInterceptor interceptor, int transformationId, long startTimeInMS, long startTimeInNS)
    {
        super(interceptor, startTimeInMS, startTimeInNS);
        this.transformationId = transformationId;
    }

    public int getTransformationId()
    {
        return transformationId;
    }
}
