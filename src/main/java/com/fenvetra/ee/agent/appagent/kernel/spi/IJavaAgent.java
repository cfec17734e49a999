package com.fenvetra.ee.agent.appagent.kernel.spi;

import java.lang.instrument.Instrumentation;

/**
 * The agent as the kernel sees it.
 */
public interface IJavaAgent {

    IAgentKernel getKernel();

    /**
     * The JVM's Instrumentation instance given to the agent.
     */
    Instrumentation getInstrumentation();
}
