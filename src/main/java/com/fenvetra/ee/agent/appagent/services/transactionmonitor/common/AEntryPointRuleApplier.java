package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.IServiceConfig;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;
import com.fenvetra.ee.agent.appagent.services.snapshot.nonboot.spi.ITransactionSnapshotServiceBase;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.instrumentation.DynamicRulesManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.serviceendpoints.ServiceEndPointConfiguration;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.TransactionMatchPointConfig;

/**
 * Base of the rule appliers an entry point delegate drives: the delegate initialises it with the
 * service configuration (init), starts it with the engine and the entry point's configuration
 * (start) and re-applies its rules when the configuration changes (applyRules). A transient BT
 * session (find-entry-points) adds a temporary match point configuration on top.
 */
public abstract class AEntryPointRuleApplier
{
    /**
     * Volatile because a transient BT session sets or clears this while rule application may read
     * it on other threads.
     */
    private volatile TransactionMatchPointConfig transientBTMatchPointConfig;

    public abstract void init(IServiceConfig serviceConfig, IConfigManager configManager);

    public abstract void start(DynamicRulesManager dynamicRulesManager, IBCIEngineService bciEngine,
                               ITransactionSnapshotServiceBase snapshotService, TransactionMatchPointConfig matchPointConfig,
                               ServiceEndPointConfiguration serviceEndPointConfig);

    /** (Re)applies the rules for the current configuration. */
    public abstract void applyRules();

    public TransactionMatchPointConfig getTransientBTMatchPointConfig()
    {
        return transientBTMatchPointConfig;
    }

    /**
     * Passing null ends the transient session; isTransientBTConfigEnabled then returns false.
     */
    public void setTransientBTMatchPointConfig(TransactionMatchPointConfig transientBTMatchPointConfig)
    {
        this.transientBTMatchPointConfig = transientBTMatchPointConfig;
    }

    /**
     * Whether a transient BT session with detection enabled is running.
     */
    protected boolean isTransientBTConfigEnabled()
    {
        // Read the field once, so a session cleared between the null check and isEnabled cannot
        // cause a null dereference.
        TransactionMatchPointConfig config = transientBTMatchPointConfig;
        return config != null && config.isEnabled();
    }
}
