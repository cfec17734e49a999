package com.fenvetra.ee.agent.appagent.services.bciengine;

import com.fenvetra.ee.agent.appagent.kernel.nonboot.spi.IMetricHandler;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineMetricHolder;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;
import com.fenvetra.ee.agent.appagent.services.bcimetrics.BCIEngineMetricHolder;

import dagger.Module;
import dagger.Provides;

import javax.inject.Singleton;

/**
 * Binds the engine's interfaces to the one engine of the agent.
 */
@Module
public class ClassTransformationModule {

    /**
     * Dagger supplies the engine here, so the interface and the concrete class resolve to one
     * instance.
     */
    @Provides
    @Singleton
    public IBCIEngineService provideBCIEngineService(BCIEngineService bciEngineService) {
        return bciEngineService;
    }

    /**
     * One metric holder for the agent, built on the agent's metric handler.
     */
    @Provides
    @Singleton
    public IBCIEngineMetricHolder provideBCIEngineMetricHolder(IMetricHandler metricHandler) {
        return new BCIEngineMetricHolder(metricHandler);
    }
}
