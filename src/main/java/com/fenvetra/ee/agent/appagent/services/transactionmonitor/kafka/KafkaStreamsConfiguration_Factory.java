/*
 * Dagger factory that builds a KafkaStreamsConfiguration from the config manager provider. Each
 * get() creates a new instance, and each construction registers that instance as a property
 * listener.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.kafka;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class KafkaStreamsConfiguration_Factory implements Factory<KafkaStreamsConfiguration> {
  private final Provider<IConfigManager> configManagerProvider;

  public KafkaStreamsConfiguration_Factory(Provider<IConfigManager> configManagerProvider) {
    // Checked only when assertions are enabled.
    assert configManagerProvider != null;
    this.configManagerProvider = configManagerProvider;
  }

  @Override public KafkaStreamsConfiguration get() {
    return new KafkaStreamsConfiguration(configManagerProvider.get());
  }

  public static Factory<KafkaStreamsConfiguration> create(Provider<IConfigManager> configManagerProvider) {
    return new KafkaStreamsConfiguration_Factory(configManagerProvider);
  }
}
