package com.fenvetra.ee.agent.configuration.impl;

import com.fenvetra.ee.util.javaspecific.scheduler.IAgentSchedulerMeasurerProvider;

/**
 * Base of the scheduler manager: the agent's thread pools ask it for the measurer that is told how
 * long each of their tasks ran.
 */
public abstract class ThreadPoolIdentifier implements IAgentSchedulerMeasurerProvider {
}
