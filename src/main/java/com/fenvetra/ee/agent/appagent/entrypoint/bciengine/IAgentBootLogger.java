package com.fenvetra.ee.agent.appagent.entrypoint.bciengine;

/**
 * The logger that the boot-level classes (the interceptor delegators, the agent class loader) write
 * to. It is handed in once the agent's logging is set up; before that the boot classes stay silent.
 */
public interface IAgentBootLogger {

    /**
     * Lets callers skip building debug messages while debug output is off.
     */
    boolean isDebugEnabled();

    void debug(String msg);

    void info(String msg);

    void warn(String msg);

    void warn(String msg, Throwable t);

    void error(String msg, Throwable t);
}
