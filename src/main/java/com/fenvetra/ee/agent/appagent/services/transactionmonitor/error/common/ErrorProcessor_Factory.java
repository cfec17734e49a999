/*
 * Builds ErrorProcessor instances from eleven injected providers. The constructor only stores the
 * providers, asserting that each is non-null. get() resolves them when it is called and passes the
 * results to the ErrorProcessor constructor in a fixed order. TransactionMonitoringService is the
 * one dependency handed over as a lazy value instead of being resolved up front, so it is looked
 * up only when the processor first uses it. create() is a static shortcut that returns a new
 * factory around the same providers.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common;

import com.fenvetra.ee.agent.appagent.kernel.controller.events.EventGenerationServiceFactory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.add.ADDRegistrationChannel;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.HTTPErrorCodeReporter;
import com.fenvetra.ee.agent.configuration.spi.IAgentSchedulerManager;

import dagger.internal.DoubleCheck;
import dagger.internal.Factory;

import javax.inject.Provider;

public final class ErrorProcessor_Factory implements Factory<ErrorProcessor> {
  /**
   * Each field holds a source for one ErrorProcessor dependency, not the dependency itself, so
   * nothing is resolved until get() runs.
   */
  private final Provider<ADDRegistrationChannel> addRegistrationChannelProvider;
  private final Provider<EventGenerationServiceFactory> eventServiceProvider;
  /**
   * Kept as a provider so get() can wrap it in DoubleCheck.lazy; the service is fetched on the
   * first get() of that lazy value and the same instance is reused afterwards, so building an
   * ErrorProcessor does not itself resolve the service.
   */
  private final Provider<TransactionMonitoringService> tmsProvider;
  private final Provider<IAgentSchedulerManager> schedulerManagerProvider;
  private final Provider<HTTPErrorCodeReporter> errorCodeInterceptorHelperProvider;
  private final Provider<StackTraceErrorObjectFactory> stackTraceErrorObjectFactoryProvider;
  private final Provider<InternalErrorMetricHolder> internalErrorMetricHolderProvider;
  private final Provider<ErrorProcessor.EventCounter> eventCounterProvider;
  private final Provider<ErrorProcessor.UnregisteredErrorRegistry> unregisteredErrorRegistryProvider;
  private final Provider<ErrorProcessor.RegisteredErrorRegistry> registeredErrorRegistryProvider;
  private final Provider<ErrorProcessor.PurgedApplicationDiagnosticData> purgedApplicationDiagnosticDataProvider;

  public ErrorProcessor_Factory(
      Provider<ADDRegistrationChannel> addRegistrationChannelProvider,
      Provider<EventGenerationServiceFactory> eventServiceProvider,
      Provider<TransactionMonitoringService> tmsProvider,
      Provider<IAgentSchedulerManager> schedulerManagerProvider,
      Provider<HTTPErrorCodeReporter> errorCodeInterceptorHelperProvider,
      Provider<StackTraceErrorObjectFactory> stackTraceErrorObjectFactoryProvider,
      Provider<InternalErrorMetricHolder> internalErrorMetricHolderProvider,
      Provider<ErrorProcessor.EventCounter> eventCounterProvider,
      Provider<ErrorProcessor.UnregisteredErrorRegistry> unregisteredErrorRegistryProvider,
      Provider<ErrorProcessor.RegisteredErrorRegistry> registeredErrorRegistryProvider,
      Provider<ErrorProcessor.PurgedApplicationDiagnosticData> purgedApplicationDiagnosticDataProvider) { 
    // These checks run only when the JVM has assertions enabled; without them a null provider is
    // stored and only fails later, with a NullPointerException inside get().
    assert addRegistrationChannelProvider != null;
    this.addRegistrationChannelProvider = addRegistrationChannelProvider;
    assert eventServiceProvider != null;
    this.eventServiceProvider = eventServiceProvider;
    assert tmsProvider != null;
    this.tmsProvider = tmsProvider;
    assert schedulerManagerProvider != null;
    this.schedulerManagerProvider = schedulerManagerProvider;
    assert errorCodeInterceptorHelperProvider != null;
    this.errorCodeInterceptorHelperProvider = errorCodeInterceptorHelperProvider;
    assert stackTraceErrorObjectFactoryProvider != null;
    this.stackTraceErrorObjectFactoryProvider = stackTraceErrorObjectFactoryProvider;
    assert internalErrorMetricHolderProvider != null;
    this.internalErrorMetricHolderProvider = internalErrorMetricHolderProvider;
    assert eventCounterProvider != null;
    this.eventCounterProvider = eventCounterProvider;
    assert unregisteredErrorRegistryProvider != null;
    this.unregisteredErrorRegistryProvider = unregisteredErrorRegistryProvider;
    assert registeredErrorRegistryProvider != null;
    this.registeredErrorRegistryProvider = registeredErrorRegistryProvider;
    assert purgedApplicationDiagnosticDataProvider != null;
    this.purgedApplicationDiagnosticDataProvider = purgedApplicationDiagnosticDataProvider;
  }

  /**
   * Each call resolves every provider again and builds a new ErrorProcessor with a new lazy
   * wrapper, so whether dependencies are shared across processors depends on each provider's own
   * scope.
   */
  @Override
  public ErrorProcessor get() {
    // Arguments must stay in the ErrorProcessor constructor's parameter order; adding a dependency
    // means changing the field list, this call, the factory constructor and create together.
    return new ErrorProcessor(
        addRegistrationChannelProvider.get(),
        eventServiceProvider.get(),
        DoubleCheck.lazy(tmsProvider),
        schedulerManagerProvider.get(),
        errorCodeInterceptorHelperProvider.get(),
        stackTraceErrorObjectFactoryProvider.get(),
        internalErrorMetricHolderProvider.get(),
        eventCounterProvider.get(),
        unregisteredErrorRegistryProvider.get(),
        registeredErrorRegistryProvider.get(),
        purgedApplicationDiagnosticDataProvider.get());
  }

  /**
   * Static entry point equivalent to calling the constructor; it performs the same assertions and
   * returns the factory typed as Factory<ErrorProcessor>.
   */
  public static Factory<ErrorProcessor> create(
      Provider<ADDRegistrationChannel> addRegistrationChannelProvider,
      Provider<EventGenerationServiceFactory> eventServiceProvider,
      Provider<TransactionMonitoringService> tmsProvider,
      Provider<IAgentSchedulerManager> schedulerManagerProvider,
      Provider<HTTPErrorCodeReporter> errorCodeInterceptorHelperProvider,
      Provider<StackTraceErrorObjectFactory> stackTraceErrorObjectFactoryProvider,
      Provider<InternalErrorMetricHolder> internalErrorMetricHolderProvider,
      Provider<ErrorProcessor.EventCounter> eventCounterProvider,
      Provider<ErrorProcessor.UnregisteredErrorRegistry> unregisteredErrorRegistryProvider,
      Provider<ErrorProcessor.RegisteredErrorRegistry> registeredErrorRegistryProvider,
      Provider<ErrorProcessor.PurgedApplicationDiagnosticData> purgedApplicationDiagnosticDataProvider) {
    return new ErrorProcessor_Factory(addRegistrationChannelProvider, eventServiceProvider, tmsProvider, schedulerManagerProvider, errorCodeInterceptorHelperProvider, stackTraceErrorObjectFactoryProvider, internalErrorMetricHolderProvider, eventCounterProvider, unregisteredErrorRegistryProvider, registeredErrorRegistryProvider, purgedApplicationDiagnosticDataProvider);
  }
}
