package com.fenvetra.ee.agent.appagent.services.transactionmonitor.backendconfig;

import java.util.ArrayList;
import java.util.List;

/**
 * Identity options of backend discovery: each names one identifying property (HOST, PORT, URL...)
 * and says whether it takes part in the backend's identity.
 */
public final class BackendIdentityHelper
{
    /**
     * Not instantiable, since the class offers only static members.
     */
    private BackendIdentityHelper()
    {
    }

    /**
     * One identifying property of a backend discovery rule.
     */
    public static final class AgentBackendIdentityOption
    {
        private final String name;
        private final boolean enabled;

        public AgentBackendIdentityOption(String name, boolean enabled)
        {
            this.name = name;
            this.enabled = enabled;
        }

        public String getName()
        {
            return name;
        }

        public boolean isEnabled()
        {
            return enabled;
        }

        @Override
        public String toString()
        {
            // A disabled option prints with a suffix. For example, a disabled PORT prints as
            // "PORT(off)".
            return name + (enabled ? "" : "(off)");
        }
    }

    /**
     * Options for the given property names, all enabled.
     */
    public static AgentBackendIdentityOption[] options(String... names)
    {
        // The result keeps the order of the names, and every option is enabled. No names give an
        // empty array.
        List<AgentBackendIdentityOption> list = new ArrayList<AgentBackendIdentityOption>();
        for (String n : names)
        {
            list.add(new AgentBackendIdentityOption(n, true));
        }
        return list.toArray(new AgentBackendIdentityOption[0]);
    }
}
