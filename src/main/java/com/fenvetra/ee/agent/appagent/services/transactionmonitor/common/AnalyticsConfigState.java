package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.controller.api.dto.ILogAppenderConfig;
import java.util.Map;
import java.util.Set;

public class AnalyticsConfigState
{
    private Set<Long> analyticsBTs;
    private Set<Long> logGuidInjectionBTs;
    private Map<String, ILogAppenderConfig> logAppenderConfigMap;

    public void setAnalyticsBTs(Set<Long> analyticsBTs)
    {
        this.analyticsBTs = analyticsBTs;
    }

    public void setLogGuidInjectionBTs(Set<Long> logGuidInjectionBTs)
    {
        this.logGuidInjectionBTs = logGuidInjectionBTs;
    }

    public Object getAnalyticsBTs()
    {
        return analyticsBTs;
    }

    public Object getLogGuidInjectionBTs()
    {
        return logGuidInjectionBTs;
    }

    public Map<String, ILogAppenderConfig> getLogAppenderConfigMap()
    {
        return logAppenderConfigMap;
    }
}
