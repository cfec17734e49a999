package com.fenvetra.ee.agent.appagent.services.snapshot.sla;

import com.fenvetra.ee.agent.appagent.kernel.controller.events.EventHandler;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.services.snapshot.Snapshot;
import com.fenvetra.ee.agent.appagent.services.snapshot.callstack.CallGraphFilteringConfig;
import com.fenvetra.ee.agent.appagent.services.snapshot.policy.ISnapshotPolicy;
import com.fenvetra.ee.agent.appagent.services.snapshot.policy.SnapshotMessageGenerator;
import com.fenvetra.ee.agent.appagent.services.snapshot.policy.SnapshotTrigger;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.BusinessTransactionRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotPolicy;
import com.fenvetra.ee.rest.controller.request.BTConfigurations;
import com.fenvetra.ee.util.javaspecific.threads.IAgentRunnable;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.IAgentScheduledExecutorService;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Diagnostic sessions the controller starts for a BT when one of its health rules fails: for the
 * session's duration requests of the BT are snapshotted (at most a number per session) and
 * reported only when they are slow or failed. At most a configured number of sessions run at
 * once; expired sessions are dropped every minute.
 */
public class DiagnosticSessionSnapshotPolicy implements ISnapshotPolicy
{
    /**
     * Sessions are keyed by BT id, so a BT has at most one session at a time.
     */
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.snapshot.DiagnosticSessionSnapshotPolicy");

    public static final int DEFAULT_MAX_CONCURRENT_SESSIONS = 10;
    /**
     * Ten minutes: 10 × 60 × 1000 = 600,000 ms. This is added to the start time to give a
     * session's endTime.
     */
    public static final long SESSION_DURATION_MILLIS = 10L * 60 * 1000;
    /**
     * The per-session counter uses incrementAndGet, so the 21st and later requests of a session
     * get no snapshot.
     */
    public static final int MAX_SNAPSHOTS_PER_SESSION = 20;

    private final BusinessTransactionRegistry btRegistry;
    private final CallGraphFilteringConfig callGraphFilteringConfig;
    private final EventHandler eventHandler;
    private final ConcurrentHashMap<Long, Session> sessions = new ConcurrentHashMap<Long, Session>();
    /**
     * Zero or a negative value lets no session start, because the size check is sessions.size() >=
     * max.
     */
    private volatile int maxConcurrentDiagnosticSessions = DEFAULT_MAX_CONCURRENT_SESSIONS;
    private volatile boolean enablePolicySnapshots = true;

    /**
     * Decides after the request whether a session snapshot is reported: on an error, a slow or
     * stalled request, or a threshold comparison that produced a message. With no transaction
     * context, only the snapshot's own error counts.
     */
    private static final SnapshotTrigger.EligibilityEvaluator SLOW_OR_ERROR = new SnapshotTrigger.EligibilityEvaluator()
    {
        @Override
        public boolean isEligible(Snapshot snapshot, ICurrentTransactionContext transactionContext)
        {
            return snapshot.isErrorOccurred() || (transactionContext != null
                    && (transactionContext.isErrorInTransaction() || transactionContext.isSlowInflightRequest()
                    || transactionContext.isStalledRequest()
                    || (transactionContext.getThresholdCompareResult() != null
                        && transactionContext.getThresholdCompareResult().getMessage() != null)));
        }
    };

    static final class Session
    {
        final String guid;
        /**
         * Absolute wall-clock time in ms. The session counts as expired once the current time
         * reaches it.
         */
        final long endTime;
        /**
         * Counts every snapshot attempt of the session that passed the expiry check, including
         * those refused after the limit.
         */
        final AtomicInteger snapshots = new AtomicInteger();

        Session(String guid, long endTime)
        {
            this.guid = guid;
            this.endTime = endTime;
        }
    }

    public DiagnosticSessionSnapshotPolicy(IConfigManager configManager, BusinessTransactionRegistry btRegistry,
                                           CallGraphFilteringConfig callGraphFilteringConfig, EventHandler eventHandler,
                                           IAgentScheduledExecutorService scheduler)
    {
        this.btRegistry = btRegistry;
        this.callGraphFilteringConfig = callGraphFilteringConfig;
        this.eventHandler = eventHandler;
        // Without a scheduler, expired sessions are purged only when new sessions are set up.
        // Lookups still treat them as absent through the endTime checks.
        if (scheduler != null)
        {
            // The first purge runs one minute after construction, then once every minute.
            scheduler.scheduleAtFixedRate(new IAgentRunnable()
            {
                @Override
                public void run()
                {
                    removeExpiredSessions(System.currentTimeMillis());
                }
            }, 60, 60, AgentTimeUnit.SECONDS);
        }
    }

    void removeExpiredSessions(long now)
    {
        for (Map.Entry<Long, Session> entry : sessions.entrySet())
        {
            if (entry.getValue().endTime <= now)
            {
                // The two-argument remove drops the entry only while it still maps to this expired
                // session, so a session put in meanwhile stays.
                sessions.remove(entry.getKey(), entry.getValue());
            }
        }
    }

    @Override
    public void configure(BTConfigurations globalSnapshotConfig)
    {
        // sessions come with the health rule violations, not with the BT configuration
    }

    @Override
    public SnapshotPolicy getName()
    {
        return SnapshotPolicy.POLICY_FAILURE_DIAGNOSTIC_SESSION;
    }

    public int getMaxConcurrentDiagnosticSessions()
    {
        return maxConcurrentDiagnosticSessions;
    }

    public void setMaxConcurrentDiagnosticSessions(int max)
    {
        this.maxConcurrentDiagnosticSessions = max;
    }

    public boolean isEnablePolicySnapshots()
    {
        return enablePolicySnapshots;
    }

    public void setEnablePolicySnapshots(boolean enable)
    {
        this.enablePolicySnapshots = enable;
    }

    /**
     * Starts a session for each BT with a failing rule (BT id to rule id to session data, whose
     * first element is the session GUID); a BT keeps a session it already has. Sessions beyond the
     * concurrency limit are not started.
     */
    public void setupPolicyFailureSessions(Map<Long, Map<Long, String[]>> btRuleDiagnosticSessions)
    {
        long now = System.currentTimeMillis();
        // Purging first frees the slots held by expired sessions before the concurrency limit is
        // checked.
        removeExpiredSessions(now);
        for (Map.Entry<Long, Map<Long, String[]>> bt : btRuleDiagnosticSessions.entrySet())
        {
            // A BT that already has a live session keeps it, and the GUIDs of its new rules are
            // ignored.
            if (bt.getKey() == null || bt.getValue() == null || sessions.containsKey(bt.getKey()))
            {
                continue;
            }
            for (String[] data : bt.getValue().values())
            {
                // Rule entries with no GUID in the first element are skipped, and the BT's next
                // rule is tried.
                if (data == null || data.length == 0 || data[0] == null)
                {
                    continue;
                }
                if (sessions.size() >= maxConcurrentDiagnosticSessions)
                {
                    logger.info("Maximum concurrent diagnostic sessions (" + maxConcurrentDiagnosticSessions
                            + ") reached, not starting session " + data[0] + " for BT " + bt.getKey());
                    // This is a return, not a continue: once the limit is hit, no later BT in this
                    // map gets a session either.
                    return;
                }
                sessions.putIfAbsent(bt.getKey(), new Session(data[0], now + SESSION_DURATION_MILLIS));
                logger.info("Started diagnostic session " + data[0] + " for BT " + bt.getKey());
                // Only the first usable rule of a BT starts a session.
                break;
            }
        }
    }

    /**
     * @return the GUID of the BT's running session, or null
     */
    public String getDiagnosticSessionId(long btId)
    {
        Session session = sessions.get(btId);
        // A session that has expired but is not yet purged reads as absent.
        if (session == null || session.endTime <= System.currentTimeMillis())
        {
            return null;
        }
        return session.guid;
    }

    @Override
    public SnapshotTrigger startSnapshot(ICurrentTransactionContext currentTransactionContext, long transactionId)
    {
        // Switching this off stops session snapshots only. Sessions are still started and still
        // expire.
        if (!enablePolicySnapshots)
        {
            return SnapshotTrigger.EMPTY_TRIGGER;
        }
        Session session = sessions.get(transactionId);
        // The or-chain short-circuits, so the counter moves only for a live session.
        if (session == null || session.endTime <= System.currentTimeMillis()
                || session.snapshots.incrementAndGet() > MAX_SNAPSHOTS_PER_SESSION)
        {
            return SnapshotTrigger.EMPTY_TRIGGER;
        }
        // The trigger carries the session GUID. SLOW_OR_ERROR then decides whether the snapshot is
        // reported.
        return new SnapshotTrigger(true, SnapshotMessageGenerator.getMessageForDiagnosticSession(session.guid),
                SnapshotPolicy.POLICY_FAILURE_DIAGNOSTIC_SESSION, session.guid, SLOW_OR_ERROR);
    }
}
