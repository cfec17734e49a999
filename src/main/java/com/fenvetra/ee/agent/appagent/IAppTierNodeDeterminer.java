package com.fenvetra.ee.agent.appagent;

import java.util.Collection;

/**
 * Tells the application, tier and node names of this JVM from the controller configuration files,
 * before the agent proper is loaded.
 */
public interface IAppTierNodeDeterminer {

    void setControllerConfigFile(String controllerConfigFile);

    /**
     * @return application, tier and node name, or null when they could not be resolved
     */
    String[] getAppTierNode();

    boolean isCompatibleWithJavaAgent(String javaAgentVersion);

    /**
     * Runs a function chosen by name with loosely typed arguments. A function the implementation
     * does not offer may end in UnsupportedOperationException.
     */
    Object executeGenericFunction(String functionName, Object... args) throws UnsupportedOperationException;

    boolean supportsBootstrapClassPath();

    Collection<ModifiedClassDefinition> getModifiedClassDefinitions();

    boolean supportsDottedJavaAgentVersion();
}
