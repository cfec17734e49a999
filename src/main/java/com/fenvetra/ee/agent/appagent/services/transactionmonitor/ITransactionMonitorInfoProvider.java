package com.fenvetra.ee.agent.appagent.services.transactionmonitor;


public interface ITransactionMonitorInfoProvider
{
    Object incrementNumberOfStartedTransactions(int arg0);

    Object incrementNumberOfContinuingTransactions(int arg0);

    boolean isDetailMode();

    Object incrementTranCount(String arg0);
}
