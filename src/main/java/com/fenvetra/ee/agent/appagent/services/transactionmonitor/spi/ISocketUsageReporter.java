package com.fenvetra.ee.agent.appagent.services.transactionmonitor.spi;

/**
 * Socket activity of a transaction segment, reported as segment metrics when available.
 */
public interface ISocketUsageReporter
{
    /**
     * Gates the counters below: socket stats count as available only when this is true.
     */
    boolean areStatsAvailable();

    long getNumSocketReads();

    long getSocketReadTime();

    long getSocketReadBytes();

    long getNumSocketWrites();

    long getSocketWriteTime();

    long getSocketWriteBytes();
}
