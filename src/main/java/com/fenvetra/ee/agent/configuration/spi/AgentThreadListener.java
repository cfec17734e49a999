package com.fenvetra.ee.agent.configuration.spi;

/**
 * Told about each thread the agent's schedulers start, and when the schedulers shut down.
 */
public interface AgentThreadListener {

    /**
     * Receives each thread a scheduler starts, so a listener can track agent threads.
     */
    void registerThread(Thread thread);

    void onShutdown();
}
