package com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.businesstransaction;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.AgentBusinessTransaction;

public class BTConfigUpdateHandler
{
    /**
     * Created by injection through this public no-argument constructor.
     */
    @javax.inject.Inject
    public BTConfigUpdateHandler() {
    }

    public Object clearBTConfigs()
    {
        return null;
    }

    public Object removeBTConfigs(long btId)
    {
        return null;
    }

    public Object updateBtFromCachedConfig(AgentBusinessTransaction businessTransaction, long btId)
    {
        return null;
    }
}
