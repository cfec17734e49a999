/*
 * Builds MicronautNettyHttpRequestReflector instances for Dagger. The constructor stores one
 * provider per reflector constructor argument, plus a members injector. On each call, get() pulls
 * a value from every provider, constructs the reflector, then runs member injection on the new
 * object. get() itself creates a new reflector on every call. create is a static shortcut to the
 * constructor.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.v4.micronaut;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.v4.NettyV4Utils;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.v4.NettyV4Version;
import com.fenvetra.ee.agent.util.dns.ReverseDnsCacheManager;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class MicronautNettyHttpRequestReflector_Factory implements Factory<MicronautNettyHttpRequestReflector> {
  /**
   * Applied after construction to fill any injected fields or methods of the reflector.
   */
  private final MembersInjector<MicronautNettyHttpRequestReflector>
      micronautNettyHttpRequestReflectorMembersInjector;

  private final Provider<TransactionMonitoringService> tmsProvider;

  private final Provider<NettyV4Utils> nettyV4UtilsProvider;

  private final Provider<NettyV4Version> nettyV4VersionProvider;

  private final Provider<ReverseDnsCacheManager> reverseDnsCacheManagerProvider;

  public MicronautNettyHttpRequestReflector_Factory(
      MembersInjector<MicronautNettyHttpRequestReflector>
          micronautNettyHttpRequestReflectorMembersInjector,
      Provider<TransactionMonitoringService> tmsProvider,
      Provider<NettyV4Utils> nettyV4UtilsProvider,
      Provider<NettyV4Version> nettyV4VersionProvider,
      Provider<ReverseDnsCacheManager> reverseDnsCacheManagerProvider) {
    // These asserts run only when the JVM has assertions enabled; without them a null provider is
    // stored silently and fails later, when get() calls it.
    assert micronautNettyHttpRequestReflectorMembersInjector != null;
    this.micronautNettyHttpRequestReflectorMembersInjector = micronautNettyHttpRequestReflectorMembersInjector;
    assert tmsProvider != null;
    this.tmsProvider = tmsProvider;
    assert nettyV4UtilsProvider != null;
    this.nettyV4UtilsProvider = nettyV4UtilsProvider;
    assert nettyV4VersionProvider != null;
    this.nettyV4VersionProvider = nettyV4VersionProvider;
    assert reverseDnsCacheManagerProvider != null;
    this.reverseDnsCacheManagerProvider = reverseDnsCacheManagerProvider;
  }

  /**
   * Constructor injection comes first, and member injection runs on the finished object
   * afterwards. Providers are queried in the order of the reflector's constructor parameters.
   */
  @Override
  public MicronautNettyHttpRequestReflector get() {
    // injectMembers hands back the same instance it was given once members are injected, so the
    // caller receives the constructed reflector.
    return MembersInjectors.injectMembers(
        micronautNettyHttpRequestReflectorMembersInjector,
        new MicronautNettyHttpRequestReflector(
            tmsProvider.get(),
            nettyV4UtilsProvider.get(),
            nettyV4VersionProvider.get(),
            reverseDnsCacheManagerProvider.get()));
  }

  /**
   * Equivalent to calling the constructor, with the same non-null expectations on every argument.
   */
  public static Factory<MicronautNettyHttpRequestReflector> create(
      MembersInjector<MicronautNettyHttpRequestReflector>
          micronautNettyHttpRequestReflectorMembersInjector,
      Provider<TransactionMonitoringService> tmsProvider,
      Provider<NettyV4Utils> nettyV4UtilsProvider,
      Provider<NettyV4Version> nettyV4VersionProvider,
      Provider<ReverseDnsCacheManager> reverseDnsCacheManagerProvider) {
    return new MicronautNettyHttpRequestReflector_Factory(
        micronautNettyHttpRequestReflectorMembersInjector,
        tmsProvider,
        nettyV4UtilsProvider,
        nettyV4VersionProvider,
        reverseDnsCacheManagerProvider);
  }
}
