package com.fenvetra.ee.agent.appagent.services.snapshot.policy;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotPolicy;
import com.fenvetra.ee.rest.controller.request.BTConfigurations;

/**
 * Snapshots a request the in-flight checker found slow while it was still running; the checker's
 * message is the reason.
 */
public class SlowInflightTriggerPolicy implements ISnapshotPolicy
{
    @Override
    public void configure(BTConfigurations globalSnapshotConfig)
    {
        // the in-flight checker decides; there is nothing per BT to configure
    }

    @Override
    public SnapshotPolicy getName()
    {
        // This is the name the policy's snapshots are reported under.
        return SnapshotPolicy.INFLIGHT_SLOW_SESSION;
    }

    @Override
    public SnapshotTrigger startSnapshot(ICurrentTransactionContext currentTransactionContext, long transactionId)
    {
        // Only requests the in-flight checker flagged fire. The checker's message becomes the
        // reason unchanged, so no text is built here.
        if (currentTransactionContext.isSlowInflightRequest())
        {
            return new SnapshotTrigger(true, currentTransactionContext.getSlowInflightRequestMessage());
        }
        return SnapshotTrigger.EMPTY_TRIGGER;
    }
}
