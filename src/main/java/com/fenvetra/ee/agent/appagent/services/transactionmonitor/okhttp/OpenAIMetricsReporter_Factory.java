/*
 * Supplies OpenAIMetricsReporter instances through Dagger. The factory keeps one provider for each
 * constructor argument, and each get call asks both providers for a value.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.okhttp;

import com.fenvetra.ee.agent.appagent.kernel.HotEnableDisableNotifier;
import com.fenvetra.ee.agent.appagent.kernel.controller.metrics.MetricHandler;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class OpenAIMetricsReporter_Factory implements Factory<OpenAIMetricsReporter> {
  private final Provider<MetricHandler> metricHandlerProvider;

  private final Provider<HotEnableDisableNotifier> hotEnableDisableNotifierProvider;

  public OpenAIMetricsReporter_Factory(
      Provider<MetricHandler> metricHandlerProvider,
      Provider<HotEnableDisableNotifier> hotEnableDisableNotifierProvider) {
    // These asserts only run when assertions are enabled. Without them, a null provider is
    // accepted here and fails later with a NullPointerException inside get.
    assert metricHandlerProvider != null;
    this.metricHandlerProvider = metricHandlerProvider;
    assert hotEnableDisableNotifierProvider != null;
    this.hotEnableDisableNotifierProvider = hotEnableDisableNotifierProvider;
  }

  @Override
  public OpenAIMetricsReporter get() {
    // Each call builds a new reporter. Whether the handler and notifier are shared depends only on
    // the two providers.
    return new OpenAIMetricsReporter(
        metricHandlerProvider.get(), hotEnableDisableNotifierProvider.get());
  }

  /**
   * Static entry point for wiring code; it does the same as calling the constructor.
   */
  public static Factory<OpenAIMetricsReporter> create(
      Provider<MetricHandler> metricHandlerProvider,
      Provider<HotEnableDisableNotifier> hotEnableDisableNotifierProvider) {
    return new OpenAIMetricsReporter_Factory(
        metricHandlerProvider, hotEnableDisableNotifierProvider);
  }
}
