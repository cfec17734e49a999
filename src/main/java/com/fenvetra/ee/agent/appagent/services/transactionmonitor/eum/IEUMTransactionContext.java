/*
 * The narrow transaction view that end-user-monitoring code works against, so it does not need the
 * full current transaction context.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum;

public interface IEUMTransactionContext {

    public boolean isContinuingTransaction();

    public long getTransactionId();

    public void setEUMContext(EUMContext eumContext);

    public long computeTotalTime();
    
    public long computeStartTime();

    public IEndUserDataContext getOriginalCtcEumContext();

    public Long getAverageResponseTimeForLastMinute();
}
