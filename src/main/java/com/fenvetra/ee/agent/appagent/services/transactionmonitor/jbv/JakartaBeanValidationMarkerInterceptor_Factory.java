/*
 * Dagger Factory that, on each get, builds a JakartaBeanValidationMarkerInterceptor from the
 * ATEPConstructorArgs its provider supplies. It runs the members injector on the new instance
 * before returning it. create is a static shorthand for the constructor.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jbv;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATEPConstructorArgs;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class JakartaBeanValidationMarkerInterceptor_Factory
    implements Factory<JakartaBeanValidationMarkerInterceptor> {
  private final MembersInjector<JakartaBeanValidationMarkerInterceptor>
      jakartaBeanValidationMarkerInterceptorMembersInjector;

  private final Provider<ATEPConstructorArgs> argsProvider;

  public JakartaBeanValidationMarkerInterceptor_Factory(
      MembersInjector<JakartaBeanValidationMarkerInterceptor>
          jakartaBeanValidationMarkerInterceptorMembersInjector,
      Provider<ATEPConstructorArgs> argsProvider) {
    // The null checks run only with -ea; otherwise a null is stored and fails at get.
    assert jakartaBeanValidationMarkerInterceptorMembersInjector != null;
    this.jakartaBeanValidationMarkerInterceptorMembersInjector =
        jakartaBeanValidationMarkerInterceptorMembersInjector;
    assert argsProvider != null;
    this.argsProvider = argsProvider;
  }

  @Override
  public JakartaBeanValidationMarkerInterceptor get() {
    // The constructor runs first and member injection second, so the interceptor already holds its
    // TransactionMonitor before any injected fields are set.
    return MembersInjectors.injectMembers(
        jakartaBeanValidationMarkerInterceptorMembersInjector,
        new JakartaBeanValidationMarkerInterceptor(argsProvider.get()));
  }

  public static Factory<JakartaBeanValidationMarkerInterceptor> create(
      MembersInjector<JakartaBeanValidationMarkerInterceptor>
          jakartaBeanValidationMarkerInterceptorMembersInjector,
      Provider<ATEPConstructorArgs> argsProvider) {
    return new JakartaBeanValidationMarkerInterceptor_Factory(
        jakartaBeanValidationMarkerInterceptorMembersInjector, argsProvider);
  }
}
