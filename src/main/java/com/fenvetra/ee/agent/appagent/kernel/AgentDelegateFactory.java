package com.fenvetra.ee.agent.appagent.kernel;

import com.appdynamics.ee.agent.proxy.python.PythonAgentDelegate;
import com.fenvetra.ee.agent.appagent.kernel.nonboot.spi.IAgentDelegate;
import com.fenvetra.ee.controller.api.constants.AgentType;

/**
 * Hands out the one delegate of this process, chosen by the agent type the install manager was
 * built with: the Python proxy's delegate for Python nodes, the Java agent's for everything else.
 */
public final class AgentDelegateFactory {

    /**
     * Volatile so the double-checked read below sees a delegate that is fully built.
     */
    private static volatile IAgentDelegate agentDelegate;

    private AgentDelegateFactory() {
    }

    public static IAgentDelegate getAgentDelegate() {
        // Reads the field once, so the fast path costs a single volatile read.
        IAgentDelegate delegate = agentDelegate;
        if (delegate == null) {
            synchronized (AgentDelegateFactory.class) {
                // Read again under the lock, so racing threads create only one delegate.
                delegate = agentDelegate;
                if (delegate == null) {
                    delegate = createDelegate();
                    agentDelegate = delegate;
                }
            }
        }
        return delegate;
    }

    private static IAgentDelegate createDelegate() {
        IAgentInstallManager installManager = AgentProperties.getInstance().getInstallManager();
        // With no install manager yet, the Java agent's delegate is used.
        AgentType type = installManager == null ? AgentType.APP_AGENT : installManager.getAgentType();
        if (type == AgentType.PYTHON_APP_AGENT) {
            PythonAgentDelegate delegate = new PythonAgentDelegate();
            // init runs before the delegate is published, so other threads never see an
            // uninitialised one.
            delegate.init();
            return delegate;
        }
        return new JavaAgentDelegate();
    }

    /**
     * The Java agent's delegate: the defaults of {@link AAgentDelegate}.
     */
    static final class JavaAgentDelegate extends AAgentDelegate {
    }
}
