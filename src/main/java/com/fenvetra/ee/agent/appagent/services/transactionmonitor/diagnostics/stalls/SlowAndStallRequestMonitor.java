package com.fenvetra.ee.agent.appagent.services.transactionmonitor.diagnostics.stalls;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.services.snapshot.Snapshot;
import com.fenvetra.ee.agent.appagent.services.snapshot.nonboot.spi.ITransactionSnapshotService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AsyncPayloadContextMap;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTThresholdCalculator;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IStaleCtcObserver;
import com.fenvetra.ee.agent.commonservices.eventgeneration.IEventGenerationService;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.util.javaspecific.collections.ADConcurrentHashMap;
import com.fenvetra.ee.util.javaspecific.collections.ADIterator;
import com.fenvetra.ee.util.javaspecific.threads.IAgentRunnable;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.IAgentScheduledExecutorService;
import com.fenvetra.ee.util.spi.IAgentScheduledFuture;

/**
 * Watches the transactions in flight. Every STALL_CHECK_INTERVAL_SECONDS the stall monitor looks
 * for stalled ones; the slow checker, run every slow check interval (or half slow threshold while
 * none is set), marks those running
 * longer than the slow threshold as slow in flight and starts a snapshot of them while they
 * still run.
 */
public class SlowAndStallRequestMonitor implements IStaleCtcObserver
{
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.SlowAndStallRequestMonitor");

    public static final int STALL_CHECK_INTERVAL_SECONDS = 10;

    private final IAgentScheduledExecutorService scheduler;
    private final ADConcurrentHashMap<ICurrentTransactionContext, InflightTransactionInfo> inflightTransactions =
            new ADConcurrentHashMap<ICurrentTransactionContext, InflightTransactionInfo>();
    private final StallRequestMonitor stallRequestMonitor;
    private final IEventGenerationService eventService;
    private final AsyncPayloadContextMap asyncPayloadContextMap;
    private final ITransactionSnapshotService snapshotService;
    private volatile int slowRequestThresholdMs;
    private volatile int slowCheckIntervalMs;
    private volatile IAgentScheduledFuture<?> slowChecker;

    public SlowAndStallRequestMonitor(IAgentScheduledExecutorService scheduler, int slowRequestThreshold,
                                      IBTThresholdCalculator thresholdCalculator, IConfigManager configManager,
                                      ITransactionSnapshotService snapshotService, IEventGenerationService eventService,
                                      AsyncPayloadContextMap asyncPayloadContextMap)
    {
        this.scheduler = scheduler;
        this.eventService = eventService;
        this.asyncPayloadContextMap = asyncPayloadContextMap;
        this.snapshotService = snapshotService;
        this.stallRequestMonitor = new StallRequestMonitor(inflightTransactions, configManager, thresholdCalculator,
                snapshotService, this);
        if (scheduler != null)
        {
            scheduler.scheduleWithFixedDelay(stallRequestMonitor, STALL_CHECK_INTERVAL_SECONDS,
                    STALL_CHECK_INTERVAL_SECONDS, AgentTimeUnit.SECONDS);
        }
        setupSlowChecker(slowRequestThreshold);
    }

    public StallRequestMonitor getStallRequestMonitor()
    {
        return stallRequestMonitor;
    }

    public void addInflightTransaction(ICurrentTransactionContext context, InflightTransactionInfo info)
    {
        if (context != null && info != null)
        {
            inflightTransactions.put(context, info);
        }
    }

    public void removeInflightTransaction(ICurrentTransactionContext context)
    {
        if (context != null)
        {
            inflightTransactions.remove(context);
        }
    }

    public InflightTransactionInfo getInflightTransactionInfo(ICurrentTransactionContext context)
    {
        return context == null ? null : inflightTransactions.get(context);
    }

    public int getInflightTransactionCount()
    {
        return inflightTransactions.size();
    }

    @Override
    public void onStaleContext(ICurrentTransactionContext context)
    {
        removeInflightTransaction(context);
    }

    public void onTransactionMonitorHotDisable()
    {
        inflightTransactions.clear();
    }

    /**
     * (Re)starts the slow checker for a new slow threshold in milliseconds; 0 or less stops it.
     * The checker runs every slow check interval once one is set, else every half threshold (at
     * least every 100 ms).
     */
    public synchronized void setupSlowChecker(int slowRequestThresholdMs)
    {
        this.slowRequestThresholdMs = slowRequestThresholdMs;
        if (slowChecker != null)
        {
            slowChecker.cancel(false);
            slowChecker = null;
        }
        if (scheduler == null || slowRequestThresholdMs <= 0)
        {
            return;
        }
        long period = slowCheckIntervalMs > 0 ? slowCheckIntervalMs : Math.max(100L, slowRequestThresholdMs / 2L);
        slowChecker = scheduler.scheduleWithFixedDelay(new IAgentRunnable()
        {
            @Override
            public void run()
            {
                markSlowRequests(System.currentTimeMillis());
            }
        }, period, period, AgentTimeUnit.MILLISECONDS);
    }

    /**
     * (Re)starts the slow checker to look for slow requests every given number of milliseconds.
     */
    public synchronized void setSlowCheckInterval(int slowCheckIntervalMs)
    {
        this.slowCheckIntervalMs = slowCheckIntervalMs;
        setupSlowChecker(slowRequestThresholdMs);
    }

    /**
     * A registered transaction without a snapshot gets one now, sampling its own thread, when the
     * snapshot policies (slow in flight first) take it. The transaction's lock keeps the start
     * apart from its end; a transaction that ended meanwhile has its snapshot finished here.
     */
    private void startSnapshot(ICurrentTransactionContext context, InflightTransactionInfo info)
    {
        if (snapshotService == null || context.getTransaction() == null || !context.getTransaction().isRegistered())
        {
            return;
        }
        synchronized (context)
        {
            if (context.getSnapshot() != null || !inflightTransactions.containsKey(context))
            {
                return;
            }
            snapshotService.startSnapshotIfNeeded(context, null);
            Snapshot snapshot = context.getSnapshot();
            if (snapshot == null)
            {
                return;
            }
            snapshot.setSampledThread(info.getThread());
            if (!inflightTransactions.containsKey(context))
            {
                snapshotService.finishSnapshotIfNeeded(context);
            }
        }
    }

    /**
     * Marks the in-flight transactions that have run longer than the slow threshold (once each);
     * returns how many were marked.
     */
    int markSlowRequests(long now)
    {
        int threshold = slowRequestThresholdMs;
        int marked = 0;
        ADIterator<ICurrentTransactionContext> it = inflightTransactions.keySetIterator();
        while (it.hasNext())
        {
            ICurrentTransactionContext context = it.next();
            InflightTransactionInfo info = inflightTransactions.get(context);
            if (info == null || info.isSlowReported())
            {
                continue;
            }
            long elapsed = info.getElapsed(now);
            if (threshold > 0 && elapsed > threshold)
            {
                info.setSlowReported(true);
                context.setMarkedSlowByInflightChecker(true);
                context.setSlowInflightRequestMessage("Request in flight for " + elapsed + " ms, slower than " + threshold + " ms");
                startSnapshot(context, info);
                marked++;
            }
        }
        if (marked > 0 && logger.isDebugEnabled())
        {
            logger.debug(marked + " request(s) marked slow while in flight");
        }
        return marked;
    }
}
