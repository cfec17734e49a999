/*
 * Dagger factory that assembles SpringRestClientCorrelationInterceptor from four providers. Each
 * get() constructs a new interceptor from three arguments: a lazy wrapper around the monitoring
 * service provider, the current correlator and the current configuration. It then runs the members
 * injector on the new object before returning it. Because of the lazy wrapper, building the
 * interceptor does not create the monitoring service; the service is fetched on the interceptor's
 * first use and reused afterwards.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.spring;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.TxCorrelator;

import dagger.MembersInjector;
import dagger.internal.DoubleCheck;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class SpringRestClientCorrelationInterceptor_Factory implements Factory<SpringRestClientCorrelationInterceptor> {
  private final MembersInjector<SpringRestClientCorrelationInterceptor>
      springRestClientCorrelationInterceptorMembersInjector;

  /**
   * Wrapped in DoubleCheck.lazy rather than called directly, so construction does not force the
   * monitoring service to exist.
   */
  private final Provider<TransactionMonitoringService> transactionMonitoringServiceProvider;

  private final Provider<TxCorrelator> txCorrelatorProvider;

  private final Provider<SpringRestClientConfiguration> springRESTClientConfigurationProvider;

  public SpringRestClientCorrelationInterceptor_Factory(
      MembersInjector<SpringRestClientCorrelationInterceptor>
          springRestClientCorrelationInterceptorMembersInjector,
      Provider<TransactionMonitoringService> transactionMonitoringServiceProvider,
      Provider<TxCorrelator> txCorrelatorProvider,
      Provider<SpringRestClientConfiguration> springRESTClientConfigurationProvider) {
    // These checks run only with assertions enabled; otherwise a null provider is stored as given.
    assert springRestClientCorrelationInterceptorMembersInjector != null;
    this.springRestClientCorrelationInterceptorMembersInjector =
        springRestClientCorrelationInterceptorMembersInjector;
    assert transactionMonitoringServiceProvider != null;
    this.transactionMonitoringServiceProvider = transactionMonitoringServiceProvider;
    assert txCorrelatorProvider != null;
    this.txCorrelatorProvider = txCorrelatorProvider;
    assert springRESTClientConfigurationProvider != null;
    this.springRESTClientConfigurationProvider = springRESTClientConfigurationProvider;
  }

  @Override
  public SpringRestClientCorrelationInterceptor get() {
    // Constructor injection happens first, then members injection on the new object; injectMembers
    // returns that same instance.
    return MembersInjectors.injectMembers(
        springRestClientCorrelationInterceptorMembersInjector,
        new SpringRestClientCorrelationInterceptor(
            DoubleCheck.lazy(transactionMonitoringServiceProvider),
            txCorrelatorProvider.get(),
            springRESTClientConfigurationProvider.get()));
  }

  /**
   * Static creation helper taking the same arguments as the constructor.
   */
  public static Factory<SpringRestClientCorrelationInterceptor> create(
      MembersInjector<SpringRestClientCorrelationInterceptor>
          springRestClientCorrelationInterceptorMembersInjector,
      Provider<TransactionMonitoringService> transactionMonitoringServiceProvider,
      Provider<TxCorrelator> txCorrelatorProvider,
      Provider<SpringRestClientConfiguration> springRESTClientConfigurationProvider) {
    return new SpringRestClientCorrelationInterceptor_Factory(
        springRestClientCorrelationInterceptorMembersInjector,
        transactionMonitoringServiceProvider,
        txCorrelatorProvider,
        springRESTClientConfigurationProvider);
  }
}
