/*
 * A Dagger Factory that builds GenericConsumerInterceptor instances from providers. Each get()
 * constructs a new interceptor and then runs the members injector on it. The
 * TransactionMonitoringService provider is wrapped in DoubleCheck.lazy so the service is fetched
 * only on first use, while the AsyncCorrelationADDRepository is fetched at construction. create is
 * a static alternative to the constructor.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async.correlation.AsyncCorrelationADDRepository;

import dagger.MembersInjector;
import dagger.internal.DoubleCheck;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class GenericConsumerInterceptor_Factory implements Factory<GenericConsumerInterceptor> {
  private final MembersInjector<GenericConsumerInterceptor> genericConsumerInterceptorMembersInjector;
  private final Provider<TransactionMonitoringService> transactionMonitoringServiceProvider;
  private final Provider<AsyncCorrelationADDRepository> asyncCorrelationADDRepositoryProvider;

  public GenericConsumerInterceptor_Factory(
      MembersInjector<GenericConsumerInterceptor> genericConsumerInterceptorMembersInjector,
      Provider<TransactionMonitoringService> transactionMonitoringServiceProvider,
      Provider<AsyncCorrelationADDRepository> asyncCorrelationADDRepositoryProvider) {
    // These asserts run only when assertions are enabled; otherwise a null argument is stored as
    // given and fails later, in get().
    assert genericConsumerInterceptorMembersInjector != null;
    this.genericConsumerInterceptorMembersInjector = genericConsumerInterceptorMembersInjector;
    assert transactionMonitoringServiceProvider != null;
    this.transactionMonitoringServiceProvider = transactionMonitoringServiceProvider;
    assert asyncCorrelationADDRepositoryProvider != null;
    this.asyncCorrelationADDRepositoryProvider = asyncCorrelationADDRepositoryProvider;
  }

  @Override
  public GenericConsumerInterceptor get() {
    // The constructor receives a Lazy that calls the provider at most once and caches the result;
    // the repository provider is called right away, and member injection runs last, on the
    // constructed object.
    return MembersInjectors.injectMembers(
        genericConsumerInterceptorMembersInjector,
        new GenericConsumerInterceptor(
            DoubleCheck.lazy(transactionMonitoringServiceProvider),
            asyncCorrelationADDRepositoryProvider.get()));
  }

  /**
   * Takes the same three arguments as the constructor and returns the new factory typed as
   * Factory.
   */
  public static Factory<GenericConsumerInterceptor> create(
      MembersInjector<GenericConsumerInterceptor> genericConsumerInterceptorMembersInjector,
      Provider<TransactionMonitoringService> transactionMonitoringServiceProvider,
      Provider<AsyncCorrelationADDRepository> asyncCorrelationADDRepositoryProvider) {
    return new GenericConsumerInterceptor_Factory(
        genericConsumerInterceptorMembersInjector,
            transactionMonitoringServiceProvider,
            asyncCorrelationADDRepositoryProvider);
  }
}
