package com.fenvetra.ee.agent.resolver;

import java.util.Collections;
import java.util.Set;

/**
 * The names the agent registers under and how they were found.
 */
public class AgentRegistrationInfo {

    /**
     * Never null; the constructor turns null into an empty set.
     */
    private final Set<String> applicationNames;
    private final String applicationComponentName;
    private final String applicationComponentNodeName;
    private final String agentRuntimeDir;
    private final boolean forceAgentRegistrationConfig;
    private final boolean autoResolution;
    private final boolean selfService;
    private final boolean deferredRegistration;
    private final boolean componentNameWasGenerated;
    /**
     * Boxed so that unset can be told apart from false; isEphemeralNode reads null as false.
     */
    private final Boolean ephemeralNode;
    private final ISelfServiceNameProvider selfServiceNameProvider;

    public AgentRegistrationInfo(Set<String> applicationNames, String applicationComponentName, String applicationComponentNodeName,
                                 String agentRuntimeDir, boolean forceAgentRegistrationConfig, boolean autoResolution,
                                 boolean selfService, boolean deferredRegistration, boolean componentNameWasGenerated,
                                 Boolean ephemeralNode, ISelfServiceNameProvider selfServiceNameProvider) {
        // A passed set is kept as it is, so later changes to it show here.
        this.applicationNames = applicationNames == null ? Collections.<String>emptySet() : applicationNames;
        this.applicationComponentName = applicationComponentName;
        this.applicationComponentNodeName = applicationComponentNodeName;
        this.agentRuntimeDir = agentRuntimeDir;
        this.forceAgentRegistrationConfig = forceAgentRegistrationConfig;
        this.autoResolution = autoResolution;
        this.selfService = selfService;
        this.deferredRegistration = deferredRegistration;
        this.componentNameWasGenerated = componentNameWasGenerated;
        this.ephemeralNode = ephemeralNode;
        this.selfServiceNameProvider = selfServiceNameProvider;
    }

    /**
     * @return the one application name, or null
     */
    public String getApplicationName() {
        // With several names, which one is returned depends on the set's iteration order.
        return applicationNames.isEmpty() ? null : applicationNames.iterator().next();
    }

    public Set<String> getApplicationNames() {
        return applicationNames;
    }

    public String getApplicationComponentName() {
        return applicationComponentName;
    }

    public String getApplicationComponentNodeName() {
        return applicationComponentNodeName;
    }

    public String getAgentRuntimeDir() {
        return agentRuntimeDir;
    }

    public boolean isForceAgentRegistrationConfig() {
        return forceAgentRegistrationConfig;
    }

    public boolean isAutoResolution() {
        return autoResolution;
    }

    public boolean isSelfService() {
        return selfService;
    }

    public boolean isDeferredRegistration() {
        return deferredRegistration;
    }

    public boolean isComponentNameWasGenerated() {
        return componentNameWasGenerated;
    }

    public boolean isEphemeralNode() {
        return ephemeralNode != null && ephemeralNode;
    }

    public ISelfServiceNameProvider getSelfServiceNameProvider() {
        return selfServiceNameProvider;
    }

    @Override
    public String toString() {
        // Only the first application name is listed, even when there are several.
        return "AgentRegistrationInfo[app=" + getApplicationName() + ", tier=" + applicationComponentName
                + ", node=" + applicationComponentNodeName + "]";
    }
}
