package com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi;


public class AgentBusinessTransactionUtil
{
    /**
     * Always false: no business transaction is ever treated as marked background by rule here.
     */
    public static boolean isMarkedBackgroundByRule(AgentBusinessTransaction businessTransaction)
    {
        return false;
    }
}
