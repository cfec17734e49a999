/*
 * Builds NettyV4ConsumerInterceptor for a Dagger graph from one members injector and six
 * providers. The constructor and the static create method only store these, and nothing is
 * resolved until get() is called. get() then pulls each dependency, wraps the monitoring-service
 * provider in a lazy holder to match the constructor's Lazy parameter, constructs the interceptor
 * and runs the members injector on it before returning it.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.v4;

import com.fenvetra.ee.agent.appagent.services.ThreadLocalManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async.correlation.AsyncCorrelationADDRepository;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.NettyConfiguration;

import dagger.MembersInjector;
import dagger.internal.DoubleCheck;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

/**
 * {@link Factory} implementation for {@link NettyV4ConsumerInterceptor}.
 */
public final class NettyV4ConsumerInterceptor_Factory implements Factory<NettyV4ConsumerInterceptor> {
  /**
   * Applied to each new instance after construction; MembersInjectors.injectMembers returns that
   * same instance to the caller.
   */
  private final MembersInjector<NettyV4ConsumerInterceptor> nettyV4ConsumerInterceptorMembersInjector;

  /**
   * Providers are kept unresolved, so the dependency objects are fetched only inside get().
   */
  private final Provider<TransactionMonitoringService> transactionMonitoringServiceProvider;

  private final Provider<AsyncCorrelationADDRepository> asyncCorrelationADDRepositoryProvider;

  private final Provider<ATEPConstructorArgs> argsProvider;

  private final Provider<NettyConfiguration> nettyConfigurationProvider;

  private final Provider<ThreadLocalManager> threadLocalManagerProvider;

  private final Provider<NettyV4Utils> nettyV4UtilsProvider;

  public NettyV4ConsumerInterceptor_Factory(
      MembersInjector<NettyV4ConsumerInterceptor> nettyV4ConsumerInterceptorMembersInjector,
      Provider<TransactionMonitoringService> transactionMonitoringServiceProvider,
      Provider<AsyncCorrelationADDRepository> asyncCorrelationADDRepositoryProvider,
      Provider<ATEPConstructorArgs> argsProvider,
      Provider<NettyConfiguration> nettyConfigurationProvider,
      Provider<ThreadLocalManager> threadLocalManagerProvider,
      Provider<NettyV4Utils> nettyV4UtilsProvider) {
    // These asserts run only when the JVM has assertions enabled; otherwise a null is stored and
    // first fails when get() uses it.
    assert nettyV4ConsumerInterceptorMembersInjector != null;
    this.nettyV4ConsumerInterceptorMembersInjector = nettyV4ConsumerInterceptorMembersInjector;
    assert transactionMonitoringServiceProvider != null;
    this.transactionMonitoringServiceProvider = transactionMonitoringServiceProvider;
    assert asyncCorrelationADDRepositoryProvider != null;
    this.asyncCorrelationADDRepositoryProvider = asyncCorrelationADDRepositoryProvider;
    assert argsProvider != null;
    this.argsProvider = argsProvider;
    assert nettyConfigurationProvider != null;
    this.nettyConfigurationProvider = nettyConfigurationProvider;
    assert threadLocalManagerProvider != null;
    this.threadLocalManagerProvider = threadLocalManagerProvider;
    assert nettyV4UtilsProvider != null;
    this.nettyV4UtilsProvider = nettyV4UtilsProvider;
  }

  @Override
  public NettyV4ConsumerInterceptor get() {
    // Every call constructs a new interceptor; this method does not cache the result, so any
    // single-instance behaviour depends on how the factory is wrapped.
    return MembersInjectors.injectMembers(
        nettyV4ConsumerInterceptorMembersInjector,
        new NettyV4ConsumerInterceptor(
            DoubleCheck.lazy(transactionMonitoringServiceProvider),
            asyncCorrelationADDRepositoryProvider.get(),
            argsProvider.get(),
            nettyConfigurationProvider.get(),
            threadLocalManagerProvider.get(),
            nettyV4UtilsProvider.get()));
  }

  /**
   * Takes the same arguments in the same order as the constructor and simply forwards them, giving
   * wiring code a static entry point.
   */
  public static Factory<NettyV4ConsumerInterceptor> create(
      MembersInjector<NettyV4ConsumerInterceptor> nettyV4ConsumerInterceptorMembersInjector,
      Provider<TransactionMonitoringService> transactionMonitoringServiceProvider,
      Provider<AsyncCorrelationADDRepository> asyncCorrelationADDRepositoryProvider,
      Provider<ATEPConstructorArgs> argsProvider,
      Provider<NettyConfiguration> nettyConfigurationProvider,
      Provider<ThreadLocalManager> threadLocalManagerProvider,
      Provider<NettyV4Utils> nettyV4UtilsProvider) {
    return new NettyV4ConsumerInterceptor_Factory(
        nettyV4ConsumerInterceptorMembersInjector,
        transactionMonitoringServiceProvider,
        asyncCorrelationADDRepositoryProvider,
        argsProvider,
        nettyConfigurationProvider,
        threadLocalManagerProvider,
        nettyV4UtilsProvider);
  }
}
