package com.fenvetra.ee.agent.appagent.services.transactionmonitor;


public interface ITransactionMonitorInfoProvider
{
    /**
     * Each counter method takes the amount to add; results come back as Object.
     */
    Object incrementNumberOfStartedTransactions(int count);

    Object incrementNumberOfContinuingTransactions(int count);

    boolean isDetailMode();

    Object incrementTranCount(String transactionName);
}
