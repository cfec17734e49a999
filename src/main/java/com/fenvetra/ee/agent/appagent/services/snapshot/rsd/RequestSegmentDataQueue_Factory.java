/*
 * Builds RequestSegmentDataQueue instances for Dagger from ten javax.inject providers. The
 * constructor stores one provider per argument of the queue's constructor, create is a static
 * shortcut to that constructor, and each get call asks every provider for a value and passes the
 * results positionally to a new queue. Nothing is cached here, so whether the queues share
 * dependencies depends only on the providers supplied.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot.rsd;

import com.fenvetra.ee.agent.appagent.kernel.nonboot.spi.IAgentDelegate;
import com.fenvetra.ee.agent.appagent.kernel.nonboot.spi.IAgentRestRequestFactory;
import com.fenvetra.ee.agent.appagent.kernel.nonboot.spi.IMetricHandler;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.BusinessTransactionRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.topk.TopBackendsProcessor;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class RequestSegmentDataQueue_Factory implements Factory<RequestSegmentDataQueue> {
  /**
   * Each field supplies one argument of the RequestSegmentDataQueue constructor, in the same order
   * as get passes them.
   */
  private final Provider<IConfigurationChannel> configChannelProvider;
  private final Provider<IConfigManager> configManagerProvider;
  private final Provider<IMetricHandler> metricHandlerProvider;
  private final Provider<IAgentRestRequestFactory> agentRESTRequestFactoryProvider;
  private final Provider<IAgentDelegate> agentDelegateProvider;
  private final Provider<RSDSizeCalculator> sizeCalculatorProvider;
  private final Provider<RequestSegmentDataProcessor> rsdProcessorProvider;
  private final Provider<PendingRSDQueue> pendingRSDQueueProvider;
  private final Provider<TopBackendsProcessor> topBackendsProcessorProvider;
  private final Provider<BusinessTransactionRegistry> btRegistryProvider;

  /**
   * Only stores the providers and calls none of them, so no dependency is resolved until get runs.
   */
  public RequestSegmentDataQueue_Factory(Provider<IConfigurationChannel> configChannelProvider, Provider<IConfigManager> configManagerProvider, Provider<IMetricHandler> metricHandlerProvider, Provider<IAgentRestRequestFactory> agentRESTRequestFactoryProvider, Provider<IAgentDelegate> agentDelegateProvider, Provider<RSDSizeCalculator> sizeCalculatorProvider, Provider<RequestSegmentDataProcessor> rsdProcessorProvider, Provider<PendingRSDQueue> pendingRSDQueueProvider, Provider<TopBackendsProcessor> topBackendsProcessorProvider, Provider<BusinessTransactionRegistry> btRegistryProvider) {
    // These null checks run only when the JVM has assertions enabled; otherwise a null provider is
    // stored and fails with a NullPointerException when get calls it.
    assert configChannelProvider != null;
    this.configChannelProvider = configChannelProvider;
    assert configManagerProvider != null;
    this.configManagerProvider = configManagerProvider;
    assert metricHandlerProvider != null;
    this.metricHandlerProvider = metricHandlerProvider;
    assert agentRESTRequestFactoryProvider != null;
    this.agentRESTRequestFactoryProvider = agentRESTRequestFactoryProvider;
    assert agentDelegateProvider != null;
    this.agentDelegateProvider = agentDelegateProvider;
    assert sizeCalculatorProvider != null;
    this.sizeCalculatorProvider = sizeCalculatorProvider;
    assert rsdProcessorProvider != null;
    this.rsdProcessorProvider = rsdProcessorProvider;
    assert pendingRSDQueueProvider != null;
    this.pendingRSDQueueProvider = pendingRSDQueueProvider;
    assert topBackendsProcessorProvider != null;
    this.topBackendsProcessorProvider = topBackendsProcessorProvider;
    assert btRegistryProvider != null;
    this.btRegistryProvider = btRegistryProvider;
  }

  /**
   * Returns a new queue on every call; Java evaluates the arguments left to right, so providers
   * are invoked in field order, which matters if any of them creates objects with side effects.
   */
  @Override
  public RequestSegmentDataQueue get() {
    return new RequestSegmentDataQueue(
        configChannelProvider.get(), 
        configManagerProvider.get(), 
        metricHandlerProvider.get(), 
        agentRESTRequestFactoryProvider.get(), 
        agentDelegateProvider.get(), 
        sizeCalculatorProvider.get(), 
        rsdProcessorProvider.get(), 
        pendingRSDQueueProvider.get(), 
        topBackendsProcessorProvider.get(), 
        btRegistryProvider.get());
  }

  /**
   * Same as calling the constructor, but typed as the Factory interface so callers see only get.
   */
  public static Factory<RequestSegmentDataQueue> create(Provider<IConfigurationChannel> configChannelProvider, Provider<IConfigManager> configManagerProvider, Provider<IMetricHandler> metricHandlerProvider, Provider<IAgentRestRequestFactory> agentRESTRequestFactoryProvider, Provider<IAgentDelegate> agentDelegateProvider, Provider<RSDSizeCalculator> sizeCalculatorProvider, Provider<RequestSegmentDataProcessor> rsdProcessorProvider, Provider<PendingRSDQueue> pendingRSDQueueProvider, Provider<TopBackendsProcessor> topBackendsProcessorProvider, Provider<BusinessTransactionRegistry> btRegistryProvider) {  
    return new RequestSegmentDataQueue_Factory(configChannelProvider, configManagerProvider, metricHandlerProvider, agentRESTRequestFactoryProvider, agentDelegateProvider, sizeCalculatorProvider, rsdProcessorProvider, pendingRSDQueueProvider, topBackendsProcessorProvider, btRegistryProvider);
  }
}
