package com.fenvetra.ee.agent.appagent.kernel.config.xml;

import com.fenvetra.ee.agent.resolver.AgentSystemProperties;
import com.fenvetra.ee.util.string.StringOperations;

/**
 * Small decisions of the configuration channel.
 */
public final class ConfigurationChannelHelper {

    private ConfigurationChannelHelper() {
    }

    /**
     * @return the configured prefix of reused node names, or null when none is set
     */
    public static String getNodeReusePrefix(AgentSystemProperties agentSystemProperties) {
        String prefix = agentSystemProperties.getNodeReusePrefix();
        return StringOperations.isEmptyAfterTrim(prefix) ? null : prefix.trim();
    }
}
