/*
 * Dagger factory that builds SnapshotPolicyHandler from seventeen injected providers. The
 * constructor, or the static create() wrapper, only stores the providers; no dependency is
 * resolved until get(). get() calls every provider's get() once and passes the results
 * positionally to the handler's constructor. Each get() call therefore yields a new handler built
 * from whatever the providers return at that moment. The field order, the constructor parameters,
 * the create() parameters and the get() argument list all follow one fixed sequence.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot.policy;

import com.fenvetra.ee.agent.appagent.kernel.AgentKernel;
import com.fenvetra.ee.agent.appagent.kernel.controller.events.EventHandler;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.appagent.services.ThreadLocalManager;
import com.fenvetra.ee.agent.appagent.services.snapshot.rsd.RequestSegmentDataProcessor;
import com.fenvetra.ee.agent.appagent.services.snapshot.rsd.RequestSegmentDataQueue;
import com.fenvetra.ee.agent.appagent.services.snapshot.rsd.RequestSegmentDataReporter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AnalyticsConfigState;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.BusinessTransactionRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.DevModeConfig;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.OtelBridge;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.xml.TransactionConfigChannel;
import com.fenvetra.ee.agent.configuration.spi.IAgentSchedulerManager;
import com.fenvetra.ee.agent.util.scrub.SensitiveDataScrubber;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class SnapshotPolicyHandler_Factory implements Factory<SnapshotPolicyHandler> {
  /**
   * Provider for the first constructor argument; all fields are final, set once in the
   * constructor, and read only inside get().
   */
  private final Provider<AgentKernel> agentKernelProvider;
  private final Provider<TransactionConfigChannel> transactionConfigChannelProvider;
  private final Provider<IConfigurationChannel> configChannelProvider;
  private final Provider<EventHandler> eventHandlerProvider;
  /**
   * Same provider type that ErrorSnapshotPolicyHelper_Factory takes; the two factories query their
   * providers separately, so whether they share one manager depends on what the provider returns.
   */
  private final Provider<IAgentSchedulerManager> schedulerManagerProvider;
  private final Provider<IConfigManager> configManagerProvider;
  private final Provider<SensitiveDataScrubber> scrubberProvider;
  private final Provider<BusinessTransactionRegistry> btRegistryProvider;
  private final Provider<ThreadLocalManager> tlmProvider;
  private final Provider<AnalyticsConfigState> analyticsConfigStateProvider;
  private final Provider<DevModeConfig> devModeConfigProvider;
  /**
   * Queue, processor and reporter providers are passed as the twelfth to fourteenth arguments of
   * get(), in that order.
   */
  private final Provider<RequestSegmentDataQueue> rsdQueueProvider;
  private final Provider<RequestSegmentDataProcessor> rsdProcessorProvider;
  private final Provider<RequestSegmentDataReporter> rsdReporterProvider;
  /**
   * Supplies a SnapshotMetricHolder, the type that SnapshotCallGraphConsolidator reports its
   * trimming time to; whether the handler and a consolidator share one holder depends on this
   * provider.
   */
  private final Provider<SnapshotMetricHolder> metricHolderProvider;
  /**
   * If this provider hands back a newly constructed ErrorSnapshotPolicyHelper, that helper's
   * constructor registers another hourly clear on the global scheduler. How often get() runs here
   * then affects how many such tasks exist.
   */
  private final Provider<ErrorSnapshotPolicyHelper> errorSnapshotPolicyHelperProvider;
  private final Provider<OtelBridge> otelBridgeProvider;
  
  /**
   * Stores the providers without calling get(), so building the factory resolves no dependency;
   * that happens only in get().
   */
  public SnapshotPolicyHandler_Factory(Provider<AgentKernel> agentKernelProvider,
      Provider<TransactionConfigChannel> transactionConfigChannelProvider,
      Provider<IConfigurationChannel> configChannelProvider,
      Provider<EventHandler> eventHandlerProvider,
      Provider<IAgentSchedulerManager> schedulerManagerProvider,
      Provider<IConfigManager> configManagerProvider,
      Provider<SensitiveDataScrubber> scrubberProvider,
      Provider<BusinessTransactionRegistry> btRegistryProvider,
      Provider<ThreadLocalManager> tlmProvider,
      Provider<AnalyticsConfigState> analyticsConfigStateProvider,
      Provider<DevModeConfig> devModeConfigProvider,
      Provider<RequestSegmentDataQueue> rsdQueueProvider,
      Provider<RequestSegmentDataProcessor> rsdProcessorProvider,
      Provider<RequestSegmentDataReporter> rsdReporterProvider,
      Provider<SnapshotMetricHolder> metricHolderProvider,
      Provider<ErrorSnapshotPolicyHelper> errorSnapshotPolicyHelperProvider,
      Provider<OtelBridge> otelBridgeProvider) {  
    // Assertions run only when the JVM enables them; otherwise a null provider is stored silently.
    // It then fails with a NullPointerException at its .get() call in get(), after the providers
    // before it have already been queried.
    assert agentKernelProvider != null;
    this.agentKernelProvider = agentKernelProvider;
    assert transactionConfigChannelProvider != null;
    this.transactionConfigChannelProvider = transactionConfigChannelProvider;
    assert configChannelProvider != null;
    this.configChannelProvider = configChannelProvider;
    assert eventHandlerProvider != null;
    this.eventHandlerProvider = eventHandlerProvider;
    assert schedulerManagerProvider != null;
    this.schedulerManagerProvider = schedulerManagerProvider;
    assert configManagerProvider != null;
    this.configManagerProvider = configManagerProvider;
    assert scrubberProvider != null;
    this.scrubberProvider = scrubberProvider;
    assert btRegistryProvider != null;
    this.btRegistryProvider = btRegistryProvider;
    assert tlmProvider != null;
    this.tlmProvider = tlmProvider;
    assert analyticsConfigStateProvider != null;
    this.analyticsConfigStateProvider = analyticsConfigStateProvider;
    assert devModeConfigProvider != null;
    this.devModeConfigProvider = devModeConfigProvider;
    assert rsdQueueProvider != null;
    this.rsdQueueProvider = rsdQueueProvider;
    assert rsdProcessorProvider != null;
    this.rsdProcessorProvider = rsdProcessorProvider;
    assert rsdReporterProvider != null;
    this.rsdReporterProvider = rsdReporterProvider;
    assert metricHolderProvider != null;
    this.metricHolderProvider = metricHolderProvider;
    assert errorSnapshotPolicyHelperProvider != null;
    this.errorSnapshotPolicyHelperProvider = errorSnapshotPolicyHelperProvider;
    assert otelBridgeProvider != null;
    this.otelBridgeProvider = otelBridgeProvider;
  }
  
  /**
   * Builds a fresh handler on each call; nothing is cached here.
   */
  @Override
  public SnapshotPolicyHandler get() {  
    // Java evaluates arguments left to right, so providers are queried in field order; if one
    // throws, the later ones are not queried and no handler is built.
    return new SnapshotPolicyHandler(
        agentKernelProvider.get(),
        transactionConfigChannelProvider.get(),
        configChannelProvider.get(),
        eventHandlerProvider.get(),
        schedulerManagerProvider.get(),
        configManagerProvider.get(),
        scrubberProvider.get(),
        btRegistryProvider.get(),
        tlmProvider.get(),
        analyticsConfigStateProvider.get(),
        devModeConfigProvider.get(),
        rsdQueueProvider.get(),
        rsdProcessorProvider.get(),
        rsdReporterProvider.get(),
        metricHolderProvider.get(),
        errorSnapshotPolicyHelperProvider.get(),
        otelBridgeProvider.get());  
  }

  /**
   * Static entry point that only forwards the providers to the constructor; its return type is the
   * Factory interface, so callers see no factory-specific members.
   */
  public static Factory<SnapshotPolicyHandler> create(Provider<AgentKernel> agentKernelProvider,
      Provider<TransactionConfigChannel> transactionConfigChannelProvider,
      Provider<IConfigurationChannel> configChannelProvider,
      Provider<EventHandler> eventHandlerProvider,
      Provider<IAgentSchedulerManager> schedulerManagerProvider,
      Provider<IConfigManager> configManagerProvider,
      Provider<SensitiveDataScrubber> scrubberProvider,
      Provider<BusinessTransactionRegistry> btRegistryProvider,
      Provider<ThreadLocalManager> tlmProvider,
      Provider<AnalyticsConfigState> analyticsConfigStateProvider,
      Provider<DevModeConfig> devModeConfigProvider,
      Provider<RequestSegmentDataQueue> rsdQueueProvider,
      Provider<RequestSegmentDataProcessor> rsdProcessorProvider,
      Provider<RequestSegmentDataReporter> rsdReporterProvider,
      Provider<SnapshotMetricHolder> metricHolderProvider,
      Provider<ErrorSnapshotPolicyHelper> errorSnapshotPolicyHelperProvider,
      Provider<OtelBridge> otelBridgeProvider) {  
    // Nothing is resolved here either; the first dependency lookup happens on the returned
    // factory's get().
    return new SnapshotPolicyHandler_Factory(
        agentKernelProvider,
        transactionConfigChannelProvider,
        configChannelProvider,
        eventHandlerProvider,
        schedulerManagerProvider,
        configManagerProvider,
        scrubberProvider,
        btRegistryProvider,
        tlmProvider,
        analyticsConfigStateProvider,
        devModeConfigProvider,
        rsdQueueProvider,
        rsdProcessorProvider,
        rsdReporterProvider,
        metricHolderProvider,
        errorSnapshotPolicyHelperProvider,
        otelBridgeProvider); 
  }
}
