package com.fenvetra.ee.agent.appagent.services.transactionmonitor.spi;

import com.fenvetra.ee.agent.appagent.boot.transactionmonitor.IBootTransactionContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;

import java.util.Observer;

/**
 * What boot-side code may ask the transaction monitor.
 */
public interface ITransactionMonitorBase
{
    IErrorMonitor getErrorMonitorIntf();

    IBCIEngineService getBciEngine();

    /**
     * Two accessors for the current transaction: one through the spi base type, one through the
     * boot-package type.
     */
    ICurrentTransactionContextBase getCurrentTransactionBase();

    IBootTransactionContext getBootCurrentTransaction();

    boolean isDevMode();

    void registerDevModeListener(Observer observer);

    /**
     * @return the controller id of this node
     */
    long getNodeID();
}
