package com.fenvetra.ee.agent.appagent.services.snapshot.policy;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotPolicy;
import com.fenvetra.ee.rest.controller.request.BTConfigurations;

/**
 * Snapshots a request that was explicitly asked to be snapshotted (by the caller's correlation
 * data or through the API); it is reported as an on-demand snapshot.
 */
public class SnapshotRequestByPartnerPolicy implements ISnapshotPolicy
{
    @Override
    public void configure(BTConfigurations globalSnapshotConfig)
    {
        // decided per request
    }

    @Override
    public SnapshotPolicy getName()
    {
        // This is the same name OnDemandSnapshotPolicy reports under, so reports cannot tell the
        // two apart by policy.
        return SnapshotPolicy.ON_DEMAND;
    }

    @Override
    public SnapshotTrigger startSnapshot(ICurrentTransactionContext currentTransactionContext, long transactionId)
    {
        // The decision rests only on the request's flag. The BT id is not used.
        if (currentTransactionContext.mustTakeSnapshot())
        {
            return new SnapshotTrigger(true, "Snapshot requested");
        }
        return SnapshotTrigger.EMPTY_TRIGGER;
    }
}
