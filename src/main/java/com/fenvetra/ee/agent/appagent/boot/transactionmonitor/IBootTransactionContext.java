package com.fenvetra.ee.agent.appagent.boot.transactionmonitor;

/**
 * The current transaction of a thread as the boot-level code sees it.
 */
public interface IBootTransactionContext {
}
