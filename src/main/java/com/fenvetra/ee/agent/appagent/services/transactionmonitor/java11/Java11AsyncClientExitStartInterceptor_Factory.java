/*
 * Dagger factory for Java11AsyncClientExitStartInterceptor. Each get() takes one
 * ATEPConstructorArgs and one reflector utilities instance from their providers, constructs a new
 * interceptor, then applies the members injector and returns the same object. No instance is kept
 * between calls, and create simply forwards its arguments to the constructor.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.java11;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATEPConstructorArgs;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class Java11AsyncClientExitStartInterceptor_Factory implements Factory<Java11AsyncClientExitStartInterceptor> {
  /**
   * Fills injected members of the interceptor and its superclasses once the constructor has run.
   */
  private final MembersInjector<Java11AsyncClientExitStartInterceptor> java11AsyncClientExitStartInterceptorMembersInjector;

  private final Provider<ATEPConstructorArgs> argsProvider;

  private final Provider<Java11ClientReflectorUtils> java11ClientReflectorUtilsProvider;

  public Java11AsyncClientExitStartInterceptor_Factory(
      MembersInjector<Java11AsyncClientExitStartInterceptor> java11AsyncClientExitStartInterceptorMembersInjector,
      Provider<ATEPConstructorArgs> argsProvider,
      Provider<Java11ClientReflectorUtils> java11ClientReflectorUtilsProvider) {
    // These checks run only with assertions enabled; otherwise a null provider fails only later,
    // when get() is called.
    assert java11AsyncClientExitStartInterceptorMembersInjector != null;
    this.java11AsyncClientExitStartInterceptorMembersInjector = java11AsyncClientExitStartInterceptorMembersInjector;
    assert argsProvider != null;
    this.argsProvider = argsProvider;
    assert java11ClientReflectorUtilsProvider != null;
    this.java11ClientReflectorUtilsProvider = java11ClientReflectorUtilsProvider;
  }

  @Override
  public Java11AsyncClientExitStartInterceptor get() {
    // The constructor argument order must stay args first, then reflector utilities.
    return MembersInjectors.injectMembers(
        java11AsyncClientExitStartInterceptorMembersInjector,
        new Java11AsyncClientExitStartInterceptor(argsProvider.get(), java11ClientReflectorUtilsProvider.get()));
  }

  public static Factory<Java11AsyncClientExitStartInterceptor> create(
      MembersInjector<Java11AsyncClientExitStartInterceptor> java11AsyncClientExitStartInterceptorMembersInjector,
      Provider<ATEPConstructorArgs> argsProvider,
      Provider<Java11ClientReflectorUtils> java11ClientReflectorUtilsProvider) {
    return new Java11AsyncClientExitStartInterceptor_Factory(java11AsyncClientExitStartInterceptorMembersInjector, argsProvider, java11ClientReflectorUtilsProvider);
  }
}
