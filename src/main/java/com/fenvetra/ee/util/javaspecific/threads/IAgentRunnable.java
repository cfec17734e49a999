package com.fenvetra.ee.util.javaspecific.threads;

/**
 * A task the agent runs on its own schedulers and threads.
 */
public interface IAgentRunnable extends Runnable {
}
