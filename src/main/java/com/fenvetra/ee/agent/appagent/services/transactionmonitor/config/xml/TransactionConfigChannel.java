package com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.xml;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.DataGathererConfiguration;

public class TransactionConfigChannel
{
    @javax.inject.Inject
    public TransactionConfigChannel() {
    }

    private DataGathererConfiguration dataGathererConfiguration;

    public DataGathererConfiguration getDataGathererConfiguration()
    {
        return dataGathererConfiguration;
    }
}
