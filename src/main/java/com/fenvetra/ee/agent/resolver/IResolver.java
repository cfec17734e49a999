package com.fenvetra.ee.agent.resolver;

/**
 * Finds one kind of fact about the agent's environment (controller, names, host...) when run.
 */
public interface IResolver extends Runnable {

    String getName();

    /**
     * Reports whether the last run found what it looks for.
     */
    boolean resolutionSucceeded();

    /**
     * @return true when the resolver is meant to run on its own thread
     */
    boolean resolveAsync();
}
