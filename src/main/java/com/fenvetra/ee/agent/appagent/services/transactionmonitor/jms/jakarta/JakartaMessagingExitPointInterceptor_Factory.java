/*
 * Dagger factory for JakartaMessagingExitPointInterceptor. It keeps a members injector and
 * providers for both constructor arguments. Each get() first builds a new interceptor from freshly
 * provided AFTEPConstructorArgs and TxCorrelator, then runs the members injector on it before
 * returning it.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.jakarta;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFTEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.TxCorrelator;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class JakartaMessagingExitPointInterceptor_Factory implements Factory<JakartaMessagingExitPointInterceptor> {
  private final MembersInjector<JakartaMessagingExitPointInterceptor>
      jakartaMessagingExitPointInterceptorMembersInjector;

  private final Provider<AFTEPConstructorArgs> argsProvider;

  private final Provider<TxCorrelator> txCorrelatorProvider;

  public JakartaMessagingExitPointInterceptor_Factory(
      MembersInjector<JakartaMessagingExitPointInterceptor>
          jakartaMessagingExitPointInterceptorMembersInjector,
      Provider<AFTEPConstructorArgs> argsProvider,
      Provider<TxCorrelator> txCorrelatorProvider) {
    // These null checks run only with assertions enabled; without them a null provider is stored,
    // and the first get() then throws NullPointerException.
    assert jakartaMessagingExitPointInterceptorMembersInjector != null;
    this.jakartaMessagingExitPointInterceptorMembersInjector =
        jakartaMessagingExitPointInterceptorMembersInjector;
    assert argsProvider != null;
    this.argsProvider = argsProvider;
    assert txCorrelatorProvider != null;
    this.txCorrelatorProvider = txCorrelatorProvider;
  }

  @Override
  public JakartaMessagingExitPointInterceptor get() {
    // Constructor injection happens before member injection, so any fields the injector sets are
    // still unset while the constructor and super constructor run.
    return MembersInjectors.injectMembers(
        jakartaMessagingExitPointInterceptorMembersInjector,
        new JakartaMessagingExitPointInterceptor(
            argsProvider.get(), txCorrelatorProvider.get()));
  }

  /**
   * create only forwards to the constructor, so its arguments get the same checks.
   */
  public static Factory<JakartaMessagingExitPointInterceptor> create(
      MembersInjector<JakartaMessagingExitPointInterceptor>
          jakartaMessagingExitPointInterceptorMembersInjector,
      Provider<AFTEPConstructorArgs> argsProvider,
      Provider<TxCorrelator> txCorrelatorProvider) {
    return new JakartaMessagingExitPointInterceptor_Factory(
        jakartaMessagingExitPointInterceptorMembersInjector, argsProvider, txCorrelatorProvider);
  }
}
