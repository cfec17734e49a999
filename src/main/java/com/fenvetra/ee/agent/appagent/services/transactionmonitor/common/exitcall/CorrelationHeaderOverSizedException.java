package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall;


public class CorrelationHeaderOverSizedException
{
    private String arg0;
    private String arg1;

    public CorrelationHeaderOverSizedException(String arg0, String arg1)
    {
        this.arg0 = arg0;
        this.arg1 = arg1;
    }
}
