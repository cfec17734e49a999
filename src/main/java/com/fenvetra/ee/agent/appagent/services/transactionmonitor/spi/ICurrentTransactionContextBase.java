package com.fenvetra.ee.agent.appagent.services.transactionmonitor.spi;

/**
 * Declares no methods. It is the type getCurrentTransactionBase returns.
 */
public interface ICurrentTransactionContextBase
{
}
