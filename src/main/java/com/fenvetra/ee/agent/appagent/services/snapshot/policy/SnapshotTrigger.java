package com.fenvetra.ee.agent.appagent.services.snapshot.policy;

import com.fenvetra.ee.agent.appagent.services.snapshot.Snapshot;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotPolicy;

/**
 * A policy's answer for one request: whether to take a snapshot, the reason shown with it, the
 * policy name to report it under (when not the asking policy's), the diagnostic session it belongs
 * to, and what decides at the end whether it is worth reporting.
 */
public class SnapshotTrigger
{
    /**
     * Decides when a snapshot ends whether it is reported (for example only slow or failed
     * requests of a diagnostic session).
     */
    public interface EligibilityEvaluator
    {
        boolean isEligible(Snapshot snapshot, ICurrentTransactionContext transactionContext);
    }

    /**
     * The shared "no snapshot" answer.
     */
    public static final SnapshotTrigger EMPTY_TRIGGER = new SnapshotTrigger(false, null);

    private final boolean triggerSnapshot;
    private final String detail;
    /**
     * This is the only field that can change after construction. It is volatile so that a name set
     * on one thread is seen by the thread that reports the snapshot.
     */
    private volatile SnapshotPolicy snapshotPolicy;
    private final String diagnosticSessionID;
    private final EligibilityEvaluator eligibilityEvaluator;

    public SnapshotTrigger(boolean triggerSnapshot, String detail)
    {
        // No policy name, session or evaluator: the snapshot is reported under the asking policy's
        // name.
        this(triggerSnapshot, detail, null, null, null);
    }

    public SnapshotTrigger(boolean triggerSnapshot, String detail, SnapshotPolicy snapshotPolicy,
                           String diagnosticSessionID, EligibilityEvaluator eligibilityEvaluator)
    {
        this.triggerSnapshot = triggerSnapshot;
        this.detail = detail;
        this.snapshotPolicy = snapshotPolicy;
        this.diagnosticSessionID = diagnosticSessionID;
        this.eligibilityEvaluator = eligibilityEvaluator;
    }

    public boolean isTriggerSnapshot()
    {
        return triggerSnapshot;
    }

    public String getDetail()
    {
        return detail;
    }

    public SnapshotPolicy getSnapshotPolicy()
    {
        return snapshotPolicy;
    }

    /**
     * Names the policy the snapshot is reported under. Ignored on the shared empty trigger, which
     * never fires.
     */
    public void setSnapshotPolicy(SnapshotPolicy snapshotPolicy)
    {
        // This is an identity check. A separate trigger built with false is still updated.
        if (this != EMPTY_TRIGGER)
        {
            this.snapshotPolicy = snapshotPolicy;
        }
    }

    public String getDiagnosticSessionID()
    {
        return diagnosticSessionID;
    }

    public EligibilityEvaluator getEligibilityEvaluator()
    {
        return eligibilityEvaluator;
    }

    @Override
    public String toString()
    {
        // The session id and the evaluator are left out.
        return "SnapshotTrigger[" + triggerSnapshot + ", " + snapshotPolicy + ", " + detail + "]";
    }
}
