package com.fenvetra.ee.agent.debug.api;

import com.fenvetra.ee.agent.appagent.kernel.AgentKernel;

/**
 * A debugger the kernel loads at start when the system property agent.debugger.impl.class names
 * its class; it usually registers listeners with the debug event sender.
 */
public interface AgentDebugger {
    /**
     * The kernel calls this at start and passes itself; listeners are usually registered here.
     */
    void init(AgentKernel kernel);
}
