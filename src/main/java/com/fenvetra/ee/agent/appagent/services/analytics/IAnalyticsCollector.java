package com.fenvetra.ee.agent.appagent.services.analytics;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.spi.IErrorObject;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;

import java.util.Collection;

/**
 * Gathers what one transaction did, for transaction analytics.
 */
public interface IAnalyticsCollector {

    /**
     * @return true when transaction analytics is on
     */
    boolean isEnabled();

    /**
     * Begins a transaction. Exit calls and the end are taken only after this.
     */
    void notifyTransactionStart(ICurrentTransactionContext context);

    void addExitCall(CurrentExitCall exitCall);

    /**
     * totalTime is meaningful only when trackingResponseTime is true.
     */
    void notifyTransactionEnd(boolean trackingResponseTime, long totalTime, boolean error, Collection<IErrorObject> errors);
}
