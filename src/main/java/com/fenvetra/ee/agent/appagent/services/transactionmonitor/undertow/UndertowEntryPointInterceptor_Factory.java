/*
 * Dagger factory for UndertowEntryPointInterceptor that keeps one provider for each constructor
 * argument, plus a members injector. Each get call asks every provider for its value, constructs a
 * new interceptor with those values in constructor order, and runs member injection on it before
 * returning it.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.undertow;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.tracing.TraceContextConfiguration;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class UndertowEntryPointInterceptor_Factory implements Factory<UndertowEntryPointInterceptor> {
  /**
   * Applies field and method injection to the interceptor after the constructor has run.
   */
  private final MembersInjector<UndertowEntryPointInterceptor>
      undertowEntryPointInterceptorMembersInjector;

  /**
   * Supplies the shared constructor arguments, from which the interceptor takes the transaction
   * monitor.
   */
  private final Provider<ATEPConstructorArgs> argsProvider;

  private final Provider<IConfigManager> configManagerProvider;

  private final Provider<UndertowHttpRequestReflector> undertowHttpRequestReflectorProvider;

  private final Provider<UndertowHttpResponseReflector> undertowHttpResponseReflectorProvider;

  private final Provider<UndertowReflectorUtils> undertowReflectorUtilsProvider;

  /**
   * Supplies the setting that decides whether incoming traceparent and tracestate headers are
   * applied.
   */
  private final Provider<TraceContextConfiguration> traceContextConfigurationProvider;

  public UndertowEntryPointInterceptor_Factory(
      MembersInjector<UndertowEntryPointInterceptor> undertowEntryPointInterceptorMembersInjector,
      Provider<ATEPConstructorArgs> argsProvider,
      Provider<IConfigManager> configManagerProvider,
      Provider<UndertowHttpRequestReflector> undertowHttpRequestReflectorProvider,
      Provider<UndertowHttpResponseReflector> undertowHttpResponseReflectorProvider,
      Provider<UndertowReflectorUtils> undertowReflectorUtilsProvider,
      Provider<TraceContextConfiguration> traceContextConfigurationProvider) {
    // These null checks are active only when JVM assertions are enabled. Otherwise a null provider
    // is stored and fails with a NullPointerException only when get calls it.
    assert undertowEntryPointInterceptorMembersInjector != null;
    this.undertowEntryPointInterceptorMembersInjector =
        undertowEntryPointInterceptorMembersInjector;
    assert argsProvider != null;
    this.argsProvider = argsProvider;
    assert configManagerProvider != null;
    this.configManagerProvider = configManagerProvider;
    assert undertowHttpRequestReflectorProvider != null;
    this.undertowHttpRequestReflectorProvider = undertowHttpRequestReflectorProvider;
    assert undertowHttpResponseReflectorProvider != null;
    this.undertowHttpResponseReflectorProvider = undertowHttpResponseReflectorProvider;
    assert undertowReflectorUtilsProvider != null;
    this.undertowReflectorUtilsProvider = undertowReflectorUtilsProvider;
    assert traceContextConfigurationProvider != null;
    this.traceContextConfigurationProvider = traceContextConfigurationProvider;
  }

  /**
   * Constructs a new interceptor on every call. The provider order must match the constructor's
   * parameter order: args, config manager, request reflector, response reflector, reflector utils
   * and trace-context configuration.
   */
  @Override
  public UndertowEntryPointInterceptor get() {
    return MembersInjectors.injectMembers(
        undertowEntryPointInterceptorMembersInjector,
        new UndertowEntryPointInterceptor(
            argsProvider.get(),
            configManagerProvider.get(),
            undertowHttpRequestReflectorProvider.get(),
            undertowHttpResponseReflectorProvider.get(),
            undertowReflectorUtilsProvider.get(),
            traceContextConfigurationProvider.get()));
  }

  /**
   * Static entry point that forwards its arguments unchanged to the constructor, so it performs
   * the same assertion checks.
   */
  public static Factory<UndertowEntryPointInterceptor> create(
      MembersInjector<UndertowEntryPointInterceptor> undertowEntryPointInterceptorMembersInjector,
      Provider<ATEPConstructorArgs> argsProvider,
      Provider<IConfigManager> configManagerProvider,
      Provider<UndertowHttpRequestReflector> undertowHttpRequestReflectorProvider,
      Provider<UndertowHttpResponseReflector> undertowHttpResponseReflectorProvider,
      Provider<UndertowReflectorUtils> undertowReflectorUtilsProvider,
      Provider<TraceContextConfiguration> traceContextConfigurationProvider) {
    return new UndertowEntryPointInterceptor_Factory(
        undertowEntryPointInterceptorMembersInjector,
        argsProvider,
        configManagerProvider,
        undertowHttpRequestReflectorProvider,
        undertowHttpResponseReflectorProvider,
        undertowReflectorUtilsProvider,
        traceContextConfigurationProvider);
  }
}
