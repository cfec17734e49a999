/*
 * Dagger factory for JettyV12AsyncHttpExitEndInterceptor. Each get() takes one value from each of
 * its five providers and passes them to the constructor in that constructor's parameter order. It
 * then runs the members injector on the new object before returning it. The factory caches nothing
 * itself, so every get() call constructs a fresh interceptor. create is a static equivalent of the
 * constructor.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.jetty;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFTEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AsyncExitADDRegInfoRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AsyncExitADDRegistrar;
import com.fenvetra.ee.agent.util.scrub.SensitiveDataScrubber;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class JettyV12AsyncHttpExitEndInterceptor_Factory implements Factory<JettyV12AsyncHttpExitEndInterceptor> {
  /**
   * Runs after construction to fill any injected fields or methods, since the constructor receives
   * only the provider values.
   */
  private final MembersInjector<JettyV12AsyncHttpExitEndInterceptor>
      jettyV12AsyncHttpExitEndInterceptorMembersInjector;

  private final Provider<AFTEPConstructorArgs> argsProvider;

  private final Provider<AsyncExitADDRegInfoRegistry> asyncExitADDRegInfoRegistryProvider;

  private final Provider<AsyncExitADDRegistrar> exitADDRegistrarProvider;

  private final Provider<JettyReflector> jettyReflectorProvider;

  private final Provider<SensitiveDataScrubber> sensitiveDataScrubberProvider;

  public JettyV12AsyncHttpExitEndInterceptor_Factory(
      MembersInjector<JettyV12AsyncHttpExitEndInterceptor>
          jettyV12AsyncHttpExitEndInterceptorMembersInjector,
      Provider<AFTEPConstructorArgs> argsProvider,
      Provider<AsyncExitADDRegInfoRegistry> asyncExitADDRegInfoRegistryProvider,
      Provider<AsyncExitADDRegistrar> exitADDRegistrarProvider,
      Provider<JettyReflector> jettyReflectorProvider,
      Provider<SensitiveDataScrubber> sensitiveDataScrubberProvider) {
    // These asserts take effect only when the JVM runs with assertions enabled; otherwise the
    // references are stored as given.
    assert jettyV12AsyncHttpExitEndInterceptorMembersInjector != null;
    this.jettyV12AsyncHttpExitEndInterceptorMembersInjector =
        jettyV12AsyncHttpExitEndInterceptorMembersInjector;
    assert argsProvider != null;
    this.argsProvider = argsProvider;
    assert asyncExitADDRegInfoRegistryProvider != null;
    this.asyncExitADDRegInfoRegistryProvider = asyncExitADDRegInfoRegistryProvider;
    assert exitADDRegistrarProvider != null;
    this.exitADDRegistrarProvider = exitADDRegistrarProvider;
    assert jettyReflectorProvider != null;
    this.jettyReflectorProvider = jettyReflectorProvider;
    assert sensitiveDataScrubberProvider != null;
    this.sensitiveDataScrubberProvider = sensitiveDataScrubberProvider;
  }

  @Override
  public JettyV12AsyncHttpExitEndInterceptor get() {
    // JettyReflector is fetched once per call, and the constructor hands that same reflector both
    // to the superclass and to its own field. The providers are read in argument order, so a
    // provider with side effects sees that order.
    return MembersInjectors.injectMembers(jettyV12AsyncHttpExitEndInterceptorMembersInjector,
        new JettyV12AsyncHttpExitEndInterceptor(
            argsProvider.get(),
            asyncExitADDRegInfoRegistryProvider.get(),
            exitADDRegistrarProvider.get(),
            jettyReflectorProvider.get(),
            sensitiveDataScrubberProvider.get()));
  }

  /**
   * Same result as calling the constructor, returned typed as the Factory interface.
   */
  public static Factory<JettyV12AsyncHttpExitEndInterceptor> create(
      MembersInjector<JettyV12AsyncHttpExitEndInterceptor>
          jettyV12AsyncHttpExitEndInterceptorMembersInjector,
      Provider<AFTEPConstructorArgs> argsProvider,
      Provider<AsyncExitADDRegInfoRegistry> asyncExitADDRegInfoRegistryProvider,
      Provider<AsyncExitADDRegistrar> exitADDRegistrarProvider,
      Provider<JettyReflector> jettyReflectorProvider,
      Provider<SensitiveDataScrubber> sensitiveDataScrubberProvider) {
    return new JettyV12AsyncHttpExitEndInterceptor_Factory(
        jettyV12AsyncHttpExitEndInterceptorMembersInjector,
        argsProvider,
        asyncExitADDRegInfoRegistryProvider,
        exitADDRegistrarProvider,
        jettyReflectorProvider,
        sensitiveDataScrubberProvider);
  }
}
