package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;


public class TransientTransactionIdentificationContextWrapper
{
    private Object innerTransactionIdentificationContext;

    public Object getInnerTransactionIdentificationContext()
    {
        return innerTransactionIdentificationContext;
    }
}
