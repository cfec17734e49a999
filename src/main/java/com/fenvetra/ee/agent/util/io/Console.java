package com.fenvetra.ee.agent.util.io;

import java.io.PrintStream;

/**
 * The agent's console. The standard out stream is taken once, when the agent first touches this
 * class, so that an application replacing System.out later does not swallow the agent's console
 * messages.
 */
public final class Console {

    /**
     * Read during class initialization; a later System.setOut does not change it.
     */
    private static final PrintStream OUT = System.out;

    private Console() {
    }

    public static PrintStream out() {
        return OUT;
    }
}
