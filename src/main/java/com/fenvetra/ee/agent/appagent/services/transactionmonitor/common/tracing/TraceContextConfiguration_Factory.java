/*
 * Supplies TraceContextConfiguration instances for dependency injection by wrapping a config
 * manager provider and a bridge provider. Each get call pulls both dependencies and constructs a
 * new configuration, which registers itself as a property listener.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.tracing;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.OtelBridge;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class TraceContextConfiguration_Factory implements Factory<TraceContextConfiguration> {
  private final Provider<IConfigManager> configManagerProvider;

  private final Provider<OtelBridge> otelBridgeProvider;

  public TraceContextConfiguration_Factory(
      Provider<IConfigManager> configManagerProvider, Provider<OtelBridge> otelBridgeProvider) {
    // These asserts only run with assertions enabled; otherwise a null provider fails later, at
    // get.
    assert configManagerProvider != null;
    this.configManagerProvider = configManagerProvider;
    assert otelBridgeProvider != null;
    this.otelBridgeProvider = otelBridgeProvider;
  }

  @Override
  public TraceContextConfiguration get() {
    // Each call builds a new instance, and each new instance registers its own listener.
    return new TraceContextConfiguration(configManagerProvider.get(), otelBridgeProvider.get());
  }

  public static Factory<TraceContextConfiguration> create(
      Provider<IConfigManager> configManagerProvider, Provider<OtelBridge> otelBridgeProvider) {
    return new TraceContextConfiguration_Factory(configManagerProvider, otelBridgeProvider);
  }
}
