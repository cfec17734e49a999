package com.fenvetra.ee.agent.appagent.services.transactionmonitor.log;

import com.fenvetra.ee.agent.appagent.kernel.config.opentelemetry.AppdOpenTelemetryConfiguration;
import com.fenvetra.ee.agent.appagent.kernel.config.opentelemetry.OpenTelemetryModule;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;

import dagger.MembersInjector;
import dagger.internal.DoubleCheck;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

/**
 * Dagger factory. Each get() builds a new interceptor; the singleton scope comes from the
 * component.
 */
public final class Log4jLogRecordInterceptor_Factory implements Factory<Log4jLogRecordInterceptor> {
  private final MembersInjector<Log4jLogRecordInterceptor> log4jLogRecordInterceptorMembersInjector;
  private final Provider<OpenTelemetryModule> openTelemetryModuleProvider;
  private final Provider<AppdOpenTelemetryConfiguration> openTelemetryConfigurationProvider;
  private final Provider<Log4jReflectorUtils> reflectorUtilsProvider;
  private final Provider<TransactionMonitoringService> transactionMonitoringServiceProvider;

  public Log4jLogRecordInterceptor_Factory(
      MembersInjector<Log4jLogRecordInterceptor> log4jLogRecordInterceptorMembersInjector,
      Provider<OpenTelemetryModule> openTelemetryModuleProvider,
      Provider<AppdOpenTelemetryConfiguration> openTelemetryConfigurationProvider,
      Provider<Log4jReflectorUtils> reflectorUtilsProvider,
      Provider<TransactionMonitoringService> transactionMonitoringServiceProvider) {
    // Asserts only run with -ea; otherwise null providers are accepted.
    assert log4jLogRecordInterceptorMembersInjector != null;
    this.log4jLogRecordInterceptorMembersInjector = log4jLogRecordInterceptorMembersInjector;
    assert openTelemetryModuleProvider != null;
    this.openTelemetryModuleProvider = openTelemetryModuleProvider;
    assert openTelemetryConfigurationProvider != null;
    this.openTelemetryConfigurationProvider = openTelemetryConfigurationProvider;
    assert reflectorUtilsProvider != null;
    this.reflectorUtilsProvider = reflectorUtilsProvider;
    assert transactionMonitoringServiceProvider != null;
    this.transactionMonitoringServiceProvider = transactionMonitoringServiceProvider;
  }

  @Override
  public Log4jLogRecordInterceptor get() {
    // The transaction monitoring service is wrapped in DoubleCheck.lazy, so it is resolved at most
    // once, on first use.
    return MembersInjectors.injectMembers(
        log4jLogRecordInterceptorMembersInjector,
        new Log4jLogRecordInterceptor(
            openTelemetryModuleProvider.get(),
            openTelemetryConfigurationProvider.get(),
            reflectorUtilsProvider.get(),
            DoubleCheck.lazy(transactionMonitoringServiceProvider)));
  }

  public static Factory<Log4jLogRecordInterceptor> create(
      MembersInjector<Log4jLogRecordInterceptor> log4jLogRecordInterceptorMembersInjector,
      Provider<OpenTelemetryModule> openTelemetryModuleProvider,
      Provider<AppdOpenTelemetryConfiguration> openTelemetryConfigurationProvider,
      Provider<Log4jReflectorUtils> reflectorUtilsProvider,
      Provider<TransactionMonitoringService> transactionMonitoringServiceProvider) {
    return new Log4jLogRecordInterceptor_Factory(
        log4jLogRecordInterceptorMembersInjector,
        openTelemetryModuleProvider,
        openTelemetryConfigurationProvider,
        reflectorUtilsProvider,
        transactionMonitoringServiceProvider);
  }
}
