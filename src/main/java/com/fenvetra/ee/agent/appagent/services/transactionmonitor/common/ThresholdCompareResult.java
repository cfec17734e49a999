package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;


public class ThresholdCompareResult
{
    private ThresholdCompareResult.Result result;
    private String message;

    public enum Result
    {
    }

    public static Object Result;
    public ThresholdCompareResult.Result getResult()
    {
        return result;
    }

    public void setMessage(String message)
    {
        this.message = message;
    }

    public String getMessage()
    {
        return message;
    }
}
