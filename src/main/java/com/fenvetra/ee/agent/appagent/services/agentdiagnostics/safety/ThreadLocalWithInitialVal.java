package com.fenvetra.ee.agent.appagent.services.agentdiagnostics.safety;

/**
 * A thread local that starts with the given value on every thread.
 */
public class ThreadLocalWithInitialVal<T> extends ThreadLocal<T> {

    /**
     * Every thread starts with this same object. A mutable value is shared across threads, not
     * copied per thread.
     */
    private final T initialValue;

    public ThreadLocalWithInitialVal(T initialValue) {
        this.initialValue = initialValue;
    }

    @Override
    protected T initialValue() {
        return initialValue;
    }
}
