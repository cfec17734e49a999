/*
 * Builds the Play message-received entry interceptor through Dagger. It holds a members injector
 * and one Provider for each constructor argument. Each call to get creates a new instance from the
 * current provider values and then applies members injection to it, so the Singleton scope on the
 * class is not enforced here. The static create method is an alternative to calling the
 * constructor directly.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.play;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.services.ThreadLocalManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AsyncConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AsyncPayloadContextMap;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AsyncTransactionUtil;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.NettyHttpResponseReflector;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.v3.NettyV3HttpRequestReflector;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.PlayConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.akkahttp.AkkaHttpReflectorUtils;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class MessageReceivedEntryPointInterceptor_Factory implements Factory<MessageReceivedEntryPointInterceptor> {
  /**
   * Applied to each new instance after construction, so any injected fields or methods are filled
   * before get returns.
   */
  private final MembersInjector<MessageReceivedEntryPointInterceptor> messageReceivedEntryPointInterceptorMembersInjector;

  private final Provider<ATEPConstructorArgs> argsProvider;

  private final Provider<IConfigManager> configManagerProvider;

  private final Provider<AsyncConfiguration> asyncConfigurationProvider;

  private final Provider<AsyncPayloadContextMap> asyncPayloadContextMapProvider;

  private final Provider<PlayConfiguration> playConfigurationProvider;

  private final Provider<NettyV3HttpRequestReflector> nettyRequestReflectorProvider;

  private final Provider<NettyHttpResponseReflector> nettyResponseReflectorProvider;

  private final Provider<AkkaHttpReflectorUtils> akkaHttpReflectorUtilsProvider;

  private final Provider<AsyncTransactionUtil> transactionUtilProvider;

  private final Provider<ThreadLocalManager> threadLocalManagerProvider;

  public MessageReceivedEntryPointInterceptor_Factory(
      MembersInjector<MessageReceivedEntryPointInterceptor> messageReceivedEntryPointInterceptorMembersInjector,
      Provider<ATEPConstructorArgs> argsProvider,
      Provider<IConfigManager> configManagerProvider,
      Provider<AsyncConfiguration> asyncConfigurationProvider,
      Provider<AsyncPayloadContextMap> asyncPayloadContextMapProvider,
      Provider<PlayConfiguration> playConfigurationProvider,
      Provider<NettyV3HttpRequestReflector> nettyRequestReflectorProvider,
      Provider<NettyHttpResponseReflector> nettyResponseReflectorProvider,
      Provider<AkkaHttpReflectorUtils> akkaHttpReflectorUtilsProvider,
      Provider<AsyncTransactionUtil> transactionUtilProvider,
      Provider<ThreadLocalManager> threadLocalManagerProvider) {
    // These checks run only when the JVM has assertions enabled. Without them, a null provider
    // goes unnoticed until get dereferences it.
    assert messageReceivedEntryPointInterceptorMembersInjector != null;
    this.messageReceivedEntryPointInterceptorMembersInjector =
        messageReceivedEntryPointInterceptorMembersInjector;
    assert argsProvider != null;
    this.argsProvider = argsProvider;
    assert configManagerProvider != null;
    this.configManagerProvider = configManagerProvider;
    assert asyncConfigurationProvider != null;
    this.asyncConfigurationProvider = asyncConfigurationProvider;
    assert asyncPayloadContextMapProvider != null;
    this.asyncPayloadContextMapProvider = asyncPayloadContextMapProvider;
    assert playConfigurationProvider != null;
    this.playConfigurationProvider = playConfigurationProvider;
    assert nettyRequestReflectorProvider != null;
    this.nettyRequestReflectorProvider = nettyRequestReflectorProvider;
    assert nettyResponseReflectorProvider != null;
    this.nettyResponseReflectorProvider = nettyResponseReflectorProvider;
    assert akkaHttpReflectorUtilsProvider != null;
    this.akkaHttpReflectorUtilsProvider = akkaHttpReflectorUtilsProvider;
    assert transactionUtilProvider != null;
    this.transactionUtilProvider = transactionUtilProvider;
    assert threadLocalManagerProvider != null;
    this.threadLocalManagerProvider = threadLocalManagerProvider;
  }

  @Override
  public MessageReceivedEntryPointInterceptor get() {
    // The providers are read in the same order as the interceptor's constructor parameters, so a
    // new dependency needs a provider field, a constructor argument and a slot here. Every
    // provider is queried again on each call.
    return MembersInjectors.injectMembers(
        messageReceivedEntryPointInterceptorMembersInjector,
        new MessageReceivedEntryPointInterceptor(
            argsProvider.get(),
            configManagerProvider.get(),
            asyncConfigurationProvider.get(),
            asyncPayloadContextMapProvider.get(),
            playConfigurationProvider.get(),
            nettyRequestReflectorProvider.get(),
            nettyResponseReflectorProvider.get(),
            akkaHttpReflectorUtilsProvider.get(),
            transactionUtilProvider.get(),
            threadLocalManagerProvider.get()));
  }

  /**
   * Gives the same result as calling the constructor with the same arguments, each of which is
   * checked by the constructor's assertions.
   */
  public static Factory<MessageReceivedEntryPointInterceptor> create(
      MembersInjector<MessageReceivedEntryPointInterceptor> messageReceivedEntryPointInterceptorMembersInjector,
      Provider<ATEPConstructorArgs> argsProvider,
      Provider<IConfigManager> configManagerProvider,
      Provider<AsyncConfiguration> asyncConfigurationProvider,
      Provider<AsyncPayloadContextMap> asyncPayloadContextMapProvider,
      Provider<PlayConfiguration> playConfigurationProvider,
      Provider<NettyV3HttpRequestReflector> nettyRequestReflectorProvider,
      Provider<NettyHttpResponseReflector> nettyResponseReflectorProvider,
      Provider<AkkaHttpReflectorUtils> akkaHttpReflectorUtilsProvider,
      Provider<AsyncTransactionUtil> transactionUtilProvider,
      Provider<ThreadLocalManager> threadLocalManagerProvider) {
    return new MessageReceivedEntryPointInterceptor_Factory(
        messageReceivedEntryPointInterceptorMembersInjector,
        argsProvider,
        configManagerProvider,
        asyncConfigurationProvider,
        asyncPayloadContextMapProvider,
        playConfigurationProvider,
        nettyRequestReflectorProvider,
        nettyResponseReflectorProvider,
        akkaHttpReflectorUtilsProvider,
        transactionUtilProvider,
        threadLocalManagerProvider);
  }
}
