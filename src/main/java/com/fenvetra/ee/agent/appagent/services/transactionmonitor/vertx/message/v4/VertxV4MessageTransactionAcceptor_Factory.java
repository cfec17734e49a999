/*
 * Dagger factory for the Vert.x message acceptor: each get() pulls a monitoring service and an
 * entry configuration from their providers, constructs a new acceptor, then hands it to the
 * members injector so any field or method injection runs after the constructor. The static create
 * method simply wraps the constructor with the same three dependencies.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.vertx.message.v4;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.vertx.message.VertxMessageEntryConfiguration;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class VertxV4MessageTransactionAcceptor_Factory
    implements Factory<VertxV4MessageTransactionAcceptor> {
  private final MembersInjector<VertxV4MessageTransactionAcceptor>
      vertxV4MessageTransactionAcceptorMembersInjector;

  private final Provider<TransactionMonitoringService> tmsProvider;

  private final Provider<VertxMessageEntryConfiguration> vertxMessageEntryConfigurationProvider;

  public VertxV4MessageTransactionAcceptor_Factory(
      MembersInjector<VertxV4MessageTransactionAcceptor>
          vertxV4MessageTransactionAcceptorMembersInjector,
      Provider<TransactionMonitoringService> tmsProvider,
      Provider<VertxMessageEntryConfiguration> vertxMessageEntryConfigurationProvider) {
    // These asserts check only when assertions are enabled; with them off, null dependencies are
    // kept and only surface later in get().
    assert vertxV4MessageTransactionAcceptorMembersInjector != null;
    this.vertxV4MessageTransactionAcceptorMembersInjector =
        vertxV4MessageTransactionAcceptorMembersInjector;
    assert tmsProvider != null;
    this.tmsProvider = tmsProvider;
    assert vertxMessageEntryConfigurationProvider != null;
    this.vertxMessageEntryConfigurationProvider = vertxMessageEntryConfigurationProvider;
  }

  @Override
  public VertxV4MessageTransactionAcceptor get() {
    // Construction comes first and member injection second, and the result of injectMembers is
    // what the caller receives.
    return MembersInjectors.injectMembers(
        vertxV4MessageTransactionAcceptorMembersInjector,
        new VertxV4MessageTransactionAcceptor(
            tmsProvider.get(), vertxMessageEntryConfigurationProvider.get()));
  }

  public static Factory<VertxV4MessageTransactionAcceptor> create(
      MembersInjector<VertxV4MessageTransactionAcceptor>
          vertxV4MessageTransactionAcceptorMembersInjector,
      Provider<TransactionMonitoringService> tmsProvider,
      Provider<VertxMessageEntryConfiguration> vertxMessageEntryConfigurationProvider) {
    return new VertxV4MessageTransactionAcceptor_Factory(
        vertxV4MessageTransactionAcceptorMembersInjector,
        tmsProvider,
        vertxMessageEntryConfigurationProvider);
  }
}
