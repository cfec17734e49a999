package com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi;


public interface IHeapCountController
{
    /**
     * The tracer that exit calls hand their allocation counts to when they end.
     */
    IHeapAllocationTracer getHeapAllocationTracer();
}
