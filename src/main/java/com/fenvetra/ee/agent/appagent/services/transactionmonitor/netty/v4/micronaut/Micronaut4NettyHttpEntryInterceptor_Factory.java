/*
 * Dagger factory that builds Micronaut4NettyHttpEntryInterceptor. It holds one provider for each
 * constructor argument plus a members injector. Each get() asks every provider for a value in
 * parameter order, constructs the interceptor and runs the members injector on it before returning
 * it. The static create method is an alternative to calling the constructor directly.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.v4.micronaut;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.services.ThreadLocalManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AsyncConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AsyncPayloadContextMap;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AsyncTransactionUtil;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.tracing.TraceContextConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.NettyConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.v4.NettyV4HttpRequestReflector;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.v4.NettyV4HttpResponseReflector;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.v4.NettyV4Utils;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.v4.NettyV4Version;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class Micronaut4NettyHttpEntryInterceptor_Factory implements Factory<Micronaut4NettyHttpEntryInterceptor> {
  /**
   * Applies field and method injection after construction; get() runs it on every instance it
   * builds.
   */
  private final MembersInjector<Micronaut4NettyHttpEntryInterceptor> micronaut4NettyHttpEntryInterceptorMembersInjector;

  /**
   * Providers follow the interceptor's constructor parameters one for one. get() calls each
   * provider once per built instance, so whether instances share a dependency depends on that
   * provider.
   */
  private final Provider<ATEPConstructorArgs> argsProvider;

  private final Provider<IConfigManager> configManagerProvider;

  private final Provider<AsyncConfiguration> asyncConfigurationProvider;

  private final Provider<AsyncPayloadContextMap> asyncPayloadContextMapProvider;

  private final Provider<AsyncTransactionUtil> asyncTransactionUtilProvider;

  private final Provider<ThreadLocalManager> threadLocalManagerProvider;

  private final Provider<NettyConfiguration> nettyConfigurationProvider;

  private final Provider<NettyV4HttpRequestReflector> nettyRequestReflectorProvider;

  private final Provider<NettyV4HttpResponseReflector> nettyV4HttpResponseReflectorProvider;

  private final Provider<NettyV4Utils> nettyV4UtilsProvider;

  private final Provider<NettyV4Version> nettyV4VersionProvider;

  private final Provider<TraceContextConfiguration> traceContextConfigurationProvider;

  /**
   * Supplies the identifier the interceptor checks before handling each call.
   */
  private final Provider<MicronautFrameworkIdentifier> micronautFrameworkIdentifierProvider;

  /**
   * Only stores the providers; no dependency is created until get() is called.
   */
  public Micronaut4NettyHttpEntryInterceptor_Factory(
      MembersInjector<Micronaut4NettyHttpEntryInterceptor> micronaut4NettyHttpEntryInterceptorMembersInjector, 
      Provider<ATEPConstructorArgs> argsProvider, 
      Provider<IConfigManager> configManagerProvider, 
      Provider<AsyncConfiguration> asyncConfigurationProvider, 
      Provider<AsyncPayloadContextMap> asyncPayloadContextMapProvider, 
      Provider<AsyncTransactionUtil> asyncTransactionUtilProvider, 
      Provider<ThreadLocalManager> threadLocalManagerProvider, 
      Provider<NettyConfiguration> nettyConfigurationProvider, 
      Provider<NettyV4HttpRequestReflector> nettyRequestReflectorProvider, 
      Provider<NettyV4HttpResponseReflector> nettyV4HttpResponseReflectorProvider, 
      Provider<NettyV4Utils> nettyV4UtilsProvider, 
      Provider<NettyV4Version> nettyV4VersionProvider, 
      Provider<TraceContextConfiguration> traceContextConfigurationProvider, 
      Provider<MicronautFrameworkIdentifier> micronautFrameworkIdentifierProvider) {  
    // These null checks run only when Java assertions are enabled. Otherwise a null provider goes
    // unnoticed here and fails later with a NullPointerException inside get().
    assert micronaut4NettyHttpEntryInterceptorMembersInjector != null;
    this.micronaut4NettyHttpEntryInterceptorMembersInjector = micronaut4NettyHttpEntryInterceptorMembersInjector;
    assert argsProvider != null;
    this.argsProvider = argsProvider;
    assert configManagerProvider != null;
    this.configManagerProvider = configManagerProvider;
    assert asyncConfigurationProvider != null;
    this.asyncConfigurationProvider = asyncConfigurationProvider;
    assert asyncPayloadContextMapProvider != null;
    this.asyncPayloadContextMapProvider = asyncPayloadContextMapProvider;
    assert asyncTransactionUtilProvider != null;
    this.asyncTransactionUtilProvider = asyncTransactionUtilProvider;
    assert threadLocalManagerProvider != null;
    this.threadLocalManagerProvider = threadLocalManagerProvider;
    assert nettyConfigurationProvider != null;
    this.nettyConfigurationProvider = nettyConfigurationProvider;
    assert nettyRequestReflectorProvider != null;
    this.nettyRequestReflectorProvider = nettyRequestReflectorProvider;
    assert nettyV4HttpResponseReflectorProvider != null;
    this.nettyV4HttpResponseReflectorProvider = nettyV4HttpResponseReflectorProvider;
    assert nettyV4UtilsProvider != null;
    this.nettyV4UtilsProvider = nettyV4UtilsProvider;
    assert nettyV4VersionProvider != null;
    this.nettyV4VersionProvider = nettyV4VersionProvider;
    assert traceContextConfigurationProvider != null;
    this.traceContextConfigurationProvider = traceContextConfigurationProvider;
    assert micronautFrameworkIdentifierProvider != null;
    this.micronautFrameworkIdentifierProvider = micronautFrameworkIdentifierProvider;
  }

  /**
   * Each call constructs a new interceptor. Java evaluates the arguments left to right, so the
   * providers are queried in parameter order. MembersInjectors.injectMembers returns the same
   * instance after injecting it.
   */
  @Override
  public Micronaut4NettyHttpEntryInterceptor get() {    return MembersInjectors.injectMembers(micronaut4NettyHttpEntryInterceptorMembersInjector, new Micronaut4NettyHttpEntryInterceptor(
        argsProvider.get(), 
        configManagerProvider.get(), 
        asyncConfigurationProvider.get(), 
        asyncPayloadContextMapProvider.get(), 
        asyncTransactionUtilProvider.get(), 
        threadLocalManagerProvider.get(), 
        nettyConfigurationProvider.get(), 
        nettyRequestReflectorProvider.get(), 
        nettyV4HttpResponseReflectorProvider.get(), 
        nettyV4UtilsProvider.get(), 
        nettyV4VersionProvider.get(), 
        traceContextConfigurationProvider.get(), 
        micronautFrameworkIdentifierProvider.get()));
  }

  /**
   * Takes the same arguments as the constructor, in the same order, and returns the result typed
   * as a Factory.
   */
  public static Factory<Micronaut4NettyHttpEntryInterceptor> create(
      MembersInjector<Micronaut4NettyHttpEntryInterceptor> micronaut4NettyHttpEntryInterceptorMembersInjector, 
      Provider<ATEPConstructorArgs> argsProvider, 
      Provider<IConfigManager> configManagerProvider, 
      Provider<AsyncConfiguration> asyncConfigurationProvider, 
      Provider<AsyncPayloadContextMap> asyncPayloadContextMapProvider, 
      Provider<AsyncTransactionUtil> asyncTransactionUtilProvider, 
      Provider<ThreadLocalManager> threadLocalManagerProvider, 
      Provider<NettyConfiguration> nettyConfigurationProvider, 
      Provider<NettyV4HttpRequestReflector> nettyRequestReflectorProvider, 
      Provider<NettyV4HttpResponseReflector> nettyV4HttpResponseReflectorProvider, 
      Provider<NettyV4Utils> nettyV4UtilsProvider, 
      Provider<NettyV4Version> nettyV4VersionProvider, 
      Provider<TraceContextConfiguration> traceContextConfigurationProvider, 
      Provider<MicronautFrameworkIdentifier> micronautFrameworkIdentifierProvider) {  
    return new Micronaut4NettyHttpEntryInterceptor_Factory(micronaut4NettyHttpEntryInterceptorMembersInjector, argsProvider, configManagerProvider, asyncConfigurationProvider, asyncPayloadContextMapProvider, asyncTransactionUtilProvider, threadLocalManagerProvider, nettyConfigurationProvider, nettyRequestReflectorProvider, nettyV4HttpResponseReflectorProvider, nettyV4UtilsProvider, nettyV4VersionProvider, traceContextConfigurationProvider, micronautFrameworkIdentifierProvider);
  }
}
