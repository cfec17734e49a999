/*
 * Builds LoggerRuleApplier objects for Dagger injection from four providers. Each get() asks every
 * provider for its current value and constructs a new LoggerRuleApplier, passing the values in the
 * constructor's parameter order. create() is a static shortcut to the constructor. Null providers
 * are rejected only when Java assertions are enabled, because the checks are assert statements.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.logger;

import com.fenvetra.ee.agent.appagent.kernel.config.opentelemetry.AppdOpenTelemetryConfiguration;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.log.LogRecordRuleApplier;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class LoggerRuleApplier_Factory implements Factory<LoggerRuleApplier> {
  private final Provider<IBCIEngineService> bciEngineProvider;

  private final Provider<IConfigManager> configManagerProvider;

  private final Provider<LogRecordRuleApplier> logRecordRuleApplierProvider;

  private final Provider<AppdOpenTelemetryConfiguration> otelConfigurationProvider;

  public LoggerRuleApplier_Factory(
      Provider<IBCIEngineService> bciEngineProvider,
      Provider<IConfigManager> configManagerProvider,
      Provider<LogRecordRuleApplier> logRecordRuleApplierProvider,
      Provider<AppdOpenTelemetryConfiguration> otelConfigurationProvider) {
    // Checked only when the JVM runs with assertions enabled; otherwise a null provider is stored
    // and fails later inside get().
    assert bciEngineProvider != null;
    this.bciEngineProvider = bciEngineProvider;
    assert configManagerProvider != null;
    this.configManagerProvider = configManagerProvider;
    assert logRecordRuleApplierProvider != null;
    this.logRecordRuleApplierProvider = logRecordRuleApplierProvider;
    assert otelConfigurationProvider != null;
    this.otelConfigurationProvider = otelConfigurationProvider;
  }

  @Override
  public LoggerRuleApplier get() {
    // Each call returns a new instance and asks each provider again, and the argument order must
    // match LoggerRuleApplier's constructor parameters.
    return new LoggerRuleApplier(
        bciEngineProvider.get(),
        configManagerProvider.get(),
        logRecordRuleApplierProvider.get(),
        otelConfigurationProvider.get());
  }

  public static Factory<LoggerRuleApplier> create(
      Provider<IBCIEngineService> bciEngineProvider,
      Provider<IConfigManager> configManagerProvider,
      Provider<LogRecordRuleApplier> logRecordRuleApplierProvider,
      Provider<AppdOpenTelemetryConfiguration> otelConfigurationProvider) {
    return new LoggerRuleApplier_Factory(
        bciEngineProvider, configManagerProvider, logRecordRuleApplierProvider, otelConfigurationProvider);
  }
}
