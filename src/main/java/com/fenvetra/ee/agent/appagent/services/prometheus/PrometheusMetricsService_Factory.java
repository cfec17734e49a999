/*
 * Builds PrometheusMetricsService instances for Dagger dependency injection. Each get() call reads
 * one value from each of three providers and passes them to the service constructor in a fixed
 * order: scheduler manager, request task, then configuration. The static create method is a
 * shortcut to the constructor.
 */
package com.fenvetra.ee.agent.appagent.services.prometheus;

import com.fenvetra.ee.agent.configuration.spi.IAgentSchedulerManager;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class PrometheusMetricsService_Factory implements Factory<PrometheusMetricsService> {
  private final Provider<IAgentSchedulerManager> schedulerManagerProvider;

  private final Provider<PrometheusMetricsRequestTask> prometheusMetricsRequestTaskProvider;

  private final Provider<PrometheusMetricsConfiguration> prometheusMetricConfigurationProvider;

  public PrometheusMetricsService_Factory(
      Provider<IAgentSchedulerManager> schedulerManagerProvider,
      Provider<PrometheusMetricsRequestTask> prometheusMetricsRequestTaskProvider,
      Provider<PrometheusMetricsConfiguration> prometheusMetricConfigurationProvider) {
    // These asserts check only when the JVM runs with assertions enabled. Otherwise a null
    // provider is stored and fails with a NullPointerException on the first get().
    assert schedulerManagerProvider != null;
    this.schedulerManagerProvider = schedulerManagerProvider;
    assert prometheusMetricsRequestTaskProvider != null;
    this.prometheusMetricsRequestTaskProvider = prometheusMetricsRequestTaskProvider;
    assert prometheusMetricConfigurationProvider != null;
    this.prometheusMetricConfigurationProvider = prometheusMetricConfigurationProvider;
  }

  @Override
  public PrometheusMetricsService get() {
    // Each call builds a new service. Whether its dependencies are shared between services depends
    // on how each provider is scoped.
    return new PrometheusMetricsService(
        schedulerManagerProvider.get(),
        prometheusMetricsRequestTaskProvider.get(),
        prometheusMetricConfigurationProvider.get());
  }

  public static Factory<PrometheusMetricsService> create(
      Provider<IAgentSchedulerManager> schedulerManagerProvider,
      Provider<PrometheusMetricsRequestTask> prometheusMetricsRequestTaskProvider,
      Provider<PrometheusMetricsConfiguration> prometheusMetricConfigurationProvider) {
    return new PrometheusMetricsService_Factory(
        schedulerManagerProvider,
        prometheusMetricsRequestTaskProvider,
        prometheusMetricConfigurationProvider);
  }
}
