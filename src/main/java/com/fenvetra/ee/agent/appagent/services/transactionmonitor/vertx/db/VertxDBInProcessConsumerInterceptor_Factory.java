/*
 * Dagger factory for VertxDBInProcessConsumerInterceptor. Each get() builds a new interceptor,
 * handing it the monitoring service behind a lazy handle and a correlation repository fetched at
 * once from its provider. It then runs members injection on the result. create is a static
 * shortcut to the constructor.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.vertx.db;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async.correlation.AsyncCorrelationADDRepository;

import dagger.MembersInjector;
import dagger.internal.DoubleCheck;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class VertxDBInProcessConsumerInterceptor_Factory implements Factory<VertxDBInProcessConsumerInterceptor> {
  private final MembersInjector<VertxDBInProcessConsumerInterceptor> vertxDBInProcessConsumerInterceptorMembersInjector;
  private final Provider<TransactionMonitoringService> transactionMonitoringServiceProvider;
  private final Provider<AsyncCorrelationADDRepository> asyncCorrelationADDRepositoryProvider;

  public VertxDBInProcessConsumerInterceptor_Factory(MembersInjector<VertxDBInProcessConsumerInterceptor> vertxDBInProcessConsumerInterceptorMembersInjector, Provider<TransactionMonitoringService> transactionMonitoringServiceProvider, Provider<AsyncCorrelationADDRepository> asyncCorrelationADDRepositoryProvider) {  
    // Assertions only run when the JVM has them enabled; without that, null providers are stored
    // unchecked.
    assert vertxDBInProcessConsumerInterceptorMembersInjector != null;
    this.vertxDBInProcessConsumerInterceptorMembersInjector = vertxDBInProcessConsumerInterceptorMembersInjector;
    assert transactionMonitoringServiceProvider != null;
    this.transactionMonitoringServiceProvider = transactionMonitoringServiceProvider;
    assert asyncCorrelationADDRepositoryProvider != null;
    this.asyncCorrelationADDRepositoryProvider = asyncCorrelationADDRepositoryProvider;
  }

  @Override
  public VertxDBInProcessConsumerInterceptor get() {  
    // DoubleCheck.lazy defers resolving TransactionMonitoringService until the interceptor first
    // calls get() on it and returns the same instance afterwards. The repository, by contrast, is
    // resolved now, while the interceptor is built.
    return MembersInjectors.injectMembers(vertxDBInProcessConsumerInterceptorMembersInjector, new VertxDBInProcessConsumerInterceptor(DoubleCheck.lazy(transactionMonitoringServiceProvider), asyncCorrelationADDRepositoryProvider.get()));
  }

  public static Factory<VertxDBInProcessConsumerInterceptor> create(MembersInjector<VertxDBInProcessConsumerInterceptor> vertxDBInProcessConsumerInterceptorMembersInjector, Provider<TransactionMonitoringService> transactionMonitoringServiceProvider, Provider<AsyncCorrelationADDRepository> asyncCorrelationADDRepositoryProvider) {   
    return new VertxDBInProcessConsumerInterceptor_Factory(vertxDBInProcessConsumerInterceptorMembersInjector, transactionMonitoringServiceProvider, asyncCorrelationADDRepositoryProvider);
  }
}
