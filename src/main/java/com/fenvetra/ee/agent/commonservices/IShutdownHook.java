package com.fenvetra.ee.agent.commonservices;

/**
 * A service that sends what it still holds when the JVM shuts down.
 */
public interface IShutdownHook {
    /**
     * This is called at JVM shutdown to send whatever data is still held.
     */
    void flush();
}
