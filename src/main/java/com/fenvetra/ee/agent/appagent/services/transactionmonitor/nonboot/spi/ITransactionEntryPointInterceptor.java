package com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi;

/**
 * The interceptor that started (owns) a transaction.
 */
public interface ITransactionEntryPointInterceptor
{
    /** The entry point type string of the transactions it starts (SERVLET, POJO...). */
    String getEntryPointType();
}
