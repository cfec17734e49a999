package com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;
import com.fenvetra.ee.agent.appagent.services.snapshot.nonboot.spi.ITransactionSnapshotServiceBase;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.IExitPointConfiguration;

/**
 * One exit point type: it applies the instrumentation of that type and takes its configuration.
 * A disabled delegate turns monitoring of its type off.
 */
public interface IExitPointDelegate
{
    /**
     * When false, monitoring of this exit point type is off.
     */
    boolean isEnabled();

    void configure(IExitPointConfiguration exitPointConfig, boolean bciAllowed);

    /**
     * bciAllowed is passed again at start, so start does not depend on the value given to
     * configure.
     */
    void start(IBCIEngineService bciEngine, ITransactionSnapshotServiceBase snapshotService, boolean bciAllowed);
}
