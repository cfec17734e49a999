/*
 * Builds an HTTPErrorCodeReporter from six providers, one per constructor parameter, in the same
 * order. Each get() constructs a fresh reporter. Because of this, each call runs the reporter's
 * constructor again, which registers the new instance as a config listener and creates a new
 * bounded error-counter map. The ErrorMonitor and TransactionMonitoringService providers are
 * wrapped as lazies, so those two are resolved only when the reporter first uses them. The other
 * four are resolved immediately inside get().
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AsyncPayloadContextMap;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.ErrorMonitor;
import com.fenvetra.ee.agent.util.scrub.SensitiveDataScrubber;

import dagger.internal.DoubleCheck;
import dagger.internal.Factory;

import javax.inject.Provider;

public final class HTTPErrorCodeReporter_Factory implements Factory<HTTPErrorCodeReporter> {
  private final Provider<ErrorMonitor> errorMonitorProvider;
  private final Provider<TransactionMonitoringService> tmsProvider;
  private final Provider<IConfigurationChannel> configChannelProvider;
  private final Provider<SensitiveDataScrubber> sensitiveDataScrubberProvider;
  private final Provider<IConfigManager> configManagerProvider;
  private final Provider<AsyncPayloadContextMap> asyncPayloadContextMapProvider;

  public HTTPErrorCodeReporter_Factory(Provider<ErrorMonitor> errorMonitorProvider, Provider<TransactionMonitoringService> tmsProvider, Provider<IConfigurationChannel> configChannelProvider, Provider<SensitiveDataScrubber> sensitiveDataScrubberProvider, Provider<IConfigManager> configManagerProvider, Provider<AsyncPayloadContextMap> asyncPayloadContextMapProvider) {  
    // These null checks run only when Java assertions are enabled; otherwise a null provider fails
    // at get() with a NullPointerException.
    assert errorMonitorProvider != null;
    this.errorMonitorProvider = errorMonitorProvider;
    assert tmsProvider != null;
    this.tmsProvider = tmsProvider;
    assert configChannelProvider != null;
    this.configChannelProvider = configChannelProvider;
    assert sensitiveDataScrubberProvider != null;
    this.sensitiveDataScrubberProvider = sensitiveDataScrubberProvider;
    assert configManagerProvider != null;
    this.configManagerProvider = configManagerProvider;
    assert asyncPayloadContextMapProvider != null;
    this.asyncPayloadContextMapProvider = asyncPayloadContextMapProvider;
  }

  @Override
  public HTTPErrorCodeReporter get() {
    // Each DoubleCheck.lazy resolves its provider on first get() and returns that same instance
    // afterwards. This defers ErrorMonitor and TransactionMonitoringService until the first error
    // report.
    return new HTTPErrorCodeReporter(DoubleCheck.lazy(errorMonitorProvider), DoubleCheck.lazy(tmsProvider), configChannelProvider.get(), sensitiveDataScrubberProvider.get(), configManagerProvider.get(), asyncPayloadContextMapProvider.get());  }

  /**
   * Only forwards to the constructor, exposing the result through the Factory interface.
   */
  public static Factory<HTTPErrorCodeReporter> create(Provider<ErrorMonitor> errorMonitorProvider, Provider<TransactionMonitoringService> tmsProvider, Provider<IConfigurationChannel> configChannelProvider, Provider<SensitiveDataScrubber> sensitiveDataScrubberProvider, Provider<IConfigManager> configManagerProvider, Provider<AsyncPayloadContextMap> asyncPayloadContextMapProvider) {  
    return new HTTPErrorCodeReporter_Factory(errorMonitorProvider, tmsProvider, configChannelProvider, sensitiveDataScrubberProvider, configManagerProvider, asyncPayloadContextMapProvider);
  }
}
