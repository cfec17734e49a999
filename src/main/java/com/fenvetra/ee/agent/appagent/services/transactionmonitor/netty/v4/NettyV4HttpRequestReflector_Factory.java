/*
 * Builds NettyV4HttpRequestReflector instances for Dagger. Each get() pulls one value from each of
 * four providers, passes them to the reflector's constructor, then runs the members injector over
 * the new object before returning it. The providers are fixed when the factory is built and shared
 * by every get() call, so whether successive reflectors share dependencies depends only on how
 * those providers are scoped.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.v4;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.util.dns.ReverseDnsCacheManager;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class NettyV4HttpRequestReflector_Factory implements Factory<NettyV4HttpRequestReflector> {
  /**
   * Applies field and method injection after construction, so constructor dependencies are already
   * in place when it runs.
   */
  private final MembersInjector<NettyV4HttpRequestReflector> nettyV4HttpRequestReflectorMembersInjector;
  private final Provider<TransactionMonitoringService> tmsProvider;
  private final Provider<NettyV4Utils> nettyV4UtilsProvider;
  private final Provider<NettyV4Version> nettyV4VersionProvider;
  private final Provider<ReverseDnsCacheManager> reverseDnsCacheManagerProvider;

  public NettyV4HttpRequestReflector_Factory(
      MembersInjector<NettyV4HttpRequestReflector> nettyV4HttpRequestReflectorMembersInjector,
      Provider<TransactionMonitoringService> tmsProvider,
      Provider<NettyV4Utils> nettyV4UtilsProvider,
      Provider<NettyV4Version> nettyV4VersionProvider,
      Provider<ReverseDnsCacheManager> reverseDnsCacheManagerProvider) {
    // These null checks run only when the JVM has assertions enabled; otherwise a null argument is
    // stored as is and surfaces as a NullPointerException only when get() dereferences it.
    assert nettyV4HttpRequestReflectorMembersInjector != null;
    this.nettyV4HttpRequestReflectorMembersInjector = nettyV4HttpRequestReflectorMembersInjector;
    assert tmsProvider != null;
    this.tmsProvider = tmsProvider;
    assert nettyV4UtilsProvider != null;
    this.nettyV4UtilsProvider = nettyV4UtilsProvider;
    assert nettyV4VersionProvider != null;
    this.nettyV4VersionProvider = nettyV4VersionProvider;
    assert reverseDnsCacheManagerProvider != null;
    this.reverseDnsCacheManagerProvider = reverseDnsCacheManagerProvider;
  }

  @Override
  public NettyV4HttpRequestReflector get() {
    // The four providers are resolved left to right before the constructor runs, and injectMembers
    // returns that same instance once its members have been injected.
    return MembersInjectors.injectMembers(
        nettyV4HttpRequestReflectorMembersInjector,
        new NettyV4HttpRequestReflector(
            tmsProvider.get(),
            nettyV4UtilsProvider.get(),
            nettyV4VersionProvider.get(),
            reverseDnsCacheManagerProvider.get()));
  }

  /**
   * Static entry point that forwards to the constructor; returning the Factory interface type
   * means callers rely only on get().
   */
  public static Factory<NettyV4HttpRequestReflector> create(
      MembersInjector<NettyV4HttpRequestReflector> nettyV4HttpRequestReflectorMembersInjector,
      Provider<TransactionMonitoringService> tmsProvider,
      Provider<NettyV4Utils> nettyV4UtilsProvider,
      Provider<NettyV4Version> nettyV4VersionProvider,
      Provider<ReverseDnsCacheManager> reverseDnsCacheManagerProvider) {
    return new NettyV4HttpRequestReflector_Factory(
        nettyV4HttpRequestReflectorMembersInjector,
        tmsProvider,
        nettyV4UtilsProvider,
        nettyV4VersionProvider,
        reverseDnsCacheManagerProvider);
  }
}
