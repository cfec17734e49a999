package com.fenvetra.ee.agent.appagent.services.transactionmonitor;


public interface IBTDataLifecycleListener
{

    /**
     * The monitoring service forwards its hot disable and hot enable calls to these.
     */
    void onTransactionMonitorHotDisable();

    void onTransactionMonitorHotEnable();
}
