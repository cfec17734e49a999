/*
 * Builds Log4j2LogRecordInterceptor objects for Dagger from five stored providers. get() resolves
 * the OpenTelemetry module, the configuration and the reflector utilities at once, but wraps the
 * transaction monitoring service provider in DoubleCheck.lazy. That service is therefore fetched
 * only the first time the interceptor calls get() on it, and the same value is reused afterwards.
 * The new instance goes through the members injector before it is returned. Each call to get()
 * constructs a new interceptor, and create() is only a static route to the constructor.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.log;

import com.fenvetra.ee.agent.appagent.kernel.config.opentelemetry.AppdOpenTelemetryConfiguration;
import com.fenvetra.ee.agent.appagent.kernel.config.opentelemetry.OpenTelemetryModule;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;

import dagger.MembersInjector;
import dagger.internal.DoubleCheck;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class Log4j2LogRecordInterceptor_Factory implements Factory<Log4j2LogRecordInterceptor> {
  private final MembersInjector<Log4j2LogRecordInterceptor> log4j2LogRecordInterceptorMembersInjector;
  private final Provider<OpenTelemetryModule> openTelemetryModuleProvider;
  private final Provider<AppdOpenTelemetryConfiguration> openTelemetryConfigurationProvider;
  private final Provider<Log4jReflectorUtils> reflectorUtilsProvider;
  private final Provider<TransactionMonitoringService> transactionMonitoringServiceProvider;

  public Log4j2LogRecordInterceptor_Factory(
      MembersInjector<Log4j2LogRecordInterceptor> log4j2LogRecordInterceptorMembersInjector,
      Provider<OpenTelemetryModule> openTelemetryModuleProvider,
      Provider<AppdOpenTelemetryConfiguration> openTelemetryConfigurationProvider,
      Provider<Log4jReflectorUtils> reflectorUtilsProvider,
      Provider<TransactionMonitoringService> transactionMonitoringServiceProvider) {
    // These checks run only when JVM assertions are enabled; otherwise a null provider is stored
    // and fails later, inside get().
    assert log4j2LogRecordInterceptorMembersInjector != null;
    this.log4j2LogRecordInterceptorMembersInjector = log4j2LogRecordInterceptorMembersInjector;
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
  public Log4j2LogRecordInterceptor get() {
    // Construction comes first and member injection second, so the constructor body cannot rely on
    // anything the members injector sets.
    return MembersInjectors.injectMembers(
        log4j2LogRecordInterceptorMembersInjector,
        new Log4j2LogRecordInterceptor(
            openTelemetryModuleProvider.get(),
            openTelemetryConfigurationProvider.get(),
            reflectorUtilsProvider.get(),
            DoubleCheck.lazy(transactionMonitoringServiceProvider)));
  }

  /**
   * Takes the same five arguments in the same order as the constructor and only forwards them.
   */
  public static Factory<Log4j2LogRecordInterceptor> create(
      MembersInjector<Log4j2LogRecordInterceptor> log4j2LogRecordInterceptorMembersInjector,
      Provider<OpenTelemetryModule> openTelemetryModuleProvider,
      Provider<AppdOpenTelemetryConfiguration> openTelemetryConfigurationProvider,
      Provider<Log4jReflectorUtils> reflectorUtilsProvider,
      Provider<TransactionMonitoringService> transactionMonitoringServiceProvider) {
    return new Log4j2LogRecordInterceptor_Factory(
        log4j2LogRecordInterceptorMembersInjector,
        openTelemetryModuleProvider,
        openTelemetryConfigurationProvider,
        reflectorUtilsProvider,
        transactionMonitoringServiceProvider);
  }
}
