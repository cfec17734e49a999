package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

/**
 * The metric of an exit call that ended before its business transaction was known (the call was
 * made while the request was still being identified). It is kept on the exit call and reported
 * once the transaction is known.
 */
public class DeferredExitCallMetric
{
    /**
     * The fields are public and are filled one by one by whoever creates the metric. Nothing here
     * checks them or guards them across threads.
     */
    public TransactionExitPointType exitPointType;
    public long customExitPointId;
    public String exitPointName;
    public boolean hasCustomExitPoint;
    public String componentId;
    public ExitCallInfo exitCallInfo;
    public boolean isError;
    public int timeTaken;
    public boolean toReportARTAndErrorMetric;

    @Override
    public String toString()
    {
        return "DeferredExitCallMetric{" + exitPointType + " " + exitPointName + ", component=" + componentId + ", time=" + timeTaken
                + (isError ? ", error" : "") + "}";
    }
}
