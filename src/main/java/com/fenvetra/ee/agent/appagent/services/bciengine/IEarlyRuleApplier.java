package com.fenvetra.ee.agent.appagent.services.bciengine;

import com.fenvetra.ee.agent.appagent.kernel.spi.data.IServiceConfig;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;

/**
 * Rules that must be in place before the application's classes load: the engine initialises these
 * appliers with its own configuration and starts them as soon as its transformer is registered.
 */
public interface IEarlyRuleApplier {

    /**
     * Called before start, with the engine's own configuration.
     */
    void init(IServiceConfig serviceConfig);

    /**
     * Called once the engine's transformer is registered, so rules added here reach classes loaded
     * afterwards.
     */
    void start(IBCIEngineService bciEngine);
}
