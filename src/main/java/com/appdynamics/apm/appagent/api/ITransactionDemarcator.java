package com.appdynamics.apm.appagent.api;

/**
 * Begins and ends transactions on the current thread for code that knows where they start and
 * end.
 */
public interface ITransactionDemarcator {

    /**
     * Continues the transaction the correlation header names, or begins one when it names none.
     *
     * @return true when an upstream transaction is continued
     */
    boolean beginOrContinueTransactionAndAddCurrentThread(String transactionName, Object context, String correlationHeader,
                                                          String entryPointType);

    /**
     * Always begins a new transaction; no correlation header is read.
     */
    void beginOriginatingTransactionAndAddCurrentThread(String transactionName, Object context, String entryPointType);

    /**
     * Use the end method that matches how the transaction began.
     */
    void endContinuingTransactionAndRemoveCurrentThread();

    void endOriginatingTransactionAndRemoveCurrentThread();
}
