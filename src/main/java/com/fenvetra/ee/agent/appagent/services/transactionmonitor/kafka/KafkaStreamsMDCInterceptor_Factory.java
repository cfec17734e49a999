/*
 * Builds KafkaStreamsMDCInterceptor instances for Dagger. Each get() call takes a fresh
 * KafkaStreamsConfiguration from its provider, passes it to the constructor, and then runs the
 * members injector on the new object before returning it.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.kafka;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class KafkaStreamsMDCInterceptor_Factory implements Factory<KafkaStreamsMDCInterceptor> {
  private final MembersInjector<KafkaStreamsMDCInterceptor> kafkaStreamsMDCInterceptorMembersInjector;

  private final Provider<KafkaStreamsConfiguration> kafkaStreamsConfigurationProvider;

  public KafkaStreamsMDCInterceptor_Factory(
      MembersInjector<KafkaStreamsMDCInterceptor> kafkaStreamsMDCInterceptorMembersInjector,
      Provider<KafkaStreamsConfiguration> kafkaStreamsConfigurationProvider) {
    // These null checks are assert statements, so they only run when the JVM has assertions
    // enabled. Without that, a null argument is stored here and only fails once get() uses it.
    assert kafkaStreamsMDCInterceptorMembersInjector != null;
    this.kafkaStreamsMDCInterceptorMembersInjector = kafkaStreamsMDCInterceptorMembersInjector;
    assert kafkaStreamsConfigurationProvider != null;
    this.kafkaStreamsConfigurationProvider = kafkaStreamsConfigurationProvider;
  }

  @Override
  public KafkaStreamsMDCInterceptor get() {
    // A new interceptor is built on every call. Field injection runs after the constructor, so
    // injected members are not yet set while the constructor runs.
    return MembersInjectors.injectMembers(kafkaStreamsMDCInterceptorMembersInjector, new KafkaStreamsMDCInterceptor(kafkaStreamsConfigurationProvider.get()));
  }

  public static Factory<KafkaStreamsMDCInterceptor> create(
      MembersInjector<KafkaStreamsMDCInterceptor> kafkaStreamsMDCInterceptorMembersInjector,
      Provider<KafkaStreamsConfiguration> kafkaStreamsConfigurationProvider) {
    return new KafkaStreamsMDCInterceptor_Factory(kafkaStreamsMDCInterceptorMembersInjector, kafkaStreamsConfigurationProvider);
  }
}
