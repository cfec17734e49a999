/*
 * A Dagger factory that constructs KafkaStreamMarkerInterceptor with a
 * TransactionMonitoringService from its provider. It then runs member injection on the new
 * instance before returning it.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.kafka;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class KafkaStreamMarkerInterceptor_Factory implements Factory<KafkaStreamMarkerInterceptor> {
  private final MembersInjector<KafkaStreamMarkerInterceptor>
      kafkaStreamMarkerInterceptorMembersInjector;

  private final Provider<TransactionMonitoringService> tmsProvider;

  public KafkaStreamMarkerInterceptor_Factory(
      MembersInjector<KafkaStreamMarkerInterceptor> kafkaStreamMarkerInterceptorMembersInjector,
      Provider<TransactionMonitoringService> tmsProvider) {
    // These null checks run only when JVM assertions are enabled.
    assert kafkaStreamMarkerInterceptorMembersInjector != null;
    this.kafkaStreamMarkerInterceptorMembersInjector = kafkaStreamMarkerInterceptorMembersInjector;
    assert tmsProvider != null;
    this.tmsProvider = tmsProvider;
  }

  @Override
  public KafkaStreamMarkerInterceptor get() {
    // The constructor runs first, so it can build its helper from the service; member injection
    // then runs on the finished object, and the injected instance is what get() returns.
    return MembersInjectors.injectMembers(
        kafkaStreamMarkerInterceptorMembersInjector,
        new KafkaStreamMarkerInterceptor(tmsProvider.get()));
  }

  /**
   * A static creator that only forwards both arguments to the constructor.
   */
  public static Factory<KafkaStreamMarkerInterceptor> create(
      MembersInjector<KafkaStreamMarkerInterceptor> kafkaStreamMarkerInterceptorMembersInjector,
      Provider<TransactionMonitoringService> tmsProvider) {
    return new KafkaStreamMarkerInterceptor_Factory(
        kafkaStreamMarkerInterceptorMembersInjector, tmsProvider);
  }
}
