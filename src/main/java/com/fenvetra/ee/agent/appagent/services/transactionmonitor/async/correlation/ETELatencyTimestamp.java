package com.fenvetra.ee.agent.appagent.services.transactionmonitor.async.correlation;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;

/**
 * The begin of a transaction whose end-to-end latency is measured across its asynchronous
 * segments (a BT with an async transaction configuration); the latency is reported once, when the
 * segment the configuration names as the end finishes.
 */
public class ETELatencyTimestamp extends AsyncTimestamp
{
    /**
     * The field is volatile so isReported can read it without taking the lock.
     */
    private volatile boolean reported;

    public ETELatencyTimestamp(long beginOnNodeTimestamp, String skewAdjustedBeginTimestamp, IConfigurationChannel configChannel)
    {
        super(beginOnNodeTimestamp, skewAdjustedBeginTimestamp, configChannel);
    }

    /**
     * Marks the latency reported; true only for the first call.
     */
    public synchronized boolean markReported()
    {
        if (reported)
        {
            return false;
        }
        reported = true;
        return true;
    }

    public boolean isReported()
    {
        return reported;
    }
}
