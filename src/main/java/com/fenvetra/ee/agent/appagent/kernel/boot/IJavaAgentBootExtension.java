package com.fenvetra.ee.agent.appagent.kernel.boot;

/**
 * What the agent's boot knows about its own start.
 */
public interface IJavaAgentBootExtension {

    /**
     * Whether the agent is still starting inside the JVM's premain, before the application runs.
     */
    boolean isInPreMain();

    /**
     * JavaAgentBootExtension starts at true until this sets it to false.
     */
    void setInPreMain(boolean inPreMain);
}
