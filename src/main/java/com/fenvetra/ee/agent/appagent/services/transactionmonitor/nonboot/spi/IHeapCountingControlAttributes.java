package com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi;


public interface IHeapCountingControlAttributes
{
    boolean isCountingAllocationsInInterceptors();

    Object getHeapCountClassNamesToTrack();

    Object getConfiguredState();
}
