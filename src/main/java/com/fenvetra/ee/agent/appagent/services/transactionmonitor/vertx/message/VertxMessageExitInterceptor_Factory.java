/*
 * Dagger factory that builds a VertxMessageExitInterceptor. It takes a TxCorrelator from its
 * provider, calls the constructor, and then runs the members injector on the new instance. Each
 * get call builds a fresh instance.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.vertx.message;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.TxCorrelator;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class VertxMessageExitInterceptor_Factory implements Factory<VertxMessageExitInterceptor> {
  private final MembersInjector<VertxMessageExitInterceptor> vertxMessageExitInterceptorMembersInjector;
  private final Provider<TxCorrelator> txCorrelatorProvider;

  public VertxMessageExitInterceptor_Factory(
      MembersInjector<VertxMessageExitInterceptor> vertxMessageExitInterceptorMembersInjector,
      Provider<TxCorrelator> txCorrelatorProvider) {
    // Java assertions run only when they are enabled, for example with -ea; otherwise a null
    // passes through unchecked.
    assert vertxMessageExitInterceptorMembersInjector != null;
    this.vertxMessageExitInterceptorMembersInjector = vertxMessageExitInterceptorMembersInjector;
    assert txCorrelatorProvider != null;
    this.txCorrelatorProvider = txCorrelatorProvider;
  }

  @Override
  public VertxMessageExitInterceptor get() {
    // The constructor runs before member injection, so fields injected by the members injector are
    // not yet set inside the constructor.
    return MembersInjectors.injectMembers(
        vertxMessageExitInterceptorMembersInjector,
        new VertxMessageExitInterceptor(txCorrelatorProvider.get()));
  }

  public static Factory<VertxMessageExitInterceptor> create(
      MembersInjector<VertxMessageExitInterceptor> vertxMessageExitInterceptorMembersInjector,
      Provider<TxCorrelator> txCorrelatorProvider) {
    return new VertxMessageExitInterceptor_Factory(
        vertxMessageExitInterceptorMembersInjector, txCorrelatorProvider);
  }
}
