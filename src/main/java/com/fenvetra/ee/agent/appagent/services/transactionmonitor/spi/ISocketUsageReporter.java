package com.fenvetra.ee.agent.appagent.services.transactionmonitor.spi;


public interface ISocketUsageReporter
{
    boolean areStatsAvailable();

    Object getNumSocketReads();

    Object getSocketReadTime();

    Object getSocketReadBytes();

    Object getNumSocketWrites();

    Object getSocketWriteTime();

    Object getSocketWriteBytes();
}
