package com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.ErrorObjectFactory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Marks transactions asynchronous and completes them: a transaction whose entry method hands the
 * request off is registered under the request's payload; when the payload completes, the
 * transaction's time is taken, an error it failed with is reported against it, and its end is
 * processed (snapshot finished, segment reported).
 */
@Singleton
public class AsyncTransactionUtil
{
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.async2.AsyncTransactionUtil");

    @Inject
    public AsyncTransactionUtil()
    {
    }

    /**
     * Marks the transaction asynchronous and registers it under the payload.
     */
    public AsyncTransactionContext markTransactionAsync(ICurrentTransactionContext ctc, Object payload,
                                                        AsyncPayloadContextMap asyncPayloadContextMap)
    {
        if (ctc == null || payload == null)
        {
            return null;
        }
        // Re-marking the same transaction on the same payload keeps the existing entry. A
        // different transaction on that payload replaces it.
        AsyncTransactionContext existing = asyncPayloadContextMap.get(payload);
        if (existing != null && existing.getCtc() == ctc)
        {
            return existing;
        }
        ctc.setAsyncTransaction(true);
        AsyncTransactionContext atc = new AsyncTransactionContext(ctc, payload);
        asyncPayloadContextMap.put(payload, atc);
        logger.debugParams("Marked transaction {} asynchronous on payload {}", new Object[]{ctc.getRequestGuidOrNull(), payload});
        return atc;
    }

    /**
     * Completes the transaction once (later calls do nothing); returns whether this call did.
     */
    public boolean completeAsyncTransaction(AsyncTransactionContext atc, Throwable error)
    {
        // markCompleted runs first so that concurrent callers cannot both time, report and end the
        // same transaction.
        if (atc == null || !atc.markCompleted())
        {
            return false;
        }
        ICurrentTransactionContext ctc = atc.getCtc();
        TransactionMonitor transactionMonitor = TransactionMonitoringService.getTransactionMonitor();
        // Clamped at 0 so a clock step backwards cannot give a negative time. Example: start 1000,
        // now 1250 gives a total of 250 ms.
        ctc.setTotalTime((int) Math.max(0L, System.currentTimeMillis() - ctc.getStartTime()));
        // The error is reported before onTransactionEnd so it is attached to the transaction
        // before it ends.
        if (error != null && transactionMonitor != null)
        {
            transactionMonitor.getErrorMonitor().reportError(ErrorObjectFactory.getErrorObject(error, null, -1L), ctc);
        }
        // Without a transaction monitor, the total time is still set and the segment still
        // reported, but the end is not processed.
        if (transactionMonitor != null)
        {
            transactionMonitor.onTransactionEnd(ctc);
        }
        ctc.reportSegmentUnlessInExecutorMode();
        logger.debugParams("Completed asynchronous transaction {}", new Object[]{ctc.getRequestGuidOrNull()});
        return true;
    }
}
