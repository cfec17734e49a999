package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.controller.api.dto.ILogAppenderConfig;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * The analytics configuration the controller last sent, as the transaction monitor reads it: the
 * BTs whose requests are sent to analytics, the BTs whose logs get the request guid injected, and
 * the log appenders to read, by name. Each value is replaced as a whole on a configuration
 * change; null means "not configured".
 */
@Singleton
public class AnalyticsConfigState
{
    /**
     * Volatile, so a value set on one thread is seen whole by readers on others.
     */
    private volatile Set<Long> analyticsBTs;
    private volatile Set<Long> logGuidInjectionBTs;
    private volatile Map<String, ILogAppenderConfig> logAppenderConfigMap;

    @Inject
    public AnalyticsConfigState()
    {
    }

    public void setAnalyticsBTs(Set<Long> analyticsBTs)
    {
        // The wrapper is a read-only view, not a copy: later changes by the caller to the passed
        // set still show through.
        this.analyticsBTs = analyticsBTs == null ? null : Collections.unmodifiableSet(analyticsBTs);
    }

    public Set<Long> getAnalyticsBTs()
    {
        return analyticsBTs;
    }

    public void setLogGuidInjectionBTs(Set<Long> logGuidInjectionBTs)
    {
        this.logGuidInjectionBTs = logGuidInjectionBTs == null ? null : Collections.unmodifiableSet(logGuidInjectionBTs);
    }

    public Set<Long> getLogGuidInjectionBTs()
    {
        return logGuidInjectionBTs;
    }

    public void setLogAppenderConfigMap(Map<String, ILogAppenderConfig> logAppenderConfigMap)
    {
        this.logAppenderConfigMap = logAppenderConfigMap == null ? null : Collections.unmodifiableMap(logAppenderConfigMap);
    }

    public Map<String, ILogAppenderConfig> getLogAppenderConfigMap()
    {
        return logAppenderConfigMap;
    }
}
