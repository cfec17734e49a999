/*
 * Builds PrometheusMetricsClientProvider instances for dependency injection, taking the
 * configuration from the given provider.
 */
package com.fenvetra.ee.agent.appagent.services.prometheus;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class PrometheusMetricsClientProvider_Factory implements Factory<PrometheusMetricsClientProvider> {
    private final Provider<PrometheusMetricsConfiguration> prometheusMetricsConfigurationProvider;

    public PrometheusMetricsClientProvider_Factory(
            Provider<PrometheusMetricsConfiguration> prometheusMetricsConfigurationProvider) {
        // Checked only when JVM assertions are on; otherwise a null provider fails later, in get.
        assert prometheusMetricsConfigurationProvider != null;
        this.prometheusMetricsConfigurationProvider = prometheusMetricsConfigurationProvider;
    }

    @Override
    public PrometheusMetricsClientProvider get() {
        // Each call fetches the configuration at that moment and constructs a new provider, which
        // builds its own HTTP client.
        return new PrometheusMetricsClientProvider(
                prometheusMetricsConfigurationProvider.get());
    }

    public static Factory<PrometheusMetricsClientProvider> create(
            Provider<PrometheusMetricsConfiguration> prometheusMetricsConfigurationProvider) {
        return new PrometheusMetricsClientProvider_Factory(prometheusMetricsConfigurationProvider);
    }
}
