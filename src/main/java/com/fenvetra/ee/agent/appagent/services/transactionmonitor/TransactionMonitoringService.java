package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.kernel.AgentEventChannel;
import com.fenvetra.ee.agent.appagent.kernel.config.IAgentDisableManager;
import com.fenvetra.ee.agent.appagent.kernel.controller.events.EventHandler;
import com.fenvetra.ee.agent.appagent.kernel.custom.interceptors.CustomRuleApplier;
import com.fenvetra.ee.agent.appagent.kernel.nonboot.spi.IAgentDelegate;
import com.fenvetra.ee.agent.appagent.kernel.nonboot.spi.IMetricHandler;
import com.fenvetra.ee.agent.appagent.kernel.spi.IAgentProperties;
import com.fenvetra.ee.agent.appagent.kernel.spi.IAgentService;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.appagent.kernel.spi.IServiceContext;
import com.fenvetra.ee.agent.appagent.kernel.spi.IServicePropertyListener;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.IServiceConfig;
import com.fenvetra.ee.agent.appagent.kernel.spi.exception.ConfigException;
import com.fenvetra.ee.agent.appagent.kernel.spi.exception.ServiceStartException;
import com.fenvetra.ee.agent.appagent.kernel.spi.exception.ServiceStopException;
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
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ITransactionIdManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.NewTransactionIdManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.OtelBridge;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ToggleNodePropertyHandler;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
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
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.resolution.BackendResolutionDelegate;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.resolution.NodeResolutionBackendResolver;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.xml.TransactionConfigChannel;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.ErrorMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum.EUMRuleApplier;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.instrumentation.DynamicRulesManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.cache.SqlCacheHolder;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.network.socketevents.SocketEventManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IEntryPointDelegate;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IExitPointDelegate;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IHeapCountController;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.serviceendpoints.ServiceEndpointRegistry;
import com.fenvetra.ee.agent.configuration.spi.IAgentSchedulerManager;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.util.javaspecific.collections.ADConcurrentHashMap;
import com.fenvetra.ee.util.selfmonitoring.AgentSelfMonitoringManager;
import com.fenvetra.ee.util.string.StringOperations;

import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * The transaction monitoring service: it owns the node's TransactionMonitor (reachable statically,
 * because interceptors and the proxy reach it from code the injector does not build), hands it its
 * dependencies, sets up the entry and exit point delegates of the agent type and starts them, and
 * answers the static questions the interceptors ask (component id, entry point delegate of a type,
 * generic exit point delegates, correlation settings).
 *
 * Lifecycle as driven by the kernel: setServiceContext, configure (dependencies, delegates,
 * properties), start (boot monitor, rule appliers, delegates), allServicesStarted, hotDisable /
 * hotEnable, stop.
 */
@Singleton
public class TransactionMonitoringService implements IAgentService, IServicePropertyListener
{
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.TransactionMonitoringService");

    public static final String SERVICE_NAME = "TransactionMonitoringService";

    static final String USE_NEW_ASYNC_CORRELATION = "use-new-async-correlation";
    static final String REPORT_ASYNC_PROCESSING_TIME = "report-async-processing-time";
    static final String CHECK_BT_EXCLUDE_RULES_EARLY = "check-bt-exclude-rules-early";
    static final String SUPPORT_CROSS_APP_CORRELATION = "support-cross-app-correlation";
    static final String BCI_ALLOWED = "enable-bci";

    /** The node's transaction monitor; one per class loader, created with the class. */
    private static final TransactionMonitor transactionMonitor = new TransactionMonitor();

    /**
     * Set in the constructor and again in setServiceContext. The most recently built service wins,
     * and static accessors read it as null before then.
     */
    private static volatile TransactionMonitoringService instance;

    /** Whether correlation headers carry the thread call chains of async segments (tcop/tcip). */
    public static volatile boolean useNewAsyncCorrelation = true;

    /** Whether the time an async message waited before processing is reported. */
    public static volatile boolean shouldReportAsyncProcessingTime = true;

    /**
     * Static, so interceptors can read these through the static accessors without a service
     * reference.
     */
    private static volatile boolean checkBTExcludeRulesEarly = false;
    private static volatile boolean supportCrossAppCorrelation = true;
    /**
     * Stays true until something reports otherwise through the setter.
     */
    private static volatile boolean nodeConfDirectoryExist = true;

    private final IAgentDelegate agentDelegate;
    private final BTDataLifecycleManager lifecycleManager;
    private final CustomRuleApplier customRuleApplier;
    private final CustomActivityRuleApplier customActivityRuleApplier;
    private final EUMRuleApplier eumRuleApplier;
    private final AsyncCorrelationADDRepository asyncCorrelationADDRepository;
    private final ITransactionSnapshotService snapshotService;
    private final IBCIEngineService bciEngine;
    private final BCIFixerService bciFixerService;
    private final DynamicRulesManager dynamicRulesManager;
    private final IConfigManager configManager;
    private final IAgentSchedulerManager schedulerManager;
    private final AsyncInstrumentationStrategy asyncInstrumentationStrategy;
    private final IAgentProperties agentProperties;
    private final ETELatencyCorrelationDelegator eteLatencyCorrDelegator;
    private final AsyncPayloadContextMap asyncPayloadContextMap;
    private final SqlCacheHolder sqlCacheHolder;
    private final ComponentMetricReporter componentMetricReporter;
    private final TransactionMetricReporter transactionMetricReporter;
    private final ApplicationMetricReporter applicationMetricReporter;
    private final TransactionConfigChannel transactionConfigChannel;
    private final IAgentEventDataHandler agentEventDataHandler;
    private final ExitPointDelegateContainer exitPointDelegateContainer;
    private final InlineTemplateManager inlineTemplateManager;
    private final EntryPointDelegateContainer entryPointDelegateContainer;
    private final IMBeanRegistrationManager mBeanRegistrationManager;
    private final IAgentDisableManager agentDisableManager;
    private final DevModeConfig devModeConfig;
    private final BackendDataCache backendDataCache;
    private final EventHandler eventHandler;
    private final IMetricHandler metricHandler;
    private final BTOverflowCounter btOverflowCounter;
    private final BusinessTransactionRegistry btRegistry;
    private final BTLogger btLogger;
    private final BTThresholdCalculator btThresholdCalculator;
    private final ErrorMonitor errorMonitor;
    private final ThreadLocalManager threadLocalManager;
    private final SegmentManager segmentManager;
    private final AnalyticsConfigState analyticsConfigState;
    private final CurrentSegmentDataProcessorHelper csdProcessorHelper;
    private final AgentEventChannel agentEventChannel;
    private final ToggleNodePropertyHandler toggleNodePropertyHandler;
    private final BackendDiscoveryConfiguration backendDiscoveryConfiguration;
    private final SocketEventManager socketEventManager;
    private final NewTransactionIdManager idManager;
    private final NewTransactionDelegate transactionDelegate;
    private final ApiTransactionDelegate apiTransactionDelegate;
    private final CrossAppMetricPropertyListener crossAppMetricPropertyListener;
    private final ServiceEndpointRegistry serviceEndpointRegistry;
    private final AgentSelfMonitoringManager agentSelfMonitoringManager;
    private final OtelBridge otelBridge;
    private final EnrichedLogMetadataInjectionManager enrichedLogMetadataInjectionManager;

    /** Entry point delegates by entry point type string (SERVLET, POJO, WEB, PYTHON_WEB...). */
    private final ADConcurrentHashMap<String, IEntryPointDelegate> entryPointDelegates = new ADConcurrentHashMap<String, IEntryPointDelegate>();
    /** Generic (pluggable) exit point delegates by generic exit type name. */
    private final ADConcurrentHashMap<String, IExitPointDelegate> genericExitPointDelegates = new ADConcurrentHashMap<String, IExitPointDelegate>();
    /** Exit point delegates indexed by TransactionExitPointType ordinal. */
    private volatile IExitPointDelegate[] exitPointDelegates = new IExitPointDelegate[0];

    private volatile IServiceContext serviceContext;
    private volatile IHeapCountController heapCountController;
    private volatile ITransactionMonitorInfoProvider infoProvider;
    /**
     * Read only from the configuration properties at configure. It is not in the list registered
     * for live changes.
     */
    private volatile boolean bciAllowed = true;
    private volatile boolean started;

    @Inject
    public TransactionMonitoringService(IAgentDelegate agentDelegate, BTDataLifecycleManager lifecycleManager, CustomRuleApplier customRuleApplier,
                                        CustomActivityRuleApplier customActivityRuleApplier, EUMRuleApplier eumRuleApplier,
                                        AsyncCorrelationADDRepository asyncCorrelationADDRepository, ITransactionSnapshotService snapshotService,
                                        IBCIEngineService bciEngine, BCIFixerService bciFixerService, DynamicRulesManager dynamicRulesManager,
                                        IConfigManager configManager, IAgentSchedulerManager schedulerManager,
                                        AsyncInstrumentationStrategy asyncInstrumentationStrategy, IAgentProperties agentProperties,
                                        ETELatencyCorrelationDelegator eteLatencyCorrDelegator, AsyncPayloadContextMap asyncPayloadContextMap,
                                        SqlCacheHolder sqlCacheHolder, ComponentMetricReporter componentMetricReporter,
                                        TransactionMetricReporter transactionMetricReporter, ApplicationMetricReporter applicationMetricReporter,
                                        TransactionConfigChannel transactionConfigChannel, IAgentEventDataHandler agentEventDataHandler,
                                        ExitPointDelegateContainer delegateContainer, InlineTemplateManager inlineTemplateManager,
                                        EntryPointDelegateContainer entryPointDelegateContainer, IMBeanRegistrationManager mBeanRegistrationManager,
                                        IAgentDisableManager agentDisableManager, DevModeConfig devModeConfig, BackendDataCache backendDataCache,
                                        EventHandler eventHandler, IMetricHandler metricHandler, BTOverflowCounter btOverflowCounter,
                                        BusinessTransactionRegistry btRegistry, BTLogger btLogger, BTThresholdCalculator btThresholdCalculator,
                                        ErrorMonitor errorMonitor, ThreadLocalManager threadLocalManager, SegmentManager segmentManager,
                                        AnalyticsConfigState analyticsConfigState, CurrentSegmentDataProcessorHelper csdProcessorHelper,
                                        AgentEventChannel agentEventChannel, ToggleNodePropertyHandler toggleNodePropertyHandler,
                                        BackendDiscoveryConfiguration backendDiscoveryConfiguration, SocketEventManager socketEventManager,
                                        NewTransactionIdManager idManager, NewTransactionDelegate transactionDelegate,
                                        ApiTransactionDelegate apiTransactionDelegate, CrossAppMetricPropertyListener crossAppMetricPropertyListener,
                                        ServiceEndpointRegistry serviceEndpointRegistry, AgentSelfMonitoringManager agentSelfMonitoringManager,
                                        OtelBridge otelBridge, EnrichedLogMetadataInjectionManager enrichedLogMetadataInjectionManager)
    {
        this.agentDelegate = agentDelegate;
        this.lifecycleManager = lifecycleManager;
        this.customRuleApplier = customRuleApplier;
        this.customActivityRuleApplier = customActivityRuleApplier;
        this.eumRuleApplier = eumRuleApplier;
        this.asyncCorrelationADDRepository = asyncCorrelationADDRepository;
        this.snapshotService = snapshotService;
        this.bciEngine = bciEngine;
        this.bciFixerService = bciFixerService;
        this.dynamicRulesManager = dynamicRulesManager;
        this.configManager = configManager;
        this.schedulerManager = schedulerManager;
        this.asyncInstrumentationStrategy = asyncInstrumentationStrategy;
        this.agentProperties = agentProperties;
        this.eteLatencyCorrDelegator = eteLatencyCorrDelegator;
        this.asyncPayloadContextMap = asyncPayloadContextMap;
        this.sqlCacheHolder = sqlCacheHolder;
        this.componentMetricReporter = componentMetricReporter;
        this.transactionMetricReporter = transactionMetricReporter;
        this.applicationMetricReporter = applicationMetricReporter;
        this.transactionConfigChannel = transactionConfigChannel;
        this.agentEventDataHandler = agentEventDataHandler;
        this.exitPointDelegateContainer = delegateContainer;
        this.inlineTemplateManager = inlineTemplateManager;
        this.entryPointDelegateContainer = entryPointDelegateContainer;
        this.mBeanRegistrationManager = mBeanRegistrationManager;
        this.agentDisableManager = agentDisableManager;
        this.devModeConfig = devModeConfig;
        this.backendDataCache = backendDataCache;
        this.eventHandler = eventHandler;
        this.metricHandler = metricHandler;
        this.btOverflowCounter = btOverflowCounter;
        this.btRegistry = btRegistry;
        this.btLogger = btLogger;
        this.btThresholdCalculator = btThresholdCalculator;
        this.errorMonitor = errorMonitor;
        this.threadLocalManager = threadLocalManager;
        this.segmentManager = segmentManager;
        this.analyticsConfigState = analyticsConfigState;
        this.csdProcessorHelper = csdProcessorHelper;
        this.agentEventChannel = agentEventChannel;
        this.toggleNodePropertyHandler = toggleNodePropertyHandler;
        this.backendDiscoveryConfiguration = backendDiscoveryConfiguration;
        this.socketEventManager = socketEventManager;
        this.idManager = idManager;
        this.transactionDelegate = transactionDelegate;
        this.apiTransactionDelegate = apiTransactionDelegate;
        this.crossAppMetricPropertyListener = crossAppMetricPropertyListener;
        this.serviceEndpointRegistry = serviceEndpointRegistry;
        this.agentSelfMonitoringManager = agentSelfMonitoringManager;
        this.otelBridge = otelBridge;
        this.enrichedLogMetadataInjectionManager = enrichedLogMetadataInjectionManager;
        // Published before any lifecycle call, so static accessors work as soon as the injector
        // has built the service.
        instance = this;
    }

    //region kernel lifecycle
    public String getName()
    {
        return SERVICE_NAME;
    }

    public void setServiceContext(IServiceContext serviceContext)
    {
        this.serviceContext = serviceContext;
        instance = this;
    }

    /**
     * Hands the transaction monitor its dependencies, reads the service properties and sets up the
     * delegates of this agent type.
     */
    public void configure(IServiceConfig serviceConfig) throws ConfigException
    {
        // Dependencies must be in place before initialize, which sets the monitor up with them.
        transactionMonitor.initializeInjectedDependencies(bciEngine, configManager, sqlCacheHolder, snapshotService, idManager,
                agentProperties, componentMetricReporter, transactionMetricReporter, applicationMetricReporter,
                asyncCorrelationADDRepository, devModeConfig, backendDataCache, eventHandler, schedulerManager,
                agentEventDataHandler, metricHandler, asyncPayloadContextMap, btOverflowCounter, btRegistry, btLogger,
                btThresholdCalculator, errorMonitor, threadLocalManager, segmentManager, asyncInstrumentationStrategy,
                analyticsConfigState, csdProcessorHelper, agentEventChannel, toggleNodePropertyHandler,
                backendDiscoveryConfiguration, socketEventManager, crossAppMetricPropertyListener, agentSelfMonitoringManager,
                otelBridge, enrichedLogMetadataInjectionManager);
        transactionMonitor.initialize(serviceContext);

        // A null serviceConfig reads no properties and passes null to the delegates' init.
        Map<String, String> properties = serviceConfig == null ? null : serviceConfig.getConfigProperties();
        // Properties are read before the delegates are set up and before the monitor is
        // configured, so both see the values.
        readProperties(properties);

        // Delegates are collected before the config channel is configured, because the channel is
        // handed the filled entry point map.
        setupDelegates(serviceConfig);
        if (transactionConfigChannel != null)
        {
            transactionConfigChannel.configure(entryPointDelegates, configManager);
        }
        transactionMonitor.configure(serviceConfig);

        // The transaction registry used for backend resolution exists only after the initialize
        // call above.
        if (configManager != null)
        {
            // the controller's configuration answers say where the node's backends resolve to
            BackendResolutionDelegate backendResolution = new BackendResolutionDelegate(
                    new NodeResolutionBackendResolver(transactionMonitor.getTransactionRegistry().getExitCallRegistry()));
            transactionMonitor.setBackendResolutionDelegate(backendResolution);
            configManager.registerConfigDataChangeListener("BackendResolutionDelegate", backendResolution);
            // Only these four properties are followed live; enable-bci is read once at configure.
            configManager.registerConfigPropertyChangeListener(SERVICE_NAME, new String[]{USE_NEW_ASYNC_CORRELATION,
                    REPORT_ASYNC_PROCESSING_TIME, CHECK_BT_EXCLUDE_RULES_EARLY, SUPPORT_CROSS_APP_CORRELATION}, this);
        }
    }

    /**
     * Collects the delegates of this agent type: the Java agent's from the containers, the native
     * agents' from the agent delegate, and gives every entry point delegate the service config.
     */
    void setupDelegates(IServiceConfig serviceConfig)
    {
        if (entryPointDelegateContainer != null)
        {
            for (IEntryPointDelegate delegate : entryPointDelegateContainer.getEntryPointDelegates())
            {
                // Keyed by the delegate's type string. A later delegate of the same type replaces
                // an earlier one.
                entryPointDelegates.put(delegate.getEntryPointTypeString(), delegate);
            }
        }
        if (exitPointDelegateContainer != null)
        {
            // The container's array itself is used, not a copy, so slots the agent delegate fills
            // below land in it.
            exitPointDelegates = exitPointDelegateContainer.getExitPointDelegates();
            genericExitPointDelegates.putAll(exitPointDelegateContainer.getGenericExitPointDelegates());
        }
        if (agentDelegate != null)
        {
            // The agent delegate may add or replace delegates in the maps and array slots. It runs
            // before init, so its delegates are initialised too.
            agentDelegate.initDelegates(entryPointDelegates, exitPointDelegates, genericExitPointDelegates, transactionMonitor,
                    exitPointDelegateContainer, entryPointDelegateContainer);
        }
        // Every entry point delegate, whether from the container or the agent delegate, is
        // initialised once here.
        for (IEntryPointDelegate delegate : entryPointDelegates.values())
        {
            delegate.init(serviceConfig, configManager);
        }
        // Handed to the monitor last, so it sees the final set of exit delegates.
        transactionMonitor.setExitPointDelegates(exitPointDelegates, genericExitPointDelegates);
    }

    private void readProperties(Map<String, String> properties)
    {
        if (properties == null)
        {
            return;
        }
        // Each value keeps its current setting, which is passed as the fallback to the parser.
        useNewAsyncCorrelation = StringOperations.safeParseBoolean(properties.get(USE_NEW_ASYNC_CORRELATION), useNewAsyncCorrelation);
        shouldReportAsyncProcessingTime = StringOperations.safeParseBoolean(properties.get(REPORT_ASYNC_PROCESSING_TIME), shouldReportAsyncProcessingTime);
        checkBTExcludeRulesEarly = StringOperations.safeParseBoolean(properties.get(CHECK_BT_EXCLUDE_RULES_EARLY), checkBTExcludeRulesEarly);
        supportCrossAppCorrelation = StringOperations.safeParseBoolean(properties.get(SUPPORT_CROSS_APP_CORRELATION), supportCrossAppCorrelation);
        bciAllowed = StringOperations.safeParseBoolean(properties.get(BCI_ALLOWED), bciAllowed);
    }

    /**
     * Registers the monitor with the boot side, binds the OOTB and custom rules and starts the
     * entry and exit point delegates.
     */
    public void start() throws ServiceStartException
    {
        // The boot-side monitor is registered before any rule or delegate can raise events.
        transactionMonitor.setupBootTransactionMonitor();
        if (eumRuleApplier != null)
        {
            eumRuleApplier.start();
        }
        if (customActivityRuleApplier != null)
        {
            // Interceptors are bound before the rules are applied.
            customActivityRuleApplier.bindInterceptors();
            customActivityRuleApplier.apply();
        }
        for (IEntryPointDelegate delegate : entryPointDelegates.values())
        {
            try
            {
                // A failing delegate is logged and the others still start.
                delegate.start(dynamicRulesManager, bciEngine, snapshotService);
            }
            catch (RuntimeException e)
            {
                logger.error("Could not start entry point delegate " + delegate, e);
            }
        }
        // Typed exit delegates go first, then generic ones. Null slots are skipped in
        // startExitDelegate.
        for (IExitPointDelegate delegate : exitPointDelegates)
        {
            startExitDelegate(delegate);
        }
        for (IExitPointDelegate delegate : genericExitPointDelegates.values())
        {
            startExitDelegate(delegate);
        }
        // Set even when some delegates failed to start.
        started = true;
        logger.info("Transaction monitoring service started with entry points " + entryPointDelegates.keySet());
    }

    private void startExitDelegate(IExitPointDelegate delegate)
    {
        if (delegate == null)
        {
            return;
        }
        try
        {
            delegate.start(bciEngine, snapshotService, bciAllowed);
        }
        catch (RuntimeException e)
        {
            logger.error("Could not start exit point delegate " + delegate, e);
        }
    }

    public void allServicesStarted()
    {
    }

    public void stop() throws ServiceStopException
    {
        // Only entry point delegates are stopped here.
        for (IEntryPointDelegate delegate : entryPointDelegates.values())
        {
            try
            {
                delegate.stop();
            }
            catch (UnsupportedOperationException e)
            {
                // some delegates cannot be stopped
            }
        }
        started = false;
    }

    public void hotDisable()
    {
        // Only the monitor is told; the delegates stay as they are.
        transactionMonitor.onTransactionMonitorHotDisable();
    }

    public void hotEnable()
    {
        transactionMonitor.onTransactionMonitorHotEnable();
    }

    public void servicePropertyChanged(String serviceName, String propertyName, String newPropertyValue)
    {
        if (USE_NEW_ASYNC_CORRELATION.equals(propertyName))
        {
            // Here the fallback is the fixed default, not the current value, so an unparsable new
            // value resets the setting to that default.
            useNewAsyncCorrelation = StringOperations.safeParseBoolean(newPropertyValue, true);
        }
        else if (REPORT_ASYNC_PROCESSING_TIME.equals(propertyName))
        {
            shouldReportAsyncProcessingTime = StringOperations.safeParseBoolean(newPropertyValue, true);
        }
        else if (CHECK_BT_EXCLUDE_RULES_EARLY.equals(propertyName))
        {
            checkBTExcludeRulesEarly = StringOperations.safeParseBoolean(newPropertyValue, false);
        }
        else if (SUPPORT_CROSS_APP_CORRELATION.equals(propertyName))
        {
            supportCrossAppCorrelation = StringOperations.safeParseBoolean(newPropertyValue, true);
        }
    }

    public boolean isStarted()
    {
        return started;
    }
    //endregion

    //region instance accessors
    public TransactionMonitor getTransactionMonitorInstance()
    {
        return transactionMonitor;
    }

    public Object lookupObjectAcrossThreadsCorrelationInfo(Object correlationObject)
    {
        // Looks up continuation info that a producer tracked against the correlation object.
        return transactionMonitor.lookupObjectAcrossThreadsCorrelationInfo(correlationObject);
    }

    public ADConcurrentHashMap<String, IEntryPointDelegate> getEntryPointDelegates()
    {
        return entryPointDelegates;
    }

    public void setHeapCountController(IHeapCountController heapCountController)
    {
        this.heapCountController = heapCountController;
    }

    public void setInfoProvider(ITransactionMonitorInfoProvider infoProvider)
    {
        this.infoProvider = infoProvider;
    }
    //endregion

    //region static accessors
    public static TransactionMonitor getTransactionMonitor()
    {
        return transactionMonitor;
    }

    public static TransactionMonitoringService getInstance()
    {
        return instance;
    }

    /**
     * The delegate of an entry point type, or null when the type is not set up for this agent.
     */
    public static IEntryPointDelegate getEntryPointDelegate(String entryPointType)
    {
        TransactionMonitoringService service = instance;
        if (service == null || entryPointType == null)
        {
            return null;
        }
        return service.entryPointDelegates.get(entryPointType);
    }

    public static ADConcurrentHashMap<String, IExitPointDelegate> getGenericExitPointDelegates()
    {
        TransactionMonitoringService service = instance;
        // Before any service exists, each call returns a new empty map, and anything put into it
        // is lost.
        return service == null ? new ADConcurrentHashMap<String, IExitPointDelegate>() : service.genericExitPointDelegates;
    }

    public static long getComponentID()
    {
        IConfigurationChannel channel = transactionMonitor.getConfigChannel();
        // Gives 0 until the monitor has a configuration channel.
        return channel == null ? 0L : channel.getComponentID();
    }

    public static String getComponentIDString()
    {
        IConfigurationChannel channel = transactionMonitor.getConfigChannel();
        // Gives null until the monitor has a configuration channel.
        return channel == null ? null : channel.getComponentIDString();
    }

    public static boolean checkBTexcludeRulesEarly()
    {
        return checkBTExcludeRulesEarly;
    }

    public static boolean isSupportCrossAppCorrelation()
    {
        return supportCrossAppCorrelation;
    }

    public static ETELatencyCorrelationDelegator getEteLatencyCorrelationDelegator()
    {
        TransactionMonitoringService service = instance;
        // These static accessors return null until a service instance exists.
        return service == null ? null : service.eteLatencyCorrDelegator;
    }

    public static ITransactionIdManager getTransactionIdManager()
    {
        TransactionMonitoringService service = instance;
        return service == null ? null : service.idManager;
    }

    /**
     * The delegate the agent API's transaction demarcation goes through.
     */
    public static NewTransactionDelegate getTransactionDelegate()
    {
        TransactionMonitoringService service = instance;
        return service == null ? null : service.transactionDelegate;
    }

    public static IHeapCountController getHeapCountController()
    {
        TransactionMonitoringService service = instance;
        return service == null ? null : service.heapCountController;
    }

    public static ITransactionMonitorInfoProvider getInfoProvider()
    {
        TransactionMonitoringService service = instance;
        return service == null ? null : service.infoProvider;
    }

    public static TransactionConfigChannel getConfigurationChannel()
    {
        TransactionMonitoringService service = instance;
        return service == null ? null : service.transactionConfigChannel;
    }

    public static void setNodeConfDirectoryExist(boolean exists)
    {
        // Static, so it can be set before any service is built.
        nodeConfDirectoryExist = exists;
    }

    public static boolean isNodeConfDirectoryExist()
    {
        return nodeConfDirectoryExist;
    }
    //endregion
}
