package com.fenvetra.ee.agent.appagent.services.snapshot.policy;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotPolicy;
import com.fenvetra.ee.rest.controller.request.BTConfigurations;

/**
 * Snapshots a request whose upstream application snapshotted the calling request, so that the
 * snapshots of both applications can be linked.
 */
public class CrossAppSnapshotPolicy implements ISnapshotPolicy
{
    @Override
    public void configure(BTConfigurations globalSnapshotConfig)
    {
        // decided by the upstream application
    }

    @Override
    public SnapshotPolicy getName()
    {
        return SnapshotPolicy.CROSS_APP_POLICY;
    }

    @Override
    public SnapshotTrigger startSnapshot(ICurrentTransactionContext currentTransactionContext, long transactionId)
    {
        // The decision comes only from the transaction context. The per-BT configuration and
        // transactionId play no part.
        if (currentTransactionContext.isSnapshotEnabledForCrossAppBT())
        {
            return new SnapshotTrigger(true, "Snapshot taken in the calling application");
        }
        return SnapshotTrigger.EMPTY_TRIGGER;
    }
}
