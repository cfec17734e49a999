package com.fenvetra.ee.agent.appagent.services.snapshot.policy;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotPolicy;
import com.fenvetra.ee.rest.controller.request.BTConfigurations;

/**
 * One reason to take a snapshot of a request. The policy handler asks its policies in priority
 * order; the first trigger that fires starts the snapshot, named after the policy unless the
 * trigger names another.
 */
public interface ISnapshotPolicy
{
    /**
     * Takes the per-BT snapshot configuration the controller sent.
     */
    void configure(BTConfigurations globalSnapshotConfig);

    /**
     * Each policy here returns one fixed constant.
     */
    SnapshotPolicy getName();

    /**
     * @return a trigger that fires when this policy wants a snapshot of the request, else
     *         {@link SnapshotTrigger#EMPTY_TRIGGER}
     */
    SnapshotTrigger startSnapshot(ICurrentTransactionContext currentTransactionContext, long transactionId);
}
