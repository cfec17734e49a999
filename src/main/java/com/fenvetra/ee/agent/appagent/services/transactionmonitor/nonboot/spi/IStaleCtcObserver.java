package com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi;


/**
 * Callback that receives a current transaction context through onStaleContext; the implementing
 * caller decides when it fires.
 */
public interface IStaleCtcObserver
{
    void onStaleContext(ICurrentTransactionContext context);
}
