package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

/**
 * The result of matching a request against a match rule: no match, a match, or a match whose
 * name can only be given later (deferred identification).
 */
public enum TransactionMatchType
{
    NO_MATCH,
    MATCH,
    /**
     * Counts as applying to the request; see TransactionMatchTypeHelper.matchRule.
     */
    DEFERRED
}
