package com.fenvetra.ee.agent.appagent.services.transactionmonitor.spi;

import java.util.Observer;

public interface ITransactionMonitorBase
{
    Object getErrorMonitorIntf();

    Object getBciEngine();

    Object getCurrentTransactionBase();

    boolean isDevMode();

    void registerDevModeListener(Observer arg0);

    Object getBootCurrentTransaction();
}
