package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;
import com.fenvetra.ee.agent.appagent.services.snapshot.nonboot.spi.ITransactionSnapshotServiceBase;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.IExitPointConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IExitPointDelegate;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

/**
 * Base of the exit point delegates. configure takes the enabled flag and hands the configuration
 * to configureInternal; start marks the delegate started (subclasses apply their rules after
 * calling it).
 */
public abstract class AExitPointDelegate implements IExitPointDelegate
{
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.AExitPointDelegate");

    /**
     * Defaults to enabled until a configuration sets it.
     */
    private volatile boolean enabled = true;
    private volatile boolean started;

    protected abstract String getName();

    /** Takes the type specific part of a configuration (for example backend naming rules). */
    protected abstract void configureInternal(IExitPointConfiguration exitPointConfig, boolean bciAllowed);

    @Override
    public boolean isEnabled()
    {
        return enabled;
    }

    public void setEnabled(boolean enabled)
    {
        this.enabled = enabled;
    }

    public boolean isStarted()
    {
        return started;
    }

    @Override
    public void configure(IExitPointConfiguration exitPointConfig, boolean bciAllowed)
    {
        // A null configuration leaves both the enabled flag and the subtype's settings unchanged.
        if (exitPointConfig == null)
        {
            return;
        }
        // The flag is set before configureInternal runs, so the subtype already sees the new
        // value.
        enabled = exitPointConfig.isEnabled();
        configureInternal(exitPointConfig, bciAllowed);
        if (logger.isDebugEnabled())
        {
            logger.debug(getName() + " configured, enabled = " + enabled);
        }
    }

    @Override
    public void start(IBCIEngineService bciEngine, ITransactionSnapshotServiceBase snapshotService, boolean bciAllowed)
    {
        // Set regardless of the enabled flag. Subclasses that override start must call this to be
        // reported as started.
        started = true;
        logger.info("Starting exit point delegate " + getName());
    }
}
