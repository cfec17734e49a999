package com.fenvetra.ee.agent.appagent.services.transactionmonitor.backendconfig;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.backendconfig.BackendIdentityHelper.AgentBackendIdentityOption;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * One backend discovery rule of an exit point type: which identifying properties name the
 * backend (naming options), whether calls to it are correlated and whether it is discovered at all.
 * init fills in the type's default options for a rule that names none.
 */
public class AgentBackendDiscoveryConfig
{
    private final String name;
    /**
     * This is never null, since a null argument becomes an empty array. It is volatile because
     * init may replace it after construction.
     */
    private volatile AgentBackendIdentityOption[] namingOptions;
    private volatile boolean correlationEnabled = true;
    private volatile boolean discoveryEnabled = true;
    private volatile Map<String, String> identificationPropertiesMap = Collections.emptyMap();

    public AgentBackendDiscoveryConfig(String name, AgentBackendIdentityOption[] namingOptions)
    {
        this.name = name;
        this.namingOptions = namingOptions == null ? new AgentBackendIdentityOption[0] : namingOptions;
    }

    /**
     * Completes the rule: default identity options when it has none, and the map from the options'
     * display names to identifying property names.
     */
    public void init(Object defaultIdentityOptions, Map<String, String> identificationPropertiesMap)
    {
        // Defaults are applied only to a rule that names no options of its own. A null default
        // leaves the array empty.
        if (namingOptions.length == 0 && defaultIdentityOptions != null)
        {
            List<AgentBackendIdentityOption> defaults = new ArrayList<AgentBackendIdentityOption>();
            // The defaults may be an options array or an Iterable. Any other type leaves the
            // options empty.
            if (defaultIdentityOptions instanceof AgentBackendIdentityOption[])
            {
                Collections.addAll(defaults, (AgentBackendIdentityOption[]) defaultIdentityOptions);
            }
            else if (defaultIdentityOptions instanceof Iterable)
            {
                for (Object o : (Iterable<?>) defaultIdentityOptions)
                {
                    // An element that is not an option becomes an enabled option named by
                    // String.valueOf. For example, "HOST" becomes HOST enabled, and a null element
                    // becomes an option named "null".
                    defaults.add(o instanceof AgentBackendIdentityOption ? (AgentBackendIdentityOption) o
                            : new AgentBackendIdentityOption(String.valueOf(o), true));
                }
            }
            namingOptions = defaults.toArray(new AgentBackendIdentityOption[0]);
        }
        // A null map keeps the current map, which starts out as the empty map.
        if (identificationPropertiesMap != null)
        {
            this.identificationPropertiesMap = identificationPropertiesMap;
        }
    }

    public String getName()
    {
        return name;
    }

    public AgentBackendIdentityOption[] getNamingOptions()
    {
        // This returns the stored array itself, not a copy.
        return namingOptions;
    }

    /**
     * The identifying property name an option stands for; the option name itself when unmapped.
     */
    public String getPropertyName(AgentBackendIdentityOption option)
    {
        // Example: with the map {"Host name" -> "HOST"}, option "Host name" gives "HOST", while an
        // unmapped option "PORT" gives "PORT".
        String mapped = identificationPropertiesMap.get(option.getName());
        return mapped != null ? mapped : option.getName();
    }

    public boolean isCorrelationEnabled()
    {
        return correlationEnabled;
    }

    public void setCorrelationEnabled(boolean correlationEnabled)
    {
        this.correlationEnabled = correlationEnabled;
    }

    public boolean isDiscoveryEnabled()
    {
        return discoveryEnabled;
    }

    public void setDiscoveryEnabled(boolean discoveryEnabled)
    {
        this.discoveryEnabled = discoveryEnabled;
    }

    @Override
    public String toString()
    {
        return "AgentBackendDiscoveryConfig{" + name + ", options=" + java.util.Arrays.toString(namingOptions) + "}";
    }
}
