/*
 * Builds KafkaStreamsProducerInterceptor instances for Dagger. Every get() call takes the current
 * KafkaStreamsConfiguration from the provider, constructs a new interceptor with it, and then
 * applies the members injector. The create method is a static entry point that wraps the same
 * constructor.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.kafka;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class KafkaStreamsProducerInterceptor_Factory implements Factory<KafkaStreamsProducerInterceptor> {
  private final MembersInjector<KafkaStreamsProducerInterceptor> kafkaStreamsProducerInterceptorMembersInjector;

  private final Provider<KafkaStreamsConfiguration> kafkaStreamsConfigurationProvider;

  public KafkaStreamsProducerInterceptor_Factory(
      MembersInjector<KafkaStreamsProducerInterceptor> kafkaStreamsProducerInterceptorMembersInjector,
      Provider<KafkaStreamsConfiguration> kafkaStreamsConfigurationProvider) {
    // These checks are assertions, so they are skipped unless assertions are enabled. A null
    // injector or provider would then only fail inside get().
    assert kafkaStreamsProducerInterceptorMembersInjector != null;
    this.kafkaStreamsProducerInterceptorMembersInjector = kafkaStreamsProducerInterceptorMembersInjector;
    assert kafkaStreamsConfigurationProvider != null;
    this.kafkaStreamsConfigurationProvider = kafkaStreamsConfigurationProvider;
  }

  @Override
  public KafkaStreamsProducerInterceptor get() {
    // Members are injected after construction. The interceptor's constructor therefore sees only
    // the configuration and none of its injected fields.
    return MembersInjectors.injectMembers(kafkaStreamsProducerInterceptorMembersInjector, new KafkaStreamsProducerInterceptor(kafkaStreamsConfigurationProvider.get()));
  }

  public static Factory<KafkaStreamsProducerInterceptor> create(
      MembersInjector<KafkaStreamsProducerInterceptor> kafkaStreamsProducerInterceptorMembersInjector,
      Provider<KafkaStreamsConfiguration> kafkaStreamsConfigurationProvider) {
    return new KafkaStreamsProducerInterceptor_Factory(kafkaStreamsProducerInterceptorMembersInjector, kafkaStreamsConfigurationProvider);
  }
}
