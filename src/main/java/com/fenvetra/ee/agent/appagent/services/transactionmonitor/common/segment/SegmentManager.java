package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.segment;

import com.fenvetra.ee.agent.appagent.kernel.spi.IAgentProperties;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionIdentificationContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.diagnostics.stalls.StallRequestMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.AgentBusinessTransaction;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ISegmentManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ITransactionContinuationInfo;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Creates the segment contexts of transactions (originating, continuing, child segments of async
 * hand-offs), keeps the hand-offs checked in with their tasks until the task runs, and ends
 * segments: the segment's time and user experience are computed and its metrics reported.
 */
@Singleton
public class SegmentManager implements ISegmentManager
{
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.SegmentManager");

    /**
     * Weak keys drop an entry once its task is no longer referenced elsewhere, so tasks that never
     * run do not keep their origin alive. Compound operations, such as going over values(), must
     * hold this map's lock.
     */
    private final Map<Object, SegmentOriginInfo> futureTasks = Collections.synchronizedMap(new WeakHashMap<Object, SegmentOriginInfo>());
    /**
     * endSegment only proceeds if it removes the context from this set, so each segment is ended
     * and reported at most once.
     */
    private final Set<ICurrentTransactionContext> activeSegments =
            Collections.newSetFromMap(new ConcurrentHashMap<ICurrentTransactionContext, Boolean>());
    private volatile StallRequestMonitor stallRequestMonitor;
    private volatile boolean disabled;

    @Inject
    public SegmentManager()
    {
    }

    @Override
    public void setStallRequestMonitor(StallRequestMonitor stallRequestMonitor)
    {
        this.stallRequestMonitor = stallRequestMonitor;
    }

    /**
     * A new originating segment of the BT, to run on the given thread.
     */
    @Override
    public ICurrentTransactionContext createContextForThread(AgentBusinessTransaction transaction, Thread thread,
                                                             TransactionMonitor transactionMonitor, IAgentProperties agentProperties)
    {
        LocalSegmentContext context = new LocalSegmentContext(transaction, null);
        // A null thread counts as the current thread. Only a different thread marks the segment
        // multi-threaded.
        if (thread != null && thread != Thread.currentThread())
        {
            context.setMultiThreadedTransaction(true);
        }
        activeSegments.add(context);
        return context;
    }

    /**
     * A new segment continuing an upstream transaction of the BT.
     */
    @Override
    public ICurrentTransactionContext createAndStartNewTransaction(AgentBusinessTransaction transaction, TransactionMonitor transactionMonitor)
    {
        LocalSegmentContext context = new LocalSegmentContext(transaction, null);
        context.setContinuingTransaction(true);
        activeSegments.add(context);
        return context;
    }

    /**
     * A child segment of an in-process hand-off: it shares the origin's request guid and
     * sequence, and counts as async.
     */
    @Override
    public ICurrentTransactionContext beginSegment(TransactionIdentificationContext tic, AgentBusinessTransaction segmentBT)
    {
        LocalSegmentContext context = new LocalSegmentContext(segmentBT, tic.getOriginalCTC());
        context.setTransactionIdentificationContext(tic);
        context.setRequestGuid(tic.getRequestGuid());
        context.setCorrelatedSequenceString(tic.generateChildSegmentSnapshotSequenceString());
        context.setSnapshotEnabled(tic.isSnapshotEnabled());
        context.setDevModeEnabled(tic.isDevModeEnabled());
        context.setSkewAdjustedBeginTimestamp(tic.getSkewAdjustedOriginTimeStamp());
        context.setTraceContext(tic.getTraceContext());
        context.setDoNotResolve(tic.isDoNotResolve());
        context.setAsyncTransaction(true);
        activeSegments.add(context);
        return context;
    }

    /**
     * Ends the segment: time and user experience are computed, then the segment metrics reported.
     */
    @Override
    public void endSegment(ICurrentTransactionContext context)
    {
        // Returns without reporting if the context was never added here, was already ended, or was
        // dropped by a hot disable.
        if (context == null || !activeSegments.remove(context))
        {
            return;
        }
        context.endSegment(null);
        context.reportSegmentUnlessInExecutorMode();
    }

    public int getActiveSegmentCount()
    {
        return activeSegments.size();
    }

    //region async hand-offs
    @Override
    public void checkInFutureTask(Object task, SegmentOriginInfo origin)
    {
        // While disabled, hand-offs are not checked in, so the matching check-out returns null.
        if (task != null && origin != null && !disabled)
        {
            futureTasks.put(task, origin);
        }
    }

    /** The origin of the task, removed: the task runs now. */
    @Override
    public ITransactionContinuationInfo checkOutFutureTask(Object task)
    {
        // Removing the entry makes a second check-out of the same task return null.
        return task == null ? null : futureTasks.remove(task);
    }

    /** The origin of a task that may run several times (cloned): it stays checked in. */
    @Override
    public ITransactionContinuationInfo checkOutClonedTask(Object task)
    {
        // The entry is read but not removed, so every run of the cloned task finds the same
        // origin.
        SegmentOriginInfo origin = task == null ? null : futureTasks.get(task);
        if (origin != null)
        {
            origin.markForMultipleUse();
        }
        return origin;
    }

    @Override
    public ITransactionContinuationInfo locateFutureTask(Object task)
    {
        // Lookup only: the entry stays checked in and is not marked for multiple use.
        return task == null ? null : futureTasks.get(task);
    }

    @Override
    public void cancelFutureTask(Object task)
    {
        // The origin is disposed only if it was still checked in.
        SegmentOriginInfo origin = task == null ? null : futureTasks.remove(task);
        if (origin != null)
        {
            origin.dispose();
        }
    }

    @Override
    public void disposeTask(SegmentOriginInfo origin)
    {
        if (origin == null)
        {
            return;
        }
        origin.dispose();
        // Iterating a synchronized map's view needs the map's own lock. Only one entry holding
        // this origin is removed.
        synchronized (futureTasks)
        {
            futureTasks.values().remove(origin);
        }
    }
    //endregion

    @Override
    public void onTransactionMonitorHotDisable()
    {
        // The flag is set before clearing so that check-ins arriving afterwards are refused.
        // Segments that were active are then never reported.
        disabled = true;
        futureTasks.clear();
        activeSegments.clear();
        logger.debug("Segment manager disabled");
    }

    @Override
    public void onTransactionMonitorHotEnable()
    {
        // Hand-offs and segments cleared on disable are not restored.
        disabled = false;
    }
}
