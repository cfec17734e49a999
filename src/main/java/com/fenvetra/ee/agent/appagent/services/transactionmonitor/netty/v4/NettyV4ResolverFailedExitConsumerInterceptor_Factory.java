/*
 * Creates NettyV4ResolverFailedExitConsumerInterceptor objects for Dagger from eight held
 * dependencies: a members injector and seven providers. Each get() builds a new interceptor,
 * wrapping the TransactionMonitoringService provider in a DoubleCheck lazy while resolving the
 * other six providers immediately, then passes the object through the members injector. The
 * factory itself keeps no instance, so any single-instance behavior comes from how callers hold or
 * scope it.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.v4;

import com.fenvetra.ee.agent.appagent.services.ThreadLocalManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async.correlation.AsyncCorrelationADDRepository;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.NettyConfiguration;
import com.fenvetra.ee.agent.util.scrub.SensitiveDataScrubber;

import dagger.MembersInjector;
import dagger.internal.DoubleCheck;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class NettyV4ResolverFailedExitConsumerInterceptor_Factory implements Factory<NettyV4ResolverFailedExitConsumerInterceptor> {
  private final MembersInjector<NettyV4ResolverFailedExitConsumerInterceptor> nettyV4ResolverFailedExitConsumerInterceptorMembersInjector;
  /**
   * Never called directly in get(); the interceptor receives it wrapped as a Lazy, so the service
   * is fetched only on first use.
   */
  private final Provider<TransactionMonitoringService> transactionMonitoringServiceProvider;
  private final Provider<AsyncCorrelationADDRepository> asyncCorrelationADDRepositoryProvider;
  private final Provider<NettyConfiguration> nettyConfigurationProvider;
  private final Provider<ThreadLocalManager> threadLocalManagerProvider;
  private final Provider<NettyV4URIExtractor> nettyV4URIExtractorProvider;
  private final Provider<NettyV4Utils> nettyV4UtilsProvider;
  private final Provider<SensitiveDataScrubber> sensitiveDataScrubberProvider;

  public NettyV4ResolverFailedExitConsumerInterceptor_Factory(
      MembersInjector<NettyV4ResolverFailedExitConsumerInterceptor> nettyV4ResolverFailedExitConsumerInterceptorMembersInjector,
      Provider<TransactionMonitoringService> transactionMonitoringServiceProvider,
      Provider<AsyncCorrelationADDRepository> asyncCorrelationADDRepositoryProvider,
      Provider<NettyConfiguration> nettyConfigurationProvider,
      Provider<ThreadLocalManager> threadLocalManagerProvider,
      Provider<NettyV4URIExtractor> nettyV4URIExtractorProvider,
      Provider<NettyV4Utils> nettyV4UtilsProvider,
      Provider<SensitiveDataScrubber> sensitiveDataScrubberProvider) {
    // These null checks run only when the JVM has assertions enabled; otherwise a null argument is
    // stored and fails only when get() dereferences it.
    assert nettyV4ResolverFailedExitConsumerInterceptorMembersInjector != null;
    this.nettyV4ResolverFailedExitConsumerInterceptorMembersInjector = nettyV4ResolverFailedExitConsumerInterceptorMembersInjector;
    assert transactionMonitoringServiceProvider != null;
    this.transactionMonitoringServiceProvider = transactionMonitoringServiceProvider;
    assert asyncCorrelationADDRepositoryProvider != null;
    this.asyncCorrelationADDRepositoryProvider = asyncCorrelationADDRepositoryProvider;
    assert nettyConfigurationProvider != null;
    this.nettyConfigurationProvider = nettyConfigurationProvider;
    assert threadLocalManagerProvider != null;
    this.threadLocalManagerProvider = threadLocalManagerProvider;
    assert nettyV4URIExtractorProvider != null;
    this.nettyV4URIExtractorProvider = nettyV4URIExtractorProvider;
    assert nettyV4UtilsProvider != null;
    this.nettyV4UtilsProvider = nettyV4UtilsProvider;
    assert sensitiveDataScrubberProvider != null;
    this.sensitiveDataScrubberProvider = sensitiveDataScrubberProvider;
  }

  @Override
  public NettyV4ResolverFailedExitConsumerInterceptor get() {
    // injectMembers returns the same object it was given after field and method injection, so the
    // caller receives a fully injected interceptor.
    return MembersInjectors.injectMembers(
        nettyV4ResolverFailedExitConsumerInterceptorMembersInjector,
        new NettyV4ResolverFailedExitConsumerInterceptor(
            DoubleCheck.lazy(transactionMonitoringServiceProvider),
            asyncCorrelationADDRepositoryProvider.get(),
            nettyConfigurationProvider.get(),
            threadLocalManagerProvider.get(),
            nettyV4URIExtractorProvider.get(),
            nettyV4UtilsProvider.get(),
            sensitiveDataScrubberProvider.get()));
  }

  /**
   * Static helper that forwards to the constructor; it keeps no cache, so each call returns a
   * separate factory.
   */
  public static Factory<NettyV4ResolverFailedExitConsumerInterceptor> create(
      MembersInjector<NettyV4ResolverFailedExitConsumerInterceptor> nettyV4ResolverFailedExitConsumerInterceptorMembersInjector,
      Provider<TransactionMonitoringService> transactionMonitoringServiceProvider,
      Provider<AsyncCorrelationADDRepository> asyncCorrelationADDRepositoryProvider,
      Provider<NettyConfiguration> nettyConfigurationProvider,
      Provider<ThreadLocalManager> threadLocalManagerProvider,
      Provider<NettyV4URIExtractor> nettyV4URIExtractorProvider,
      Provider<NettyV4Utils> nettyV4UtilsProvider,
      Provider<SensitiveDataScrubber> sensitiveDataScrubberProvider) {
    return new NettyV4ResolverFailedExitConsumerInterceptor_Factory(
        nettyV4ResolverFailedExitConsumerInterceptorMembersInjector,
        transactionMonitoringServiceProvider,
        asyncCorrelationADDRepositoryProvider,
        nettyConfigurationProvider,
        threadLocalManagerProvider,
        nettyV4URIExtractorProvider,
        nettyV4UtilsProvider,
        sensitiveDataScrubberProvider);
  }
}
