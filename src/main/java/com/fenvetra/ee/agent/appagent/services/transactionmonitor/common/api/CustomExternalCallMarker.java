package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.api;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

public class CustomExternalCallMarker
{
    private Object transactionState;
    private boolean synchronous;
    private String transactionHeader;
    private Object invokedServiceDisplayName;
    private TransactionExitPointType exitPointType;

    public Object getTransactionState()
    {
        return transactionState;
    }

    public boolean isSynchronous()
    {
        return synchronous;
    }

    public void setTransactionHeader(String transactionHeader)
    {
        this.transactionHeader = transactionHeader;
    }

    public Object getInvokedServiceDisplayName()
    {
        return invokedServiceDisplayName;
    }

    public TransactionExitPointType getExitPointType()
    {
        return exitPointType;
    }
}
