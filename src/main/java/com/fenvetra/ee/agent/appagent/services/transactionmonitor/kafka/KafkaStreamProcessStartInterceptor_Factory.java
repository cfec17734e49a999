/*
 * Supplies KafkaStreamProcessStartInterceptor instances to the Dagger graph. It stores a members
 * injector and a Provider for each of the five constructor dependencies. get() asks every provider
 * for a value, constructs the interceptor with them in parameter order, and runs the members
 * injector before handing the object back. No instance is kept, so each get() call yields a
 * separate interceptor.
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

public final class KafkaStreamProcessStartInterceptor_Factory implements Factory<KafkaStreamProcessStartInterceptor> {
  /**
   * Runs any remaining field or method injection on the interceptor once the constructor has
   * finished.
   */
  private final MembersInjector<KafkaStreamProcessStartInterceptor> kafkaStreamProcessStartInterceptorMembersInjector;

  private final Provider<AFTEPConstructorArgs> argsProvider;

  private final Provider<TransactionMonitoringService> tmsProvider;

  private final Provider<IConfigManager> configManagerProvider;

  private final Provider<NetvizSocketEntryRegistry> netvizSocketEntryRegistryProvider;

  private final Provider<KafkaStreamsConfiguration> kafkaStreamsConfigurationProvider;

  public KafkaStreamProcessStartInterceptor_Factory(
      MembersInjector<KafkaStreamProcessStartInterceptor> kafkaStreamProcessStartInterceptorMembersInjector,
      Provider<AFTEPConstructorArgs> argsProvider,
      Provider<TransactionMonitoringService> tmsProvider,
      Provider<IConfigManager> configManagerProvider,
      Provider<NetvizSocketEntryRegistry> netvizSocketEntryRegistryProvider,
      Provider<KafkaStreamsConfiguration> kafkaStreamsConfigurationProvider) {
    // Null checks here are assertions, active only under -ea. With assertions off, a null provider
    // is accepted and fails with a NullPointerException when get() dereferences it.
    assert kafkaStreamProcessStartInterceptorMembersInjector != null;
    this.kafkaStreamProcessStartInterceptorMembersInjector = kafkaStreamProcessStartInterceptorMembersInjector;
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

  @Override public KafkaStreamProcessStartInterceptor get() {
    // Providers are read in constructor parameter order: args, transaction monitoring service,
    // config manager, socket entry registry, then streams configuration. A new dependency must be
    // added at the same position here and in the constructor.
    return MembersInjectors.injectMembers(
        kafkaStreamProcessStartInterceptorMembersInjector, 
        new KafkaStreamProcessStartInterceptor(
            argsProvider.get(), tmsProvider.get(), configManagerProvider.get(), netvizSocketEntryRegistryProvider.get(), kafkaStreamsConfigurationProvider.get()));
  }

  /**
   * Static creation method that only forwards its six arguments to the constructor, with the same
   * null expectations.
   */
  public static Factory<KafkaStreamProcessStartInterceptor> create(
      MembersInjector<KafkaStreamProcessStartInterceptor> kafkaStreamProcessStartInterceptorMembersInjector,
      Provider<AFTEPConstructorArgs> argsProvider,
      Provider<TransactionMonitoringService> tmsProvider,
      Provider<IConfigManager> configManagerProvider,
      Provider<NetvizSocketEntryRegistry> netvizSocketEntryRegistryProvider,
      Provider<KafkaStreamsConfiguration> kafkaStreamsConfigurationProvider) {
    return new KafkaStreamProcessStartInterceptor_Factory(
        kafkaStreamProcessStartInterceptorMembersInjector, argsProvider, tmsProvider, configManagerProvider, netvizSocketEntryRegistryProvider, kafkaStreamsConfigurationProvider);
  }
}
