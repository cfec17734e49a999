package com.fenvetra.ee.agent.appagent.services.transactionmonitor.config;


public class DataGathererConfiguration
{
    private Object allSQLGatherers;

    public enum GathererList
    {
    }

    public DataGathererConfiguration.GathererList getGathererList(long[] arg0)
    {
        return null;
    }

    public Object getAllSQLGatherers()
    {
        return allSQLGatherers;
    }
}
