/*
 * Supplies AppdOpenTelemetryConfiguration instances for dependency injection, building a new one
 * on each get() with the config manager the provider returns at that moment. create() wraps a
 * provider in this factory, and the constructor's null check on that provider runs only when
 * assertions are enabled.
 */
package com.fenvetra.ee.agent.appagent.kernel.config.opentelemetry;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class AppdOpenTelemetryConfiguration_Factory
implements Factory<AppdOpenTelemetryConfiguration> {
    private final Provider<IConfigManager> configManagerProvider;

    public AppdOpenTelemetryConfiguration_Factory(Provider<IConfigManager> _configManagerProvider) {
        assert (_configManagerProvider != null);
        this.configManagerProvider = _configManagerProvider;
    }

    @Override
    public AppdOpenTelemetryConfiguration get() {
        return new AppdOpenTelemetryConfiguration(this.configManagerProvider.get());
    }

    public static Factory<AppdOpenTelemetryConfiguration> create(Provider<IConfigManager> _configManagerProvider) {
        return new AppdOpenTelemetryConfiguration_Factory(_configManagerProvider);
    }
}
