/*
 * Builds NettyV4ExitHttpErrorCodeInterceptor instances for Dagger from one Provider per
 * constructor dependency plus a MembersInjector. Each get() constructs a new interceptor, pulling
 * a fresh value from every provider except the transaction monitoring service, which is wrapped in
 * a Lazy. After construction the members injector runs on the new instance before it is returned.
 * The static create method is simply another entry point to the constructor.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.v4;

import com.fenvetra.ee.agent.appagent.services.ThreadLocalManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async.correlation.AsyncCorrelationADDRepository;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.HTTPErrorCodeReporter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.NettyConfiguration;

import dagger.MembersInjector;
import dagger.internal.DoubleCheck;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class NettyV4ExitHttpErrorCodeInterceptor_Factory implements Factory<NettyV4ExitHttpErrorCodeInterceptor> {
  /**
   * Runs any field or method injection on the interceptor after its constructor has finished.
   */
  private final MembersInjector<NettyV4ExitHttpErrorCodeInterceptor>
      nettyV4ExitHttpErrorCodeInterceptorMembersInjector;
  /**
   * This provider is never called directly. It is wrapped by DoubleCheck.lazy inside get().
   */
  private final Provider<TransactionMonitoringService> transactionMonitoringServiceProvider;
  private final Provider<AsyncCorrelationADDRepository> asyncCorrelationADDRepositoryProvider;
  private final Provider<NettyConfiguration> nettyConfigurationProvider;
  private final Provider<NettyV4Utils> nettyV4UtilsProvider;
  private final Provider<HTTPErrorCodeReporter> httpErrorCodeReporterProvider;
  private final Provider<NettyV4Version> nettyV4VersionProvider;
  private final Provider<NettyV4URIExtractor> uriExtractorProvider;
  private final Provider<ThreadLocalManager> threadLocalManagerProvider;

  public NettyV4ExitHttpErrorCodeInterceptor_Factory(
      MembersInjector<NettyV4ExitHttpErrorCodeInterceptor>
          nettyV4ExitHttpErrorCodeInterceptorMembersInjector,
      Provider<TransactionMonitoringService> transactionMonitoringServiceProvider,
      Provider<AsyncCorrelationADDRepository> asyncCorrelationADDRepositoryProvider,
      Provider<NettyConfiguration> nettyConfigurationProvider,
      Provider<NettyV4Utils> nettyV4UtilsProvider,
      Provider<HTTPErrorCodeReporter> httpErrorCodeReporterProvider,
      Provider<NettyV4Version> nettyV4VersionProvider,
      Provider<NettyV4URIExtractor> uriExtractorProvider,
      Provider<ThreadLocalManager> threadLocalManagerProvider) {
    // These checks only run when JVM assertions are enabled. Without them a null provider is
    // accepted here and fails later, when get() uses it.
    assert nettyV4ExitHttpErrorCodeInterceptorMembersInjector != null;
    this.nettyV4ExitHttpErrorCodeInterceptorMembersInjector =
        nettyV4ExitHttpErrorCodeInterceptorMembersInjector;
    assert transactionMonitoringServiceProvider != null;
    this.transactionMonitoringServiceProvider = transactionMonitoringServiceProvider;
    assert asyncCorrelationADDRepositoryProvider != null;
    this.asyncCorrelationADDRepositoryProvider = asyncCorrelationADDRepositoryProvider;
    assert nettyConfigurationProvider != null;
    this.nettyConfigurationProvider = nettyConfigurationProvider;
    assert nettyV4UtilsProvider != null;
    this.nettyV4UtilsProvider = nettyV4UtilsProvider;
    assert httpErrorCodeReporterProvider != null;
    this.httpErrorCodeReporterProvider = httpErrorCodeReporterProvider;
    assert nettyV4VersionProvider != null;
    this.nettyV4VersionProvider = nettyV4VersionProvider;
    assert uriExtractorProvider != null;
    this.uriExtractorProvider = uriExtractorProvider;
    assert threadLocalManagerProvider != null;
    this.threadLocalManagerProvider = threadLocalManagerProvider;
  }

  @Override
  public NettyV4ExitHttpErrorCodeInterceptor get() {
    // injectMembers applies the injector to the new instance and returns that same instance. The
    // provider get() calls are made on every invocation, in the constructor's argument order.
    return MembersInjectors.injectMembers(
        nettyV4ExitHttpErrorCodeInterceptorMembersInjector,
        new NettyV4ExitHttpErrorCodeInterceptor(
            DoubleCheck.<TransactionMonitoringService>lazy(transactionMonitoringServiceProvider),
            asyncCorrelationADDRepositoryProvider.get(),
            nettyConfigurationProvider.get(),
            nettyV4UtilsProvider.get(),
            httpErrorCodeReporterProvider.get(),
            nettyV4VersionProvider.get(),
            uriExtractorProvider.get(),
            threadLocalManagerProvider.get()));
  }

  /**
   * Same arguments, in the same order, as the constructor. Swapping two providers of the same type
   * would compile but inject the wrong dependency.
   */
  public static Factory<NettyV4ExitHttpErrorCodeInterceptor> create(
      MembersInjector<NettyV4ExitHttpErrorCodeInterceptor>
          nettyV4ExitHttpErrorCodeInterceptorMembersInjector,
      Provider<TransactionMonitoringService> transactionMonitoringServiceProvider,
      Provider<AsyncCorrelationADDRepository> asyncCorrelationADDRepositoryProvider,
      Provider<NettyConfiguration> nettyConfigurationProvider,
      Provider<NettyV4Utils> nettyV4UtilsProvider,
      Provider<HTTPErrorCodeReporter> httpErrorCodeReporterProvider,
      Provider<NettyV4Version> nettyV4VersionProvider,
      Provider<NettyV4URIExtractor> uriExtractorProvider,
      Provider<ThreadLocalManager> threadLocalManagerProvider) {
    return new NettyV4ExitHttpErrorCodeInterceptor_Factory(
        nettyV4ExitHttpErrorCodeInterceptorMembersInjector,
        transactionMonitoringServiceProvider,
        asyncCorrelationADDRepositoryProvider,
        nettyConfigurationProvider,
        nettyV4UtilsProvider,
        httpErrorCodeReporterProvider,
        nettyV4VersionProvider,
        uriExtractorProvider,
        threadLocalManagerProvider);
  }
}
