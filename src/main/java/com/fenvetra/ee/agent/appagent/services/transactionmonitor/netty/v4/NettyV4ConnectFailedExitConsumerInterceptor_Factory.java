/*
 * Dagger Factory that builds NettyV4ConnectFailedExitConsumerInterceptor from a members injector
 * plus one provider per constructor argument. create only forwards to the constructor, which
 * stores the providers without resolving any of them. Each get() resolves the providers, builds a
 * fresh interceptor and runs the members injector on it before returning it.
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

public final class NettyV4ConnectFailedExitConsumerInterceptor_Factory implements Factory<NettyV4ConnectFailedExitConsumerInterceptor> {
  /**
   * Applied to every newly built interceptor in get(), so any injected fields or methods are
   * filled in before the instance is handed out.
   */
  private final MembersInjector<NettyV4ConnectFailedExitConsumerInterceptor> nettyV4ConnectFailedExitConsumerInterceptorMembersInjector;

  private final Provider<TransactionMonitoringService> transactionMonitoringServiceProvider;

  private final Provider<AsyncCorrelationADDRepository> asyncCorrelationADDRepositoryProvider;

  private final Provider<NettyConfiguration> nettyConfigurationProvider;

  private final Provider<ThreadLocalManager> threadLocalManagerProvider;

  private final Provider<NettyV4URIExtractor> nettyV4URIExtractorProvider;

  private final Provider<NettyV4Utils> nettyV4UtilsProvider;

  private final Provider<SensitiveDataScrubber> sensitiveDataScrubberProvider;

  public NettyV4ConnectFailedExitConsumerInterceptor_Factory(MembersInjector<NettyV4ConnectFailedExitConsumerInterceptor> nettyV4ConnectFailedExitConsumerInterceptorMembersInjector, Provider<TransactionMonitoringService> transactionMonitoringServiceProvider, Provider<AsyncCorrelationADDRepository> asyncCorrelationADDRepositoryProvider, Provider<NettyConfiguration> nettyConfigurationProvider, Provider<ThreadLocalManager> threadLocalManagerProvider, Provider<NettyV4URIExtractor> nettyV4URIExtractorProvider, Provider<NettyV4Utils> nettyV4UtilsProvider, Provider<SensitiveDataScrubber> sensitiveDataScrubberProvider) {
    // These asserts run only when JVM assertions are enabled. Without them, a null provider is
    // stored here and fails later, when get() dereferences it.
    assert nettyV4ConnectFailedExitConsumerInterceptorMembersInjector != null;
    this.nettyV4ConnectFailedExitConsumerInterceptorMembersInjector = nettyV4ConnectFailedExitConsumerInterceptorMembersInjector;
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

  /**
   * The TransactionMonitoringService provider is wrapped by DoubleCheck.lazy, so it is resolved on
   * the interceptor's first Lazy.get() and then reused. Every other dependency is resolved at
   * once, here. Each call builds a new interceptor, since this factory keeps no instance of its
   * own.
   */
  @Override public NettyV4ConnectFailedExitConsumerInterceptor get() {
    return MembersInjectors.injectMembers(nettyV4ConnectFailedExitConsumerInterceptorMembersInjector, new NettyV4ConnectFailedExitConsumerInterceptor(DoubleCheck.lazy(transactionMonitoringServiceProvider), asyncCorrelationADDRepositoryProvider.get(), nettyConfigurationProvider.get(), threadLocalManagerProvider.get(), nettyV4URIExtractorProvider.get(), nettyV4UtilsProvider.get(), sensitiveDataScrubberProvider.get()));
  }

  /**
   * Argument order must match the constructor: the members injector comes first, then the
   * providers in the interceptor's constructor order.
   */
  public static Factory<NettyV4ConnectFailedExitConsumerInterceptor> create(MembersInjector<NettyV4ConnectFailedExitConsumerInterceptor> nettyV4ConnectFailedExitConsumerInterceptorMembersInjector, Provider<TransactionMonitoringService> transactionMonitoringServiceProvider, Provider<AsyncCorrelationADDRepository> asyncCorrelationADDRepositoryProvider, Provider<NettyConfiguration> nettyConfigurationProvider, Provider<ThreadLocalManager> threadLocalManagerProvider, Provider<NettyV4URIExtractor> nettyV4URIExtractorProvider, Provider<NettyV4Utils> nettyV4UtilsProvider, Provider<SensitiveDataScrubber> sensitiveDataScrubberProvider) {
    return new NettyV4ConnectFailedExitConsumerInterceptor_Factory(nettyV4ConnectFailedExitConsumerInterceptorMembersInjector, transactionMonitoringServiceProvider, asyncCorrelationADDRepositoryProvider, nettyConfigurationProvider, threadLocalManagerProvider, nettyV4URIExtractorProvider, nettyV4UtilsProvider, sensitiveDataScrubberProvider);
  }
}
