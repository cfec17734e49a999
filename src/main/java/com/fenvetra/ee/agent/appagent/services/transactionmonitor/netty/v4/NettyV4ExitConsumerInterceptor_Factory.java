/*
 * Builds NettyV4ExitConsumerInterceptor instances in the Dagger style. It keeps one Provider for
 * each constructor dependency plus a MembersInjector, and get() assembles a new interceptor from
 * them. The TransactionMonitoringService provider is wrapped so the interceptor receives a Lazy,
 * while every other dependency is fetched eagerly at each get(). create is the static entry point
 * that wires the same arguments into a new factory.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.v4;

import com.fenvetra.ee.agent.appagent.services.ThreadLocalManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async.correlation.AsyncCorrelationADDRepository;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.NettyConfiguration;

import dagger.MembersInjector;
import dagger.internal.DoubleCheck;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class NettyV4ExitConsumerInterceptor_Factory implements Factory<NettyV4ExitConsumerInterceptor> {
  /**
   * Runs over each newly built interceptor after construction, so any injected members are set
   * only once the constructor has finished.
   */
  private final MembersInjector<NettyV4ExitConsumerInterceptor> nettyV4ExitConsumerInterceptorMembersInjector;
  private final Provider<TransactionMonitoringService> transactionMonitoringServiceProvider;
  private final Provider<AsyncCorrelationADDRepository> asyncCorrelationADDRepositoryProvider;
  private final Provider<ThreadLocalManager> threadLocalManagerProvider;
  private final Provider<NettyConfiguration> nettyConfigurationProvider;
  private final Provider<NettyV4Utils> nettyV4UtilsProvider;

  public NettyV4ExitConsumerInterceptor_Factory(
      MembersInjector<NettyV4ExitConsumerInterceptor> nettyV4ExitConsumerInterceptorMembersInjector,
      Provider<TransactionMonitoringService> transactionMonitoringServiceProvider,
      Provider<AsyncCorrelationADDRepository> asyncCorrelationADDRepositoryProvider,
      Provider<ThreadLocalManager> threadLocalManagerProvider,
      Provider<NettyConfiguration> nettyConfigurationProvider,
      Provider<NettyV4Utils> nettyV4UtilsProvider) {
    // These asserts check for null only when the JVM runs with assertions enabled. Without them, a
    // null provider is stored without complaint.
    assert nettyV4ExitConsumerInterceptorMembersInjector != null;
    this.nettyV4ExitConsumerInterceptorMembersInjector = nettyV4ExitConsumerInterceptorMembersInjector;
    assert transactionMonitoringServiceProvider != null;
    this.transactionMonitoringServiceProvider = transactionMonitoringServiceProvider;
    assert asyncCorrelationADDRepositoryProvider != null;
    this.asyncCorrelationADDRepositoryProvider = asyncCorrelationADDRepositoryProvider;
    assert threadLocalManagerProvider != null;
    this.threadLocalManagerProvider = threadLocalManagerProvider;
    assert nettyConfigurationProvider != null;
    this.nettyConfigurationProvider = nettyConfigurationProvider;
    assert nettyV4UtilsProvider != null;
    this.nettyV4UtilsProvider = nettyV4UtilsProvider;
  }

  /**
   * Each call constructs a new interceptor and nothing here caches it, so any single-instance
   * behaviour has to come from whoever holds this factory.
   */
  @Override
  public NettyV4ExitConsumerInterceptor get() {
    // Construction comes first, then the members injector runs over the new object, and its result
    // is returned. DoubleCheck.lazy resolves the service provider on the first Lazy.get() and
    // returns that same instance afterwards. The other four providers are called right away, in
    // argument order.
    return MembersInjectors.injectMembers(
        nettyV4ExitConsumerInterceptorMembersInjector,
        new NettyV4ExitConsumerInterceptor(
            DoubleCheck.lazy(transactionMonitoringServiceProvider),
                asyncCorrelationADDRepositoryProvider.get(),
                threadLocalManagerProvider.get(),
                nettyConfigurationProvider.get(),
                nettyV4UtilsProvider.get()));
  }

  /**
   * Does no work beyond passing its arguments to the constructor, so the same null checks apply.
   */
  public static Factory<NettyV4ExitConsumerInterceptor> create(
      MembersInjector<NettyV4ExitConsumerInterceptor> nettyV4ExitConsumerInterceptorMembersInjector,
      Provider<TransactionMonitoringService> transactionMonitoringServiceProvider,
      Provider<AsyncCorrelationADDRepository> asyncCorrelationADDRepositoryProvider,
      Provider<ThreadLocalManager> threadLocalManagerProvider,
      Provider<NettyConfiguration> nettyConfigurationProvider,
      Provider<NettyV4Utils> nettyV4UtilsProvider) {
    return new NettyV4ExitConsumerInterceptor_Factory(
        nettyV4ExitConsumerInterceptorMembersInjector,
        transactionMonitoringServiceProvider,
        asyncCorrelationADDRepositoryProvider,
        threadLocalManagerProvider,
        nettyConfigurationProvider,
        nettyV4UtilsProvider);
  }
}
