/*
 * Dagger factory that builds a new VertxMessageAsyncExitInterceptor on each get call, passing it a
 * TxCorrelator from the provider and then running the members injector on the new instance. Any
 * singleton scoping is applied by whatever wraps this factory.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.vertx.message;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.TxCorrelator;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class VertxMessageAsyncExitInterceptor_Factory implements Factory<VertxMessageAsyncExitInterceptor> {
  private final MembersInjector<VertxMessageAsyncExitInterceptor>
      vertxMessageAsyncExitInterceptorMembersInjector;

  private final Provider<TxCorrelator> txCorrelatorProvider;

  public VertxMessageAsyncExitInterceptor_Factory(
      MembersInjector<VertxMessageAsyncExitInterceptor>
          vertxMessageAsyncExitInterceptorMembersInjector,
      Provider<TxCorrelator> txCorrelatorProvider) {
    // These checks only run when assertions are enabled; otherwise null arguments are stored as
    // given.
    assert vertxMessageAsyncExitInterceptorMembersInjector != null;
    this.vertxMessageAsyncExitInterceptorMembersInjector =
        vertxMessageAsyncExitInterceptorMembersInjector;
    assert txCorrelatorProvider != null;
    this.txCorrelatorProvider = txCorrelatorProvider;
  }

  @Override
  public VertxMessageAsyncExitInterceptor get() {
    // The constructor runs first, so the generic delegate lookup in it happens before any member
    // injection.
    return MembersInjectors.injectMembers(
        vertxMessageAsyncExitInterceptorMembersInjector,
        new VertxMessageAsyncExitInterceptor(txCorrelatorProvider.get()));
  }

  /**
   * Static entry point that simply wraps both arguments in a new factory.
   */
  public static Factory<VertxMessageAsyncExitInterceptor> create(
      MembersInjector<VertxMessageAsyncExitInterceptor>
          vertxMessageAsyncExitInterceptorMembersInjector,
      Provider<TxCorrelator> txCorrelatorProvider) {
    return new VertxMessageAsyncExitInterceptor_Factory(
        vertxMessageAsyncExitInterceptorMembersInjector, txCorrelatorProvider);
  }
}
