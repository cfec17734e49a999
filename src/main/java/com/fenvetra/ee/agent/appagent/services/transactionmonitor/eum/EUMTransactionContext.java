/*
 * Exposes the parts of the current transaction context that end-user monitoring reads or sets,
 * each by delegating to the wrapped context. The EUM context can be set on the wrapped context or
 * read from it, with a fallback described below.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.BTPerformanceDataHolder;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;

class EUMTransactionContext implements IEUMTransactionContext {

    private final ICurrentTransactionContext realCTC;

    public EUMTransactionContext(ICurrentTransactionContext realCTC) {
        this.realCTC = realCTC;
    }

    public boolean isContinuingTransaction() {
       return realCTC.isContinuingTransaction();
    }

    public long getTransactionId() {
        return realCTC.getTransaction().getId();
    }

    public void setEUMContext(EUMContext eumContext) {
        realCTC.setEUMContext(eumContext);
    }

    public long computeStartTime() {
        return realCTC.getDataHandler().getStartTime();
    }

    public long computeTotalTime() {
        return realCTC.getDataHandler().computeTotalTime(realCTC);
    }

    public IEndUserDataContext getOriginalCtcEumContext() {
        // When there is no original context, the wrapped context's own EUM context is returned
        // instead.
        if (realCTC.getOriginalCTC() == null) {
            return realCTC.getEUMContext();
        }
        return realCTC.getOriginalCTC().getEUMContext();
    }

    public Long getAverageResponseTimeForLastMinute() {
        BTPerformanceDataHolder dataHolder = realCTC.getTransaction().getPerformanceDataHolder();
        // A count of zero or less yields null, so callers get no average when no calls were
        // recorded in the last minute.
        if (dataHolder.getTotalCallsForLastMinute() <= 0) {
            return null;
        }
        return (long)dataHolder.getAverageResponseTimeForLastMinute();
    }
}
