package com.fenvetra.ee.agent.appagent.kernel.spi;

/**
 * A service the life cycle manager runs under a name.
 */
public interface Service {
    /**
     * The name under which getRunningServices lists this service.
     */
    String getName();
}
