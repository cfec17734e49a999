package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.BTCurrentMinuteThresholds;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.RequestUserExperience;

/**
 * How a request compared with its BT's thresholds: the result, the message explaining it and the
 * thresholds in force for the minute it ran in.
 */
public class ThresholdCompareResult
{
    public enum Result
    {
        BELOW_THRESHOLD,
        SLOW,
        EXTREMELY_SLOW,
        STALL,
        ABANDONED
    }

    private final Result result;
    /**
     * The only field that changes; volatile so a message set later on one thread is seen by
     * readers on others.
     */
    private volatile String message;
    private final BTCurrentMinuteThresholds thresholds;

    public ThresholdCompareResult(Result result, String message, BTCurrentMinuteThresholds thresholds)
    {
        this.result = result;
        this.message = message;
        this.thresholds = thresholds;
    }

    public Result getResult()
    {
        return result;
    }

    public String getMessage()
    {
        return message;
    }

    public void setMessage(String message)
    {
        this.message = message;
    }

    public BTCurrentMinuteThresholds getThresholds()
    {
        return thresholds;
    }

    /**
     * The user experience a result is reported as: extremely slow is VERY_SLOW, stalled and
     * abandoned requests are STALL, below threshold is NORMAL.
     */
    public static RequestUserExperience convertToRequestUserExperience(Result result)
    {
        // A missing result counts as a normal request.
        if (result == null)
        {
            return RequestUserExperience.NORMAL;
        }
        switch (result)
        {
            case SLOW:
                return RequestUserExperience.SLOW;
            case EXTREMELY_SLOW:
                return RequestUserExperience.VERY_SLOW;
            case STALL:
            // An abandoned request is reported the same as a stalled one.
            case ABANDONED:
                return RequestUserExperience.STALL;
            // BELOW_THRESHOLD and any constant not listed above count as normal.
            default:
                return RequestUserExperience.NORMAL;
        }
    }

    @Override
    public String toString()
    {
        // The thresholds are left out.
        return "ThresholdCompareResult{" + result + ", " + message + "}";
    }
}
