/*
 * Supplies VertxV4MessageEntryInterceptor instances, building each from three providers (the
 * shared constructor arguments, the entry configuration and the V4 transaction acceptor) and then
 * running members injection on it.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.vertx.message.v4;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.vertx.message.VertxMessageEntryConfiguration;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class VertxV4MessageEntryInterceptor_Factory implements Factory<VertxV4MessageEntryInterceptor> {
  /**
   * Applied to every new instance after construction.
   */
  private final MembersInjector<VertxV4MessageEntryInterceptor> vertxV4MessageEntryInterceptorMembersInjector;

  private final Provider<ATEPConstructorArgs> argsProvider;

  private final Provider<VertxMessageEntryConfiguration> configurationProvider;

  private final Provider<VertxV4MessageTransactionAcceptor> txAcceptorProvider;

  public VertxV4MessageEntryInterceptor_Factory(MembersInjector<VertxV4MessageEntryInterceptor> vertxV4MessageEntryInterceptorMembersInjector, Provider<ATEPConstructorArgs> argsProvider, Provider<VertxMessageEntryConfiguration> configurationProvider, Provider<VertxV4MessageTransactionAcceptor> txAcceptorProvider) {  
    // Each null check runs only when assertions are enabled; otherwise a null provider is kept and
    // fails on the first get.
    assert vertxV4MessageEntryInterceptorMembersInjector != null;
    this.vertxV4MessageEntryInterceptorMembersInjector = vertxV4MessageEntryInterceptorMembersInjector;
    assert argsProvider != null;
    this.argsProvider = argsProvider;
    assert configurationProvider != null;
    this.configurationProvider = configurationProvider;
    assert txAcceptorProvider != null;
    this.txAcceptorProvider = txAcceptorProvider;
  }

  @Override 
  public VertxV4MessageEntryInterceptor get() {  
    // Every call creates a new interceptor from one get on each of the three providers, then
    // applies members injection, which returns that same instance.
    return MembersInjectors.injectMembers(vertxV4MessageEntryInterceptorMembersInjector, new VertxV4MessageEntryInterceptor(argsProvider.get(), configurationProvider.get(), txAcceptorProvider.get()));
  }

  /**
   * Static entry point that wraps the injector and the three providers in a new factory.
   */
  public static Factory<VertxV4MessageEntryInterceptor> create(MembersInjector<VertxV4MessageEntryInterceptor> vertxV4MessageEntryInterceptorMembersInjector, Provider<ATEPConstructorArgs> argsProvider, Provider<VertxMessageEntryConfiguration> configurationProvider, Provider<VertxV4MessageTransactionAcceptor> txAcceptorProvider) {
    return new VertxV4MessageEntryInterceptor_Factory(vertxV4MessageEntryInterceptorMembersInjector, argsProvider, configurationProvider, txAcceptorProvider);
  }
}
