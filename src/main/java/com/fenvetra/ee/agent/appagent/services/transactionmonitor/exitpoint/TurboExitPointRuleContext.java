package com.fenvetra.ee.agent.appagent.services.transactionmonitor.exitpoint;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ATransformationRuleContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentExitCall;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;

/**
 * Rule data of a turbo custom exit point: the custom exit point definition the rule was made
 * for, and the exit call (and snapshot entry) built for it once, which later calls of the same
 * rule reuse instead of resolving the backend again.
 */
public class TurboExitPointRuleContext extends ATransformationRuleContext
{
    private final ICustomExitPointDefinition definition;
    /**
     * Volatile, so the call and snapshot entry set by one thread are seen by others reusing them.
     * The two are set separately, so a reader may see one without the other.
     */
    private volatile CurrentExitCall exitCall;
    private volatile SnapshotExitCall snapshotExitCall;

    public TurboExitPointRuleContext(ICustomExitPointDefinition definition)
    {
        this.definition = definition;
    }

    public ICustomExitPointDefinition getDefinition()
    {
        return definition;
    }

    public CurrentExitCall getExitCall()
    {
        return exitCall;
    }

    public void setExitCall(CurrentExitCall exitCall)
    {
        this.exitCall = exitCall;
    }

    public SnapshotExitCall getSnapshotExitCall()
    {
        return snapshotExitCall;
    }

    public void setSnapshotExitCall(SnapshotExitCall snapshotExitCall)
    {
        this.snapshotExitCall = snapshotExitCall;
    }
}
