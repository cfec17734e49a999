package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

/**
 * Questions about a TransactionMatchType.
 */
public final class TransactionMatchTypeHelper
{
    private TransactionMatchTypeHelper()
    {
    }

    /**
     * Whether the rule applies to the request: a match, deferred or not.
     */
    public static boolean matchRule(TransactionMatchType matchType)
    {
        // A null match type counts as no match.
        return matchType == TransactionMatchType.MATCH || matchType == TransactionMatchType.DEFERRED;
    }
}
