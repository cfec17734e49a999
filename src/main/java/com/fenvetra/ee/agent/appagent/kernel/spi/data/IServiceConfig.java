package com.fenvetra.ee.agent.appagent.kernel.spi.data;

import java.util.Map;

/**
 * A service's section of the agent configuration: its properties by name.
 */
public interface IServiceConfig {
    /**
     * In ServiceConfig this map is a copy, so writing to it changes nothing.
     */
    Map<String, String> getConfigProperties();
}
