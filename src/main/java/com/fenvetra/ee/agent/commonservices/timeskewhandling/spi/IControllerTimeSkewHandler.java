package com.fenvetra.ee.agent.commonservices.timeskewhandling.spi;

/**
 * Keeps the current skew between the agent's clock and the controller's.
 */
public interface IControllerTimeSkewHandler {

    /**
     * @return the agent time, in controller time
     */
    long adjustWithSkew(long agentTimeMillis);

    /**
     * The snapshot is immutable; read it once when both the skew and its direction are needed.
     */
    ControllerTimeSkewSnapshot getTimeSkewSnapshot();
}
