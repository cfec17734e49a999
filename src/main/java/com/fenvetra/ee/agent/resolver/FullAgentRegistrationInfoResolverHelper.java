package com.fenvetra.ee.agent.resolver;

/**
 * Lets a name in a configuration file point at a system property: a value written as
 * <code>${name}</code> is replaced by that property's value (kept as written when the property is
 * not set).
 */
public final class FullAgentRegistrationInfoResolverHelper {

    private FullAgentRegistrationInfoResolverHelper() {
    }

    public static String getResolvedNameIfSystemProperty(String name) {
        if (name == null) {
            return null;
        }
        String trimmed = name.trim();
        // The length check needs at least one character between "${" and "}", so "${}" stays as
        // written.
        if (trimmed.startsWith("${") && trimmed.endsWith("}") && trimmed.length() > 3) {
            String value = System.getProperty(trimmed.substring(2, trimmed.length() - 1));
            // A property that is set but blank counts as unset.
            if (value != null && value.trim().length() > 0) {
                return value.trim();
            }
        }
        // The name is returned untrimmed, exactly as passed in.
        return name;
    }

    /**
     * @return true when the node name is to be reused (system property
     * appdynamics.agent.reuse.nodeName or the environment)
     */
    public static boolean isNodeNameReuseEnabled(com.fenvetra.ee.util.logging.ILogger logger) {
        // A new reader is built on every call.
        return new AgentSystemProperties(logger).isNodeReuseEnabled();
    }
}
