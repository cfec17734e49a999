/*
 * Builds PrometheusMetricsConfiguration instances for dependency injection from a config manager
 * provider.
 */
package com.fenvetra.ee.agent.appagent.services.prometheus;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class PrometheusMetricsConfiguration_Factory implements Factory<PrometheusMetricsConfiguration> {
    private final Provider<IConfigManager> configManagerProvider;

    public PrometheusMetricsConfiguration_Factory(
            Provider<IConfigManager> configManagerProvider) {
        // Checked only when JVM assertions are on; a null provider otherwise fails in get.
        assert configManagerProvider != null;
        this.configManagerProvider = configManagerProvider;
    }

    @Override
    public PrometheusMetricsConfiguration get() {
        // Each call builds a new configuration, and its constructor registers that object as a
        // property listener with the manager, so each call registers one more listener object.
        return new PrometheusMetricsConfiguration(
                configManagerProvider.get());
    }

    public static Factory<PrometheusMetricsConfiguration> create(
            Provider<IConfigManager> configManagerProvider) {
        return new PrometheusMetricsConfiguration_Factory(configManagerProvider);
    }
}
