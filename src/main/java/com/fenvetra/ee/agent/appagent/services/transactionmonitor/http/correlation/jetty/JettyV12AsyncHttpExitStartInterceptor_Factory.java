/*
 * Dagger factory for JettyV12AsyncHttpExitStartInterceptor. Each get() constructs the interceptor
 * from the current args and reflector provider values. It then applies the members injector before
 * returning the object. No instance is kept here, so singleton behaviour comes from whatever holds
 * this factory, not from the factory.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.jetty;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATEPConstructorArgs;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class JettyV12AsyncHttpExitStartInterceptor_Factory implements Factory<JettyV12AsyncHttpExitStartInterceptor> {
  private final MembersInjector<JettyV12AsyncHttpExitStartInterceptor>
      jettyV12AsyncHttpExitStartInterceptorMembersInjector;

  private final Provider<ATEPConstructorArgs> argsProvider;

  private final Provider<JettyReflector> jettyReflectorProvider;

  public JettyV12AsyncHttpExitStartInterceptor_Factory(
      MembersInjector<JettyV12AsyncHttpExitStartInterceptor>
          jettyV12AsyncHttpExitStartInterceptorMembersInjector,
      Provider<ATEPConstructorArgs> argsProvider,
      Provider<JettyReflector> jettyReflectorProvider) {
    // Enforced only when assertions are enabled in the JVM.
    assert jettyV12AsyncHttpExitStartInterceptorMembersInjector != null;
    this.jettyV12AsyncHttpExitStartInterceptorMembersInjector =
        jettyV12AsyncHttpExitStartInterceptorMembersInjector;
    assert argsProvider != null;
    this.argsProvider = argsProvider;
    assert jettyReflectorProvider != null;
    this.jettyReflectorProvider = jettyReflectorProvider;
  }

  @Override
  public JettyV12AsyncHttpExitStartInterceptor get() {
    // The argument order matches the constructor: the args bundle first, then the reflector.
    return MembersInjectors.injectMembers(jettyV12AsyncHttpExitStartInterceptorMembersInjector,
        new JettyV12AsyncHttpExitStartInterceptor(argsProvider.get(), jettyReflectorProvider.get()));
  }

  /**
   * Same result as calling the constructor, returned typed as the Factory interface.
   */
  public static Factory<JettyV12AsyncHttpExitStartInterceptor> create(
      MembersInjector<JettyV12AsyncHttpExitStartInterceptor>
          jettyV12AsyncHttpExitStartInterceptorMembersInjector,
      Provider<ATEPConstructorArgs> argsProvider,
      Provider<JettyReflector> jettyReflectorProvider) {
    return new JettyV12AsyncHttpExitStartInterceptor_Factory(
        jettyV12AsyncHttpExitStartInterceptorMembersInjector,
        argsProvider, jettyReflectorProvider);
  }
}
