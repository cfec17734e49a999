/*
 * Builds TransactionMonitoringService objects for a Dagger dependency graph by holding one
 * javax.inject Provider for each dependency of the service's constructor and pulling a value from
 * each provider only when needed. The static create method and the constructor only store the 52
 * providers, and no dependency is resolved at that stage. Each call to get asks every provider for
 * a value, in the fixed order of the service constructor's parameters, and passes the results
 * straight into a new service object. The factory keeps no instance and no mutable state. Whether
 * two services built by two get calls share a dependency is decided by each provider, not here.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.kernel.AgentEventChannel;
import com.fenvetra.ee.agent.appagent.kernel.config.IAgentDisableManager;
import com.fenvetra.ee.agent.appagent.kernel.controller.events.EventHandler;
import com.fenvetra.ee.agent.appagent.kernel.custom.interceptors.CustomRuleApplier;
import com.fenvetra.ee.agent.appagent.kernel.nonboot.spi.IAgentDelegate;
import com.fenvetra.ee.agent.appagent.kernel.nonboot.spi.IMetricHandler;
import com.fenvetra.ee.agent.appagent.kernel.spi.IAgentProperties;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.services.ThreadLocalManager;
import com.fenvetra.ee.agent.appagent.services.bciengine.inline.template.InlineTemplateManager;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IAgentEventDataHandler;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;
import com.fenvetra.ee.agent.appagent.services.jmxservice.IMBeanRegistrationManager;
import com.fenvetra.ee.agent.appagent.services.logmonitoring.guidmonitor.EnrichedLogMetadataInjectionManager;
import com.fenvetra.ee.agent.appagent.services.retransformation.BCIFixerService;
import com.fenvetra.ee.agent.appagent.services.snapshot.nonboot.spi.ITransactionSnapshotService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async.correlation.AsyncCorrelationADDRepository;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AsyncPayloadContextMap;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.ETELatencyCorrelationDelegator;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.backendconfig.BackendDiscoveryConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AnalyticsConfigState;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AsyncInstrumentationStrategy;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.BTLogger;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.BusinessTransactionRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentSegmentDataProcessorHelper;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.DevModeConfig;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.NewTransactionIdManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.OtelBridge;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ToggleNodePropertyHandler;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity.CustomActivityRuleApplier;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.api.ApiTransactionDelegate;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.api.NewTransactionDelegate;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.BackendDataCache;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.ApplicationMetricReporter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.BTOverflowCounter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.BTThresholdCalculator;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.ComponentMetricReporter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.CrossAppMetricPropertyListener;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.TransactionMetricReporter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.segment.SegmentManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.xml.TransactionConfigChannel;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.ErrorMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum.EUMRuleApplier;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.instrumentation.DynamicRulesManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.cache.SqlCacheHolder;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.network.socketevents.SocketEventManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.serviceendpoints.ServiceEndpointRegistry;
import com.fenvetra.ee.agent.configuration.spi.IAgentSchedulerManager;
import com.fenvetra.ee.util.selfmonitoring.AgentSelfMonitoringManager;

import dagger.internal.Factory;

import javax.inject.Provider;

/**
 * Implements Dagger's Factory contract, which is a Provider of TransactionMonitoringService, so
 * the graph can hand this object to anything that expects a Provider. The class is final, and each
 * field is final and assigned once in the constructor, so the fields never change after the
 * constructor returns. Java's final-field semantics make these values visible to any thread that
 * sees the factory. How the providers it calls, and the service constructor, behave across threads
 * is outside this class.
 */
public final class TransactionMonitoringService_Factory implements Factory<TransactionMonitoringService> {
  /**
   * Source of the first service constructor argument. Each field holds a provider rather than a
   * value. Holding it costs nothing until get calls get on it, and a provider that throws only
   * fails at that point.
   */
  private final Provider<IAgentDelegate> agentDelegateProvider;
  
  /**
   * Second argument. The pattern continues through the list, so a field's position here is also
   * its argument position in get, in create and in the constructor.
   */
  private final Provider<BTDataLifecycleManager> lifecycleManagerProvider;
  
  private final Provider<CustomRuleApplier> customRuleApplierProvider;
  
  private final Provider<CustomActivityRuleApplier> customActivityRuleApplierProvider;
  
  private final Provider<EUMRuleApplier> eumRuleApplierProvider;
  
  /**
   * Sixth argument, the AsyncCorrelationADDRepository source. Its field name matches the
   * constructor parameter one to one, as every field here does.
   */
  private final Provider<AsyncCorrelationADDRepository> asyncCorrelationADDRepositoryProvider;
  
  private final Provider<ITransactionSnapshotService> snapshotServiceProvider;
  
  private final Provider<IBCIEngineService> bciEngineProvider;
  
  private final Provider<BCIFixerService> bciFixerServiceProvider;
  
  private final Provider<DynamicRulesManager> dynamicRulesManagerProvider;
  
  private final Provider<IConfigManager> configManagerProvider;
  
  private final Provider<IAgentSchedulerManager> schedulerManagerProvider;
  
  /**
   * Thirteenth argument. Every provider in this list has a different type argument, so swapping
   * two parameters in a call to the constructor or to create fails to compile instead of wiring
   * the wrong dependency.
   */
  private final Provider<AsyncInstrumentationStrategy> asyncInstrumentationStrategyProvider;
  
  private final Provider<IAgentProperties> agentPropertiesProvider;
  
  private final Provider<ETELatencyCorrelationDelegator> eteLatencyCorrDelegatorProvider;
  
  private final Provider<AsyncPayloadContextMap> asyncPayloadContextMapProvider;
  
  private final Provider<SqlCacheHolder> sqlCacheHolderProvider;
  
  private final Provider<ComponentMetricReporter> componentMetricReporterProvider;
  
  private final Provider<TransactionMetricReporter> transactionMetricReporterProvider;
  
  private final Provider<ApplicationMetricReporter> applicationMetricReporterProvider;
  
  private final Provider<TransactionConfigChannel> transactionConfigChannelProvider;
  
  private final Provider<IAgentEventDataHandler> agentEventDataHandlerProvider;
  
  /**
   * Twenty-third argument. Despite the general name, it supplies the ExitPointDelegateContainer.
   * The entryPointDelegateContainerProvider, two places later, supplies the
   * EntryPointDelegateContainer.
   */
  private final Provider<ExitPointDelegateContainer> delegateContainerProvider;
  
  private final Provider<InlineTemplateManager> inlineTemplateManagerProvider;
  
  private final Provider<EntryPointDelegateContainer> entryPointDelegateContainerProvider;
  
  private final Provider<IMBeanRegistrationManager> mBeanRegistrationManagerProvider;
  
  /**
   * Twenty-seventh argument, the IAgentDisableManager source. Like the others, it is only asked
   * for a value when get runs, so the service receives whatever the provider returns at that
   * moment, not at factory construction.
   */
  private final Provider<IAgentDisableManager> agentDisableManagerProvider;
  
  private final Provider<DevModeConfig> devModeConfigProvider;
  
  private final Provider<BackendDataCache> backendDataCacheProvider;
  
  private final Provider<EventHandler> eventHandlerProvider;
  
  private final Provider<IMetricHandler> metricHandlerProvider;
  
  private final Provider<BTOverflowCounter> btOverflowCounterProvider;
  
  private final Provider<BusinessTransactionRegistry> btRegistryProvider;
  
  private final Provider<BTLogger> btLoggerProvider;
  
  private final Provider<BTThresholdCalculator> btThresholdCalculatorProvider;
  
  private final Provider<ErrorMonitor> errorMonitorProvider;
  
  /**
   * Thirty-seventh argument, the ThreadLocalManager source. Every provider, this one included, is
   * called on whatever thread calls get.
   */
  private final Provider<ThreadLocalManager> threadLocalManagerProvider;
  
  private final Provider<SegmentManager> segmentManagerProvider;
  
  private final Provider<AnalyticsConfigState> analyticsConfigStateProvider;
  
  private final Provider<CurrentSegmentDataProcessorHelper> csdProcessorHelperProvider;
  
  private final Provider<AgentEventChannel> agentEventChannelProvider;
  
  private final Provider<ToggleNodePropertyHandler> toggleNodePropertyHandlerProvider;
  
  private final Provider<BackendDiscoveryConfiguration> backendDiscoveryConfigurationProvider;
  
  private final Provider<SocketEventManager> socketEventManagerProvider;
  
  /**
   * Forty-fifth argument, the NewTransactionIdManager source. It sits just before the
   * NewTransactionDelegate and ApiTransactionDelegate providers, so get asks it for a value before
   * either of them.
   */
  private final Provider<NewTransactionIdManager> idManagerProvider;
  
  private final Provider<NewTransactionDelegate> transactionDelegateProvider;
  
  private final Provider<ApiTransactionDelegate> apiTransactionDelegateProvider;
  
  private final Provider<CrossAppMetricPropertyListener> crossAppMetricPropertyListenerProvider;
  
  private final Provider<ServiceEndpointRegistry> serviceEndpointRegistryProvider;
  
  private final Provider<AgentSelfMonitoringManager> agentSelfMonitoringManagerProvider;
  
  private final Provider<OtelBridge> otelBridgeProvider;
  
  /**
   * Fifty-second and last argument. get calls this provider last, so any side effect it has
   * happens after all the others have run.
   */
  private final Provider<EnrichedLogMetadataInjectionManager> enrichedLogMetadataInjectionManagerProvider;
  
  /**
   * Stores each provider in the field of the same name, in parameter order. It calls no provider
   * and checks no value beyond the assertions, so constructing the factory never creates any
   * dependency. The cost and failures of the providers only appear once get runs.
   */
  public TransactionMonitoringService_Factory(Provider<IAgentDelegate> agentDelegateProvider, Provider<BTDataLifecycleManager> lifecycleManagerProvider, Provider<CustomRuleApplier> customRuleApplierProvider, Provider<CustomActivityRuleApplier> customActivityRuleApplierProvider, Provider<EUMRuleApplier> eumRuleApplierProvider, Provider<AsyncCorrelationADDRepository> asyncCorrelationADDRepositoryProvider, Provider<ITransactionSnapshotService> snapshotServiceProvider, Provider<IBCIEngineService> bciEngineProvider, Provider<BCIFixerService> bciFixerServiceProvider, Provider<DynamicRulesManager> dynamicRulesManagerProvider, Provider<IConfigManager> configManagerProvider, Provider<IAgentSchedulerManager> schedulerManagerProvider, Provider<AsyncInstrumentationStrategy> asyncInstrumentationStrategyProvider, Provider<IAgentProperties> agentPropertiesProvider, Provider<ETELatencyCorrelationDelegator> eteLatencyCorrDelegatorProvider, Provider<AsyncPayloadContextMap> asyncPayloadContextMapProvider, Provider<SqlCacheHolder> sqlCacheHolderProvider, Provider<ComponentMetricReporter> componentMetricReporterProvider, Provider<TransactionMetricReporter> transactionMetricReporterProvider, Provider<ApplicationMetricReporter> applicationMetricReporterProvider, Provider<TransactionConfigChannel> transactionConfigChannelProvider, Provider<IAgentEventDataHandler> agentEventDataHandlerProvider, Provider<ExitPointDelegateContainer> delegateContainerProvider, Provider<InlineTemplateManager> inlineTemplateManagerProvider, Provider<EntryPointDelegateContainer> entryPointDelegateContainerProvider, Provider<IMBeanRegistrationManager> mBeanRegistrationManagerProvider, Provider<IAgentDisableManager> agentDisableManagerProvider, Provider<DevModeConfig> devModeConfigProvider, Provider<BackendDataCache> backendDataCacheProvider, Provider<EventHandler> eventHandlerProvider, Provider<IMetricHandler> metricHandlerProvider, Provider<BTOverflowCounter> btOverflowCounterProvider, Provider<BusinessTransactionRegistry> btRegistryProvider, Provider<BTLogger> btLoggerProvider, Provider<BTThresholdCalculator> btThresholdCalculatorProvider, Provider<ErrorMonitor> errorMonitorProvider, Provider<ThreadLocalManager> threadLocalManagerProvider, Provider<SegmentManager> segmentManagerProvider, Provider<AnalyticsConfigState> analyticsConfigStateProvider, Provider<CurrentSegmentDataProcessorHelper> csdProcessorHelperProvider, Provider<AgentEventChannel> agentEventChannelProvider, Provider<ToggleNodePropertyHandler> toggleNodePropertyHandlerProvider, Provider<BackendDiscoveryConfiguration> backendDiscoveryConfigurationProvider, Provider<SocketEventManager> socketEventManagerProvider, Provider<NewTransactionIdManager> idManagerProvider, Provider<NewTransactionDelegate> transactionDelegateProvider, Provider<ApiTransactionDelegate> apiTransactionDelegateProvider, Provider<CrossAppMetricPropertyListener> crossAppMetricPropertyListenerProvider, Provider<ServiceEndpointRegistry> serviceEndpointRegistryProvider, Provider<AgentSelfMonitoringManager> agentSelfMonitoringManagerProvider, Provider<OtelBridge> otelBridgeProvider, Provider<EnrichedLogMetadataInjectionManager> enrichedLogMetadataInjectionManagerProvider) {
    // The null checks are Java assert statements, which run only when the JVM has assertions
    // enabled for this class. With assertions on, a null provider throws AssertionError here,
    // before its field is set. With assertions off, a null provider is stored as is, and the
    // failure appears later as a NullPointerException on the first get call, at that provider's
    // position.
    assert agentDelegateProvider != null;
    this.agentDelegateProvider = agentDelegateProvider;
    // Each check comes before its assignment. When an AssertionError is thrown, construction stops
    // there and the partly filled object never reaches a caller.
    assert lifecycleManagerProvider != null;
    this.lifecycleManagerProvider = lifecycleManagerProvider;
    assert customRuleApplierProvider != null;
    this.customRuleApplierProvider = customRuleApplierProvider;
    assert customActivityRuleApplierProvider != null;
    this.customActivityRuleApplierProvider = customActivityRuleApplierProvider;
    assert eumRuleApplierProvider != null;
    this.eumRuleApplierProvider = eumRuleApplierProvider;
    assert asyncCorrelationADDRepositoryProvider != null;
    this.asyncCorrelationADDRepositoryProvider = asyncCorrelationADDRepositoryProvider;
    assert snapshotServiceProvider != null;
    this.snapshotServiceProvider = snapshotServiceProvider;
    assert bciEngineProvider != null;
    this.bciEngineProvider = bciEngineProvider;
    assert bciFixerServiceProvider != null;
    this.bciFixerServiceProvider = bciFixerServiceProvider;
    assert dynamicRulesManagerProvider != null;
    this.dynamicRulesManagerProvider = dynamicRulesManagerProvider;
    assert configManagerProvider != null;
    this.configManagerProvider = configManagerProvider;
    assert schedulerManagerProvider != null;
    this.schedulerManagerProvider = schedulerManagerProvider;
    assert asyncInstrumentationStrategyProvider != null;
    this.asyncInstrumentationStrategyProvider = asyncInstrumentationStrategyProvider;
    assert agentPropertiesProvider != null;
    this.agentPropertiesProvider = agentPropertiesProvider;
    assert eteLatencyCorrDelegatorProvider != null;
    this.eteLatencyCorrDelegatorProvider = eteLatencyCorrDelegatorProvider;
    assert asyncPayloadContextMapProvider != null;
    this.asyncPayloadContextMapProvider = asyncPayloadContextMapProvider;
    assert sqlCacheHolderProvider != null;
    this.sqlCacheHolderProvider = sqlCacheHolderProvider;
    assert componentMetricReporterProvider != null;
    this.componentMetricReporterProvider = componentMetricReporterProvider;
    assert transactionMetricReporterProvider != null;
    this.transactionMetricReporterProvider = transactionMetricReporterProvider;
    assert applicationMetricReporterProvider != null;
    this.applicationMetricReporterProvider = applicationMetricReporterProvider;
    assert transactionConfigChannelProvider != null;
    this.transactionConfigChannelProvider = transactionConfigChannelProvider;
    assert agentEventDataHandlerProvider != null;
    this.agentEventDataHandlerProvider = agentEventDataHandlerProvider;
    assert delegateContainerProvider != null;
    this.delegateContainerProvider = delegateContainerProvider;
    assert inlineTemplateManagerProvider != null;
    this.inlineTemplateManagerProvider = inlineTemplateManagerProvider;
    assert entryPointDelegateContainerProvider != null;
    this.entryPointDelegateContainerProvider = entryPointDelegateContainerProvider;
    assert mBeanRegistrationManagerProvider != null;
    this.mBeanRegistrationManagerProvider = mBeanRegistrationManagerProvider;
    assert agentDisableManagerProvider != null;
    this.agentDisableManagerProvider = agentDisableManagerProvider;
    assert devModeConfigProvider != null;
    this.devModeConfigProvider = devModeConfigProvider;
    assert backendDataCacheProvider != null;
    this.backendDataCacheProvider = backendDataCacheProvider;
    assert eventHandlerProvider != null;
    this.eventHandlerProvider = eventHandlerProvider;
    assert metricHandlerProvider != null;
    this.metricHandlerProvider = metricHandlerProvider;
    assert btOverflowCounterProvider != null;
    this.btOverflowCounterProvider = btOverflowCounterProvider;
    assert btRegistryProvider != null;
    this.btRegistryProvider = btRegistryProvider;
    assert btLoggerProvider != null;
    this.btLoggerProvider = btLoggerProvider;
    assert btThresholdCalculatorProvider != null;
    this.btThresholdCalculatorProvider = btThresholdCalculatorProvider;
    assert errorMonitorProvider != null;
    this.errorMonitorProvider = errorMonitorProvider;
    assert threadLocalManagerProvider != null;
    this.threadLocalManagerProvider = threadLocalManagerProvider;
    assert segmentManagerProvider != null;
    this.segmentManagerProvider = segmentManagerProvider;
    assert analyticsConfigStateProvider != null;
    this.analyticsConfigStateProvider = analyticsConfigStateProvider;
    assert csdProcessorHelperProvider != null;
    this.csdProcessorHelperProvider = csdProcessorHelperProvider;
    assert agentEventChannelProvider != null;
    this.agentEventChannelProvider = agentEventChannelProvider;
    assert toggleNodePropertyHandlerProvider != null;
    this.toggleNodePropertyHandlerProvider = toggleNodePropertyHandlerProvider;
    assert backendDiscoveryConfigurationProvider != null;
    this.backendDiscoveryConfigurationProvider = backendDiscoveryConfigurationProvider;
    assert socketEventManagerProvider != null;
    this.socketEventManagerProvider = socketEventManagerProvider;
    assert idManagerProvider != null;
    this.idManagerProvider = idManagerProvider;
    assert transactionDelegateProvider != null;
    this.transactionDelegateProvider = transactionDelegateProvider;
    assert apiTransactionDelegateProvider != null;
    this.apiTransactionDelegateProvider = apiTransactionDelegateProvider;
    assert crossAppMetricPropertyListenerProvider != null;
    this.crossAppMetricPropertyListenerProvider = crossAppMetricPropertyListenerProvider;
    assert serviceEndpointRegistryProvider != null;
    this.serviceEndpointRegistryProvider = serviceEndpointRegistryProvider;
    assert agentSelfMonitoringManagerProvider != null;
    this.agentSelfMonitoringManagerProvider = agentSelfMonitoringManagerProvider;
    assert otelBridgeProvider != null;
    this.otelBridgeProvider = otelBridgeProvider;
    assert enrichedLogMetadataInjectionManagerProvider != null;
    // Last assignment. After it, all 52 fields are set, and none is written again.
    this.enrichedLogMetadataInjectionManagerProvider = enrichedLogMetadataInjectionManagerProvider;
  }
  
  /**
   * Builds one new TransactionMonitoringService per call and never caches it, so two calls give
   * two distinct service objects. Whether those objects share a dependency depends on each
   * provider. One that returns the same instance every time makes that dependency shared, and one
   * that builds a new instance gives each service its own.
   */
  @Override
  public TransactionMonitoringService get() {
    // Java evaluates constructor arguments left to right, so the providers are called in the
    // listed order, from agentDelegateProvider to enrichedLogMetadataInjectionManagerProvider. If
    // one throws, the providers before it have already run and those after it are not called. No
    // service is built, and the exception reaches the caller of get unchanged. For example, if the
    // eighth provider, bciEngineProvider, throws, the values from the first seven are discarded
    // and the remaining 44 are never asked. Each cast names the same type as its provider's type
    // argument.
    return new TransactionMonitoringService((IAgentDelegate)this.agentDelegateProvider.get(), 
        (BTDataLifecycleManager)this.lifecycleManagerProvider.get(), 
        (CustomRuleApplier)this.customRuleApplierProvider.get(), 
        (CustomActivityRuleApplier)this.customActivityRuleApplierProvider.get(), 
        (EUMRuleApplier)this.eumRuleApplierProvider.get(), 
        (AsyncCorrelationADDRepository)this.asyncCorrelationADDRepositoryProvider.get(), 
        (ITransactionSnapshotService)this.snapshotServiceProvider.get(), 
        (IBCIEngineService)this.bciEngineProvider.get(), 
        (BCIFixerService)this.bciFixerServiceProvider.get(), 
        (DynamicRulesManager)this.dynamicRulesManagerProvider.get(), 
        (IConfigManager)this.configManagerProvider.get(), 
        (IAgentSchedulerManager)this.schedulerManagerProvider.get(), 
        (AsyncInstrumentationStrategy)this.asyncInstrumentationStrategyProvider.get(), 
        (IAgentProperties)this.agentPropertiesProvider.get(), 
        (ETELatencyCorrelationDelegator)this.eteLatencyCorrDelegatorProvider.get(), 
        (AsyncPayloadContextMap)this.asyncPayloadContextMapProvider.get(), 
        (SqlCacheHolder)this.sqlCacheHolderProvider.get(), 
        (ComponentMetricReporter)this.componentMetricReporterProvider.get(), 
        (TransactionMetricReporter)this.transactionMetricReporterProvider.get(), 
        (ApplicationMetricReporter)this.applicationMetricReporterProvider.get(), 
        (TransactionConfigChannel)this.transactionConfigChannelProvider.get(), 
        (IAgentEventDataHandler)this.agentEventDataHandlerProvider.get(), 
        (ExitPointDelegateContainer)this.delegateContainerProvider.get(), 
        (InlineTemplateManager)this.inlineTemplateManagerProvider.get(), 
        (EntryPointDelegateContainer)this.entryPointDelegateContainerProvider.get(), 
        (IMBeanRegistrationManager)this.mBeanRegistrationManagerProvider.get(), 
        (IAgentDisableManager)this.agentDisableManagerProvider.get(), 
        (DevModeConfig)this.devModeConfigProvider.get(), 
        (BackendDataCache)this.backendDataCacheProvider.get(), 
        (EventHandler)this.eventHandlerProvider.get(), 
        (IMetricHandler)this.metricHandlerProvider.get(), 
        (BTOverflowCounter)this.btOverflowCounterProvider.get(), 
        (BusinessTransactionRegistry)this.btRegistryProvider.get(), 
        (BTLogger)this.btLoggerProvider.get(), 
        (BTThresholdCalculator)this.btThresholdCalculatorProvider.get(), 
        (ErrorMonitor)this.errorMonitorProvider.get(), 
        (ThreadLocalManager)this.threadLocalManagerProvider.get(), 
        (SegmentManager)this.segmentManagerProvider.get(), 
        (AnalyticsConfigState)this.analyticsConfigStateProvider.get(), 
        (CurrentSegmentDataProcessorHelper)this.csdProcessorHelperProvider.get(), 
        (AgentEventChannel)this.agentEventChannelProvider.get(), 
        (ToggleNodePropertyHandler)this.toggleNodePropertyHandlerProvider.get(), 
        (BackendDiscoveryConfiguration)this.backendDiscoveryConfigurationProvider.get(), 
        (SocketEventManager)this.socketEventManagerProvider.get(), 
        (NewTransactionIdManager)this.idManagerProvider.get(), 
        (NewTransactionDelegate)this.transactionDelegateProvider.get(), 
        (ApiTransactionDelegate)this.apiTransactionDelegateProvider.get(), 
        (CrossAppMetricPropertyListener)this.crossAppMetricPropertyListenerProvider.get(), 
        (ServiceEndpointRegistry)this.serviceEndpointRegistryProvider.get(), 
        (AgentSelfMonitoringManager)this.agentSelfMonitoringManagerProvider.get(), 
        (OtelBridge)this.otelBridgeProvider.get(), 
        (EnrichedLogMetadataInjectionManager)this.enrichedLogMetadataInjectionManagerProvider.get());
  }
  
  /**
   * Static entry point that takes the same 52 providers, in the same order as the constructor, and
   * returns the new factory typed as Factory, so callers depend only on the interface. It adds no
   * caching or checks of its own. The constructor's assertions are the only null checks on this
   * path.
   */
  public static Factory<TransactionMonitoringService> create(Provider<IAgentDelegate> agentDelegateProvider, Provider<BTDataLifecycleManager> lifecycleManagerProvider, Provider<CustomRuleApplier> customRuleApplierProvider, Provider<CustomActivityRuleApplier> customActivityRuleApplierProvider, Provider<EUMRuleApplier> eumRuleApplierProvider, Provider<AsyncCorrelationADDRepository> asyncCorrelationADDRepositoryProvider, Provider<ITransactionSnapshotService> snapshotServiceProvider, Provider<IBCIEngineService> bciEngineProvider, Provider<BCIFixerService> bciFixerServiceProvider, Provider<DynamicRulesManager> dynamicRulesManagerProvider, Provider<IConfigManager> configManagerProvider, Provider<IAgentSchedulerManager> schedulerManagerProvider, Provider<AsyncInstrumentationStrategy> asyncInstrumentationStrategyProvider, Provider<IAgentProperties> agentPropertiesProvider, Provider<ETELatencyCorrelationDelegator> eteLatencyCorrDelegatorProvider, Provider<AsyncPayloadContextMap> asyncPayloadContextMapProvider, Provider<SqlCacheHolder> sqlCacheHolderProvider, Provider<ComponentMetricReporter> componentMetricReporterProvider, Provider<TransactionMetricReporter> transactionMetricReporterProvider, Provider<ApplicationMetricReporter> applicationMetricReporterProvider, Provider<TransactionConfigChannel> transactionConfigChannelProvider, Provider<IAgentEventDataHandler> agentEventDataHandlerProvider, Provider<ExitPointDelegateContainer> delegateContainerProvider, Provider<InlineTemplateManager> inlineTemplateManagerProvider, Provider<EntryPointDelegateContainer> entryPointDelegateContainerProvider, Provider<IMBeanRegistrationManager> mBeanRegistrationManagerProvider, Provider<IAgentDisableManager> agentDisableManagerProvider, Provider<DevModeConfig> devModeConfigProvider, Provider<BackendDataCache> backendDataCacheProvider, Provider<EventHandler> eventHandlerProvider, Provider<IMetricHandler> metricHandlerProvider, Provider<BTOverflowCounter> btOverflowCounterProvider, Provider<BusinessTransactionRegistry> btRegistryProvider, Provider<BTLogger> btLoggerProvider, Provider<BTThresholdCalculator> btThresholdCalculatorProvider, Provider<ErrorMonitor> errorMonitorProvider, Provider<ThreadLocalManager> threadLocalManagerProvider, Provider<SegmentManager> segmentManagerProvider, Provider<AnalyticsConfigState> analyticsConfigStateProvider, Provider<CurrentSegmentDataProcessorHelper> csdProcessorHelperProvider, Provider<AgentEventChannel> agentEventChannelProvider, Provider<ToggleNodePropertyHandler> toggleNodePropertyHandlerProvider, Provider<BackendDiscoveryConfiguration> backendDiscoveryConfigurationProvider, Provider<SocketEventManager> socketEventManagerProvider, Provider<NewTransactionIdManager> idManagerProvider, Provider<NewTransactionDelegate> transactionDelegateProvider, Provider<ApiTransactionDelegate> apiTransactionDelegateProvider, Provider<CrossAppMetricPropertyListener> crossAppMetricPropertyListenerProvider, Provider<ServiceEndpointRegistry> serviceEndpointRegistryProvider, Provider<AgentSelfMonitoringManager> agentSelfMonitoringManagerProvider, Provider<OtelBridge> otelBridgeProvider, Provider<EnrichedLogMetadataInjectionManager> enrichedLogMetadataInjectionManagerProvider) {
    // Forwards each parameter to the constructor parameter with the same name and position.
    // Adding, removing or reordering a dependency of the service means changing the field list,
    // the constructor, get and this call together, with their order kept identical.
    return new TransactionMonitoringService_Factory(agentDelegateProvider, lifecycleManagerProvider, customRuleApplierProvider, customActivityRuleApplierProvider, eumRuleApplierProvider, asyncCorrelationADDRepositoryProvider, snapshotServiceProvider, bciEngineProvider, bciFixerServiceProvider, dynamicRulesManagerProvider, configManagerProvider, schedulerManagerProvider, asyncInstrumentationStrategyProvider, agentPropertiesProvider, eteLatencyCorrDelegatorProvider, asyncPayloadContextMapProvider, sqlCacheHolderProvider, componentMetricReporterProvider, transactionMetricReporterProvider, applicationMetricReporterProvider, transactionConfigChannelProvider, agentEventDataHandlerProvider, delegateContainerProvider, inlineTemplateManagerProvider, entryPointDelegateContainerProvider, mBeanRegistrationManagerProvider, agentDisableManagerProvider, devModeConfigProvider, backendDataCacheProvider, eventHandlerProvider, metricHandlerProvider, btOverflowCounterProvider, btRegistryProvider, btLoggerProvider, btThresholdCalculatorProvider, errorMonitorProvider, threadLocalManagerProvider, segmentManagerProvider, analyticsConfigStateProvider, csdProcessorHelperProvider, agentEventChannelProvider, toggleNodePropertyHandlerProvider, backendDiscoveryConfigurationProvider, socketEventManagerProvider, idManagerProvider, transactionDelegateProvider, apiTransactionDelegateProvider, crossAppMetricPropertyListenerProvider, serviceEndpointRegistryProvider, agentSelfMonitoringManagerProvider, otelBridgeProvider, enrichedLogMetadataInjectionManagerProvider);
  }
}
