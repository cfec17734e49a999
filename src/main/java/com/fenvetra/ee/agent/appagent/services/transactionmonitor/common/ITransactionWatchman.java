package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;


public interface ITransactionWatchman
{

    int getApiTransactionTimeout();

    int getThreadActivityTimeout();

    void onTransactionMonitorHotDisable();

    void onTransactionMonitorHotEnable();

    void servicePropertyChanged(String serviceName, String propertyName, String newPropertyValue);
}
