package com.fenvetra.ee.util.javaspecific.threads;

import java.util.concurrent.Callable;

/**
 * A task with a result that the agent runs on its own schedulers.
 */
public interface IAgentCallable<V> extends Callable<V> {
}
