/*
 * Supplies VertxMessageAsyncReplyExitInterceptor instances, constructing each with a TxCorrelator
 * from its provider and then running members injection on it.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.vertx.message.v4;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.TxCorrelator;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class VertxMessageAsyncReplyExitInterceptor_Factory implements Factory<VertxMessageAsyncReplyExitInterceptor> {
  private final MembersInjector<VertxMessageAsyncReplyExitInterceptor> vertxMessageAsyncReplyExitInterceptorMembersInjector;

  private final Provider<TxCorrelator> txCorrelatorProvider;

  public VertxMessageAsyncReplyExitInterceptor_Factory(MembersInjector<VertxMessageAsyncReplyExitInterceptor> vertxMessageAsyncReplyExitInterceptorMembersInjector, Provider<TxCorrelator> txCorrelatorProvider) {  
    // Checked only when assertions are enabled.
    assert vertxMessageAsyncReplyExitInterceptorMembersInjector != null;
    this.vertxMessageAsyncReplyExitInterceptorMembersInjector = vertxMessageAsyncReplyExitInterceptorMembersInjector;
    assert txCorrelatorProvider != null;
    this.txCorrelatorProvider = txCorrelatorProvider;
  }

  @Override 
  public VertxMessageAsyncReplyExitInterceptor get() {  
    // Members injection runs after the constructor, so the constructor's delegate lookup and
    // correlator assignment are already done when injected members are set; a new instance is
    // created on every call.
    return MembersInjectors.injectMembers(vertxMessageAsyncReplyExitInterceptorMembersInjector, new VertxMessageAsyncReplyExitInterceptor(txCorrelatorProvider.get()));
  }

  /**
   * Static entry point that wraps the given injector and provider in a new factory.
   */
  public static Factory<VertxMessageAsyncReplyExitInterceptor> create(MembersInjector<VertxMessageAsyncReplyExitInterceptor> vertxMessageAsyncReplyExitInterceptorMembersInjector, Provider<TxCorrelator> txCorrelatorProvider) {
    return new VertxMessageAsyncReplyExitInterceptor_Factory(vertxMessageAsyncReplyExitInterceptorMembersInjector, txCorrelatorProvider);
  }
}
