package com.fenvetra.ee.util.javaspecific.scheduler;

/**
 * Gives the agent's thread pools the measurer to tell how long each of their tasks ran.
 */
public interface IAgentSchedulerMeasurerProvider {

    /** The current measurer; null when none is set. */
    IAgentRunnableMeasurer getAgentRunnableMeasurer();
}
