package com.fenvetra.ee.agent.util.thread;

/**
 * A thread created by the agent for its own work, told apart from application threads by its
 * class.
 */
public class AgentThread extends Thread {

    public AgentThread(Runnable target, String name) {
        super(target, name);
    }

    /**
     * Goes by class, not name: only AgentThread and its subclasses count.
     */
    public static boolean isAgentThread(Thread t) {
        return t instanceof AgentThread;
    }
}
