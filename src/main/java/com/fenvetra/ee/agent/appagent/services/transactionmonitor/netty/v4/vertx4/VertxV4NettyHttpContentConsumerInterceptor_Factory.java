/*
 * Builds VertxV4NettyHttpContentConsumerInterceptor instances for Dagger from one provider per
 * constructor dependency plus a members injector. get() wraps the TransactionMonitoringService
 * provider in a Lazy instead of resolving it. It takes the repository, configuration and utils
 * from their providers immediately, constructs the interceptor and then applies member injection.
 * Each get() call builds a new interceptor. create is a static shortcut to the constructor with
 * the same arguments.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.v4.vertx4;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async.correlation.AsyncCorrelationADDRepository;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.NettyConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.v4.NettyV4Utils;

import dagger.MembersInjector;
import dagger.internal.DoubleCheck;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class VertxV4NettyHttpContentConsumerInterceptor_Factory implements Factory<VertxV4NettyHttpContentConsumerInterceptor> {
  /**
   * Applied to each new interceptor after its constructor has run.
   */
  private final MembersInjector<VertxV4NettyHttpContentConsumerInterceptor>
      vertxV4NettyHttpContentConsumerInterceptorMembersInjector;

  /**
   * This provider is not called in get(); it only feeds the Lazy handed to the interceptor.
   */
  private final Provider<TransactionMonitoringService> transactionMonitoringServiceProvider;

  private final Provider<AsyncCorrelationADDRepository> asyncCorrelationADDRepositoryProvider;

  private final Provider<NettyConfiguration> nettyConfigurationProvider;

  private final Provider<NettyV4Utils> nettyV4UtilsProvider;

  public VertxV4NettyHttpContentConsumerInterceptor_Factory(
      MembersInjector<VertxV4NettyHttpContentConsumerInterceptor>
          vertxV4NettyHttpContentConsumerInterceptorMembersInjector,
      Provider<TransactionMonitoringService> transactionMonitoringServiceProvider,
      Provider<AsyncCorrelationADDRepository> asyncCorrelationADDRepositoryProvider,
      Provider<NettyConfiguration> nettyConfigurationProvider,
      Provider<NettyV4Utils> nettyV4UtilsProvider) {
    // These asserts run only with JVM assertions enabled; otherwise a null provider is stored and
    // fails when get() uses it.
    assert vertxV4NettyHttpContentConsumerInterceptorMembersInjector != null;
    this.vertxV4NettyHttpContentConsumerInterceptorMembersInjector = vertxV4NettyHttpContentConsumerInterceptorMembersInjector;
    assert transactionMonitoringServiceProvider != null;
    this.transactionMonitoringServiceProvider = transactionMonitoringServiceProvider;
    assert asyncCorrelationADDRepositoryProvider != null;
    this.asyncCorrelationADDRepositoryProvider = asyncCorrelationADDRepositoryProvider;
    assert nettyConfigurationProvider != null;
    this.nettyConfigurationProvider = nettyConfigurationProvider;
    assert nettyV4UtilsProvider != null;
    this.nettyV4UtilsProvider = nettyV4UtilsProvider;
  }

  /**
   * DoubleCheck.lazy postpones resolving the monitoring service until the interceptor first asks
   * for it, and the Lazy caches that value afterwards. The other three dependencies are resolved
   * here, before construction.
   */
  @Override
  public VertxV4NettyHttpContentConsumerInterceptor get() {
    // injectMembers returns the same instance after injecting its members, so the caller gets the
    // fully built interceptor.
    return MembersInjectors.injectMembers(
        vertxV4NettyHttpContentConsumerInterceptorMembersInjector,
        new VertxV4NettyHttpContentConsumerInterceptor(
            DoubleCheck.lazy(transactionMonitoringServiceProvider),
            asyncCorrelationADDRepositoryProvider.get(),
            nettyConfigurationProvider.get(),
            nettyV4UtilsProvider.get()));
  }

  /**
   * Equivalent to the constructor; the same non-null expectations apply to every argument.
   */
  public static Factory<VertxV4NettyHttpContentConsumerInterceptor> create(
      MembersInjector<VertxV4NettyHttpContentConsumerInterceptor>
          vertxV4NettyHttpContentConsumerInterceptorMembersInjector,
      Provider<TransactionMonitoringService> transactionMonitoringServiceProvider,
      Provider<AsyncCorrelationADDRepository> asyncCorrelationADDRepositoryProvider,
      Provider<NettyConfiguration> nettyConfigurationProvider,
      Provider<NettyV4Utils> nettyV4UtilsProvider) {
    return new VertxV4NettyHttpContentConsumerInterceptor_Factory(
        vertxV4NettyHttpContentConsumerInterceptorMembersInjector,
        transactionMonitoringServiceProvider,
        asyncCorrelationADDRepositoryProvider,
        nettyConfigurationProvider,
        nettyV4UtilsProvider);
  }
}
