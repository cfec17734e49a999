/*
 * Supplies KafkaStreamProcessEndInterceptor instances to the Dagger graph. It keeps one Provider
 * per constructor dependency plus a members injector. Each get() call pulls a fresh value from
 * every provider, passes them to the constructor in declaration order, then runs the members
 * injector on the new object before returning it. Nothing is cached here, so every get() builds a
 * new interceptor.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.kafka;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFTEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netviz.NetvizSocketEntryRegistry;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class KafkaStreamProcessEndInterceptor_Factory implements Factory<KafkaStreamProcessEndInterceptor> {
  /**
   * Applies field or method injection to the interceptor after it has been constructed, which is
   * why get() calls it last.
   */
  private final MembersInjector<KafkaStreamProcessEndInterceptor> kafkaStreamProcessEndInterceptorMembersInjector;

  private final Provider<AFTEPConstructorArgs> argsProvider;

  private final Provider<TransactionMonitoringService> tmsProvider;

  private final Provider<IConfigManager> configManagerProvider;

  private final Provider<NetvizSocketEntryRegistry> netvizSocketEntryRegistryProvider;

  private final Provider<KafkaStreamsConfiguration> kafkaStreamsConfigurationProvider;

  public KafkaStreamProcessEndInterceptor_Factory(
      MembersInjector<KafkaStreamProcessEndInterceptor> kafkaStreamProcessEndInterceptorMembersInjector,
      Provider<AFTEPConstructorArgs> argsProvider,
      Provider<TransactionMonitoringService> tmsProvider,
      Provider<IConfigManager> configManagerProvider,
      Provider<NetvizSocketEntryRegistry> netvizSocketEntryRegistryProvider,
      Provider<KafkaStreamsConfiguration> kafkaStreamsConfigurationProvider) {
    // These checks run only when the JVM has assertions enabled. Without them a null provider is
    // stored and surfaces as a NullPointerException at the first get().
    assert kafkaStreamProcessEndInterceptorMembersInjector != null;
    this.kafkaStreamProcessEndInterceptorMembersInjector = kafkaStreamProcessEndInterceptorMembersInjector;
    assert argsProvider != null;
    this.argsProvider = argsProvider;
    assert tmsProvider != null;
    this.tmsProvider = tmsProvider;
    assert configManagerProvider != null;
    this.configManagerProvider = configManagerProvider;
    assert netvizSocketEntryRegistryProvider != null;
    this.netvizSocketEntryRegistryProvider = netvizSocketEntryRegistryProvider;
    assert kafkaStreamsConfigurationProvider != null;
    this.kafkaStreamsConfigurationProvider = kafkaStreamsConfigurationProvider;
  }

  @Override public KafkaStreamProcessEndInterceptor get() {
    // Argument order must match the constructor: args, transaction monitoring service, config
    // manager, socket entry registry, then streams configuration. Swapping same-typed slots would
    // compile wrongly only if types matched, so keep this order when adding dependencies.
    return MembersInjectors.injectMembers(
        kafkaStreamProcessEndInterceptorMembersInjector, 
        new KafkaStreamProcessEndInterceptor(
            argsProvider.get(), tmsProvider.get(), configManagerProvider.get(), netvizSocketEntryRegistryProvider.get(), kafkaStreamsConfigurationProvider.get()));
  }

  /**
   * Static entry point that simply delegates to the constructor with the same six arguments, so
   * the same null rules apply.
   */
  public static Factory<KafkaStreamProcessEndInterceptor> create(
      MembersInjector<KafkaStreamProcessEndInterceptor> kafkaStreamProcessEndInterceptorMembersInjector,
      Provider<AFTEPConstructorArgs> argsProvider,
      Provider<TransactionMonitoringService> tmsProvider,
      Provider<IConfigManager> configManagerProvider,
      Provider<NetvizSocketEntryRegistry> netvizSocketEntryRegistryProvider,
      Provider<KafkaStreamsConfiguration> kafkaStreamsConfigurationProvider) {
    return new KafkaStreamProcessEndInterceptor_Factory(
        kafkaStreamProcessEndInterceptorMembersInjector, argsProvider, tmsProvider, configManagerProvider, netvizSocketEntryRegistryProvider, kafkaStreamsConfigurationProvider);
  }
}
