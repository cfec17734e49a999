package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;


public class RetentionBasedTransactionIdentificationContext
{
    private RetentionBasedTransactionIdentificationContext context;
    private boolean arg1;
    private boolean parallelExecution;

    public RetentionBasedTransactionIdentificationContext(RetentionBasedTransactionIdentificationContext context, boolean arg1)
    {
        this.context = context;
        this.arg1 = arg1;
    }

    public long decrementAndGetRetentionCount()
    {
        return 0;
    }

    public boolean isParallelExecution()
    {
        return parallelExecution;
    }
}
