package com.fenvetra.ee.agent.appagent.kernel.spi;

/**
 * Told when the agent's data reporting is switched off and on again.
 */
public interface IDataLifecycleListener {
    /**
     * Called when reporting is switched off; hotEnable follows when reporting resumes.
     */
    void hotDisable();

    void hotEnable();
}
