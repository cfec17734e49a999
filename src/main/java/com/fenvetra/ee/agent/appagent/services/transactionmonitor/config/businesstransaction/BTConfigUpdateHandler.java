package com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.businesstransaction;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.AgentBusinessTransaction;

public class BTConfigUpdateHandler
{
    @javax.inject.Inject
    public BTConfigUpdateHandler() {
    }

    public Object clearBTConfigs()
    {
        return null;
    }

    public Object removeBTConfigs(long arg0)
    {
        return null;
    }

    public Object updateBtFromCachedConfig(AgentBusinessTransaction arg0, long arg1)
    {
        return null;
    }
}
