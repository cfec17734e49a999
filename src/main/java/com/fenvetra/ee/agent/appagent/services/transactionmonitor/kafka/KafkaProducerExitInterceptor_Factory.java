/*
 * Creates KafkaProducerExitInterceptor instances for Dagger. On each get() it fetches a
 * configuration from the provider and builds the interceptor through its injected constructor. It
 * then applies the members injector to that instance and returns it. create wraps the same two
 * inputs in a new factory.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.kafka;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class KafkaProducerExitInterceptor_Factory
implements Factory<KafkaProducerExitInterceptor> {
    private final MembersInjector<KafkaProducerExitInterceptor> kafkaProducerExitInterceptorMembersInjector;
    private final Provider<KafkaStreamsConfiguration> kafkaStreamsConfigurationProvider;

    public KafkaProducerExitInterceptor_Factory(MembersInjector<KafkaProducerExitInterceptor> membersInjector, Provider<KafkaStreamsConfiguration> provider) {
        // These null checks run only when assertions are enabled.
        assert (membersInjector != null);
        this.kafkaProducerExitInterceptorMembersInjector = membersInjector;
        assert (provider != null);
        this.kafkaStreamsConfigurationProvider = provider;
    }

    @Override
    public KafkaProducerExitInterceptor get() {
        // Members are injected after construction, so fields set by member injection are not yet
        // available inside the constructor.
        return (KafkaProducerExitInterceptor)MembersInjectors.injectMembers(this.kafkaProducerExitInterceptorMembersInjector, new KafkaProducerExitInterceptor(this.kafkaStreamsConfigurationProvider.get()));
    }

    public static Factory<KafkaProducerExitInterceptor> create(MembersInjector<KafkaProducerExitInterceptor> membersInjector, Provider<KafkaStreamsConfiguration> provider) {
        return new KafkaProducerExitInterceptor_Factory(membersInjector, provider);
    }
}
