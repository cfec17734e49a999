package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.kernel.spi.IServicePropertyListener;
import com.fenvetra.ee.util.javaspecific.threads.IAgentRunnable;

/**
 * Watches running transactions and ends those that outlive their timeout (API transactions that
 * were never ended, threads that stopped reporting activity). It runs on a schedule and follows
 * changes of its timeout properties.
 */
public interface ITransactionWatchman extends IAgentRunnable, IServicePropertyListener
{
    /**
     * @return seconds after which an API transaction that was not ended is ended by the watchman
     */
    int getApiTransactionTimeout();

    /**
     * @return seconds of inactivity after which a thread's transaction is ended
     */
    int getThreadActivityTimeout();

    /**
     * Called when the transaction monitor is switched off or on at runtime.
     */
    void onTransactionMonitorHotDisable();

    void onTransactionMonitorHotEnable();

    /**
     * Lets the timeouts follow property changes while the watchman is running.
     */
    @Override
    void servicePropertyChanged(String serviceName, String propertyName, String newPropertyValue);
}
