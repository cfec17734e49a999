package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;


public class TransactionMatchTypeHelper
{
    public static boolean matchRule(TransactionMatchType arg0)
    {
        return false;
    }
}
