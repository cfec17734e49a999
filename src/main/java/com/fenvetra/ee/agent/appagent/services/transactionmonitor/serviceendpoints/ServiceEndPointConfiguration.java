package com.fenvetra.ee.agent.appagent.services.transactionmonitor.serviceendpoints;

import com.fenvetra.ee.controller.api.dto.serviceendpoint.ServiceEndpointDefinition;
import com.fenvetra.ee.controller.api.dto.serviceendpoint.ServiceEndpointMatchConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.CustomMatchPointDefinition;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The service endpoint rules of one entry point type: the custom (include) and exclude match
 * point definitions, the auto-discovery match configs and whether service endpoints are enabled.
 */
public class ServiceEndPointConfiguration
{
    /**
     * Enabled by default. Every list starts empty and is never null.
     */
    private volatile boolean enabled = true;
    /**
     * Volatile fields mean readers see either the old list or the whole new one.
     */
    private volatile List<CustomMatchPointDefinition> customMatchPointDefinitions = Collections.emptyList();
    private volatile List<CustomMatchPointDefinition> serviceEndpointExcludedDefinitions = Collections.emptyList();
    private volatile List<ServiceEndpointMatchConfig> serviceEndpointMatchConfigs = Collections.emptyList();
    private volatile List<ServiceEndpointDefinition> serviceEndpointDefinitions = Collections.emptyList();

    public ServiceEndPointConfiguration()
    {
    }

    public ServiceEndPointConfiguration(boolean enabled, List<CustomMatchPointDefinition> customDefinitions,
                                        List<CustomMatchPointDefinition> excludedDefinitions)
    {
        this.enabled = enabled;
        // The setters are used so that the given lists are copied and null becomes empty, as later
        // updates do.
        setCustomMatchPointDefinitions(customDefinitions);
        setServiceEndpointExcludedDefinitions(excludedDefinitions);
    }

    public boolean isEnabled()
    {
        return enabled;
    }

    public void setEnabled(boolean enabled)
    {
        this.enabled = enabled;
    }

    public List<CustomMatchPointDefinition> getCustomMatchPointDefinitions()
    {
        return customMatchPointDefinitions;
    }

    public void setCustomMatchPointDefinitions(List<CustomMatchPointDefinition> definitions)
    {
        this.customMatchPointDefinitions = copy(definitions);
    }

    public List<CustomMatchPointDefinition> getServiceEndpointExcludedDefinitions()
    {
        return serviceEndpointExcludedDefinitions;
    }

    public void setServiceEndpointExcludedDefinitions(List<CustomMatchPointDefinition> definitions)
    {
        this.serviceEndpointExcludedDefinitions = copy(definitions);
    }

    public List<ServiceEndpointMatchConfig> getServiceEndpointMatchConfigs()
    {
        return serviceEndpointMatchConfigs;
    }

    public void setServiceEndpointMatchConfigs(List<ServiceEndpointMatchConfig> matchConfigs)
    {
        this.serviceEndpointMatchConfigs = copy(matchConfigs);
    }

    /**
     * The definitions as the controller sent them, kept for rule appliers that build their own
     * rules from them.
     */
    public List<ServiceEndpointDefinition> getServiceEndpointDefinitions()
    {
        return serviceEndpointDefinitions;
    }

    public void setServiceEndpointDefinitions(List<ServiceEndpointDefinition> definitions)
    {
        this.serviceEndpointDefinitions = copy(definitions);
    }

    private static <T> List<T> copy(List<T> list)
    {
        // A null list becomes an empty one. Otherwise a snapshot is taken, so later changes to the
        // caller's list do not show here, and the stored list cannot be modified.
        return list == null ? Collections.<T>emptyList() : Collections.unmodifiableList(new ArrayList<T>(list));
    }
}
