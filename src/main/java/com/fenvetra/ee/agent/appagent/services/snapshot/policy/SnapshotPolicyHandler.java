/*
 * Decides for each business transaction whether a snapshot is taken, starts call stack sampling
 * for it, finishes it, and passes finished snapshots and stall records to the request segment data
 * reporter and queue. configure must run before the rest: it builds the call graph filtering
 * config, the ordered list of snapshot policies and the snapshot count tracker, and the other
 * methods read those fields. Policies are asked in list order and the first that triggers wins,
 * while the count tracker checks global limits and is told when snapshots start and end. The
 * policy list is copy-on-write: hot paths iterate a volatile published list, and defineNewPolicy
 * and removePolicy change a master copy under its lock and then republish it. Node properties can
 * change the sampling scheduler, the minimum segment time and call graph consolidation at runtime.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot.policy;

import com.fenvetra.ee.agent.appagent.kernel.AgentDelegateFactory;
import com.fenvetra.ee.agent.appagent.kernel.AgentKernel;
import com.fenvetra.ee.agent.appagent.kernel.config.acnp.NodeProperty;
import com.fenvetra.ee.agent.appagent.kernel.config.acnp.NodePropertyListener;
import com.fenvetra.ee.agent.appagent.kernel.controller.events.EventHandler;
import com.fenvetra.ee.agent.appagent.kernel.nonboot.spi.IServiceConfigListener;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.appagent.services.ThreadLocalManager;
import com.fenvetra.ee.agent.appagent.services.analytics.IAnalyticsCollector;
import com.fenvetra.ee.agent.appagent.services.snapshot.Snapshot;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotCluster;
import com.fenvetra.ee.agent.appagent.services.snapshot.callstack.CallGraphConfigHandler;
import com.fenvetra.ee.agent.appagent.services.snapshot.callstack.CallGraphFilteringConfig;
import com.fenvetra.ee.agent.appagent.services.snapshot.callstack.ISnapshotCountTracker;
import com.fenvetra.ee.agent.appagent.services.snapshot.callstack.Pre3Dot6SnapshotCountTracker;
import com.fenvetra.ee.agent.appagent.services.snapshot.callstack.RootNode;
import com.fenvetra.ee.agent.appagent.services.snapshot.callstack.SnapshotCountTracker;
import com.fenvetra.ee.agent.appagent.services.snapshot.nonboot.spi.ITransactionSnapshotService;
import com.fenvetra.ee.agent.appagent.services.snapshot.rsd.RequestSegmentDataProcessor;
import com.fenvetra.ee.agent.appagent.services.snapshot.rsd.RequestSegmentDataQueue;
import com.fenvetra.ee.agent.appagent.services.snapshot.rsd.RequestSegmentDataReporter;
import com.fenvetra.ee.agent.appagent.services.snapshot.sla.DiagnosticSessionSnapshotPolicy;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AnalyticsConfigState;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.BusinessTransactionRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentSegmentData;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.DevModeConfig;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IMatchPointPayload;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IRequestDataGatherer;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.OtelBridge;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.RequestCounter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.DataGathererConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.xml.TransactionConfigChannel;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.diagnostics.userdata.HTTPDataGatherer;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.diagnostics.userdata.WebServiceDataGatherer;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.ServletRequest;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.AgentBusinessTransaction;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ComponentLink;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ComponentLinkHelper;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentRequestContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IRequestDataStore;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.spi.IErrorObject;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.SOAPPayload;
import com.fenvetra.ee.agent.configuration.spi.IAgentSchedulerManager;
import com.fenvetra.ee.agent.debug.AgentDebugEventSender;
import com.fenvetra.ee.agent.debug.events.AgentDebugSnapshotEvent;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.scrub.SensitiveDataScrubber;
import com.fenvetra.ee.agent.util.thread.ThreadUtil;
import com.fenvetra.ee.controller.api.dto.NameValuePair;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.ProcessSnapshotData;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.RequestSegmentData;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.RequestUserExperience;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotPolicy;
import com.fenvetra.ee.rest.controller.request.BTConfigurations;
import com.fenvetra.ee.rest.controller.request.spi.IAppAgentConfigurationRequest;
import com.fenvetra.ee.util.clock.ClockUtils;
import com.fenvetra.ee.util.collections.CollectionHelper;
import com.fenvetra.ee.util.enums.EnumHelper;
import com.fenvetra.ee.util.properties.PropertyReader;
import com.fenvetra.ee.util.spi.IAgentScheduledThreadPoolExecutor;
import com.fenvetra.ee.util.string.StringOperations;
import com.fenvetra.ee.util.system.SystemUtilsTranslateable;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * One shared instance, registered as a node property listener under this id, so the annotated
 * setters below can be driven by node properties; as a service config listener it hands BT
 * configurations to every policy.
 */
@Singleton
@NodePropertyListener(id = "SnapshotPolicyHandler")
public class SnapshotPolicyHandler implements IServiceConfigListener {
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.snapshot.SnapshotPolicyHandler");

    //wait for some time. sleep for some interval and then check again.
    private static final long MAX_SHUTDOWN_SNAPSHOT_DELAY_MILLIS = 10L * 1000;
    /**
     * processSnapshotsAndSend polls the in-flight count every 500 ms until the 10 second bound
     * passes, so shutdown waits through at most about 20 sleeps.
     */
    private static final int SLEEP_INTERVAL = 500;
    /**
     * Read once from the agent delegate when the class loads; used as both thread ID and thread
     * name in segment data when the transaction context has no owner thread.
     */
    private static final String NOT_ASSIGNED_TO_THREAD_MESSAGE = AgentDelegateFactory.getAgentDelegate().getDefaultMessageForThread();

    /**
     * Read without locking by every snapshot decision and iterated in order, so list position is
     * priority; it is only ever replaced with a new list, never changed after it is published.
     */
    private volatile List<ISnapshotPolicy> snapshotPolicies;
    /**
     * Mutable master copy behind snapshotPolicies, and also the lock for defineNewPolicy and
     * removePolicy; it is assigned in configure, so those methods need configure to have run.
     */
    private List<ISnapshotPolicy> snapshotPoliciesMaster; 
    /**
     * Built in configure and shared by the CallGraphConfigHandler, the diagnostic session policy
     * and every call stack sampling start, so config updates reach in-flight and future snapshots
     * through this one object.
     */
    private CallGraphFilteringConfig callGraphFilteringConfig;
    /**
     * Also sits in the policy list; it is kept here too so serviceConfigChanged can pass BT rule
     * diagnostic sessions to it directly.
     */
    private DiagnosticSessionSnapshotPolicy diagnosticSessionPolicy;

    private final TransactionConfigChannel transactionConfigChannel;
    private final IConfigurationChannel configChannel;
    private final EventHandler eventHandler;
    private final IAgentSchedulerManager schedulerManager;
    private final IConfigManager configManager;
    private final SensitiveDataScrubber scrubber;
    private final BusinessTransactionRegistry btRegistry;
    private final ThreadLocalManager tlm;
    private final AnalyticsConfigState analyticsConfigState;
    private final DevModeConfig devModeConfig;

    // RSD related
    private final RequestSegmentDataReporter rsdReporter;
    /**
     * Copies data from the gatherers into the stall records built by reportStallRSD.
     */
    private final RequestSegmentDataProcessor rsdProcessor;
    /**
     * Receives snapshots through addSnapshotInRSDQueue and is turned on and off together with the
     * reporter.
     */
    private final RequestSegmentDataQueue rsdQueue;
    /**
     * Only stored here and handed out through getOtelBridge.
     */
    private final OtelBridge otelBridge;

    // Snapshot optimization related
    private final SnapshotMetricHolder metricHolder;
    /**
     * Volatile because switchSnapshotStyle swaps the tracker at runtime while request threads call
     * through it.
     */
    private volatile ISnapshotCountTracker snapshotCountTracker;
    /**
     * Starts from a system property, default true, and is later changed through the node property
     * setter; it picks the scheduler in getSampleScheduler and is passed to each sampling start.
     */
    private volatile boolean coalescedCallStackSampling = SystemUtilsTranslateable.getBooleanProperty("coalesced-cg-generation", true);
    private volatile boolean enableCallgraphConsolidation = true;
    /**
     * Values above zero make getSnapshotProcessor return a trimmer; zero or below leaves the
     * choice to the consolidation flag.
     */
    private volatile int minSegmentTime;

    /**
     * Taken from the kernel once and passed to each new CallGraphFilteringConfig.
     */
    private final String logsDir;
    private final ErrorSnapshotPolicyHelper errorSnapshotPolicyHelper;

    /**
     * Stores the injected collaborators, sets the default minimum segment time, and registers for
     * config property changes; the policies and the tracker do not exist until configure runs.
     */
    @Inject
    public SnapshotPolicyHandler(AgentKernel agentKernel,
                                 TransactionConfigChannel transactionConfigChannel,
                                 IConfigurationChannel configChannel,
                                 EventHandler eventHandler,
                                 IAgentSchedulerManager schedulerManager,
                                 IConfigManager configManager,
                                 SensitiveDataScrubber scrubber,
                                 BusinessTransactionRegistry btRegistry,
                                 ThreadLocalManager tlm,
                                 AnalyticsConfigState analyticsConfigState,
                                 DevModeConfig devModeConfig,
                                 RequestSegmentDataQueue rsdQueue,
                                 RequestSegmentDataProcessor rsdProcessor,
                                 RequestSegmentDataReporter rsdReporter,
                                 SnapshotMetricHolder metricHolder,
                                 ErrorSnapshotPolicyHelper errorSnapshotPolicyHelper,
                                 OtelBridge otelBridge) {
        this.transactionConfigChannel = transactionConfigChannel;
        this.configChannel = configChannel;
        this.eventHandler = eventHandler;
        this.schedulerManager = schedulerManager;
        this.configManager = configManager;
        this.scrubber = scrubber;
        this.btRegistry = btRegistry;
        this.tlm = tlm;
        this.analyticsConfigState = analyticsConfigState;
        this.devModeConfig = devModeConfig;

        this.rsdQueue = rsdQueue;
        this.rsdProcessor = rsdProcessor;
        this.rsdReporter = rsdReporter;

        this.metricHolder = metricHolder;
        this.logsDir = agentKernel.getLogsDir();
        this.errorSnapshotPolicyHelper = errorSnapshotPolicyHelper;
        this.otelBridge = otelBridge;

        // A system property gives the default minimum segment time, with 5 ms as the fallback
        // value; the minimum-segment-time node property can later overwrite it.
        String property = System.getProperty("appdynamics.default.minimum.segment.time");
        this.minSegmentTime = StringOperations.safeParseInteger(property, 5);
        logger.info("Default minimum segment time is " + this.minSegmentTime + " milliseconds");

        // Registering in the constructor means the property setters may run before configure; they
        // only write volatile fields and never touch the tracker, so that order works.
        configManager.registerConfigPropertyChangeListener(this);
    }

    /**
     * Null until configure has run.
     */
    public CallGraphFilteringConfig getCallGraphFilteringConfig() {
        return this.callGraphFilteringConfig;
    }

    public boolean isCoalescedCallStackSampling() {
        return this.coalescedCallStackSampling;
    }

    /**
     * Goes through switchCallStackSamplingPolicy so that only a real change is logged at info
     * level.
     */
    @NodeProperty(key = "coalesced-cg-generation", description = "Sets whether we will use coalesced call stack sampling or individual ones", defaultValue = "true")
    public void setCoalescedCallStackSampling(boolean newValue) {
        switchCallStackSamplingPolicy(newValue);
    }

    /**
     * Overwrites the value from the system property; it applies from the next getSnapshotProcessor
     * call, and processors already built keep their old value.
     */
    @NodeProperty(key = "minimum-segment-time", description = "Minimum segment running time to avoid trimming", defaultValue = "5")
    public void setMinimumSegmentTime(int minimumTimeInMillis) {
        this.minSegmentTime = minimumTimeInMillis;
    }

    /**
     * Only used when the minimum segment time is zero or below, because getSnapshotProcessor
     * checks the trimmer first.
     */
    @NodeProperty(key = "enable-callgraph-consolidation", description = "Whether to consolidate callgraph across different segments belonging to the same transaction", defaultValue = "true")
    public void setCallgraphConsolidationEnabled(boolean enabled) {
        this.enableCallgraphConsolidation = enabled;
    }


    /**
     * Configure snapshot policies, the call graph sampling rate and the packages
     * to include in call graphs.
     */
    public void configure(ITransactionSnapshotService snapshotService, PropertyReader reader) {
        // This global scheduler is shared by the occurrence and time sampling policies and the
        // count tracker, and getSnapshotProcessingScheduler returns it as well.
        IAgentScheduledThreadPoolExecutor agentScheduler = schedulerManager.getAgentGlobalScheduler();

        // common config
        int overRideSamplingFreq = reader.getIntProperty("sampling-rate", 0, logger);
        // The three call graph settings are passed as raw strings to CallGraphConfigHandler, and
        // sampling-rate defaults to 0 when it is absent.
        String samplingRateMSecs = reader.getStringProperty("callgraph-granularity-in-ms", logger);
        String showPkgInCG = reader.getStringProperty("show-packages", logger);
        String dontShowPkgInCG = reader.getStringProperty("dont-show-packages", logger);
        // Each configure call replaces the shared filtering config; the diagnostic session policy
        // built below receives this new instance.
        this.callGraphFilteringConfig = new CallGraphFilteringConfig(logsDir, overRideSamplingFreq);
        // The handler wraps the same config object and is registered below for both data and
        // property changes, so later updates change the config that samplers already hold.
        CallGraphConfigHandler callGraphConfighandler = new CallGraphConfigHandler(callGraphFilteringConfig, samplingRateMSecs, showPkgInCG, dontShowPkgInCG);

        // on-demand
        String forceOnDemand = reader.getStringProperty("on-demand-snapshots", logger);
        // The on-demand policy listens for both the on-demand-snapshots property and its own
        // configuration data, so it can be switched on or off without a new configure call.
        OnDemandSnapshotPolicy onDemandPolicy = new OnDemandSnapshotPolicy(forceOnDemand, devModeConfig);
        configManager.registerConfigPropertyChangeListener("SnapshotService", "on-demand-snapshots", onDemandPolicy);
        configManager.registerConfigDataChangeListener("snapshot-on-demand-configuration", onDemandPolicy);

        // for startup snapshot support
        boolean enableStartupPolicy = reader.getBooleanProperty("enable-startup-snapshot-policy", false, logger);
        // The startup policy is off by default and covers a window that defaults to 120 seconds;
        // it also receives later changes to its enable property.
        ApplicationStartupPolicy startupPolicy = new ApplicationStartupPolicy(configManager,
                enableStartupPolicy,
                reader.getMaxIntProperty("seconds-duration-startup-snapshots",
                                            120,
                                            logger));
        //register for future changes
        configManager.registerConfigPropertyChangeListener("SnapshotService", 
                                                            "enable-startup-snapshot-policy",
                                                             startupPolicy);
        // snapshot policy
        diagnosticSessionPolicy = new DiagnosticSessionSnapshotPolicy(configManager,
                                                                       btRegistry,
                                                                       this.callGraphFilteringConfig,
                                                                       eventHandler,
                                                                       schedulerManager.getAgentOutlierEvaluator());
        // The policy's current value is the fallback, so an absent key leaves its built-in limit
        // in place.
        diagnosticSessionPolicy.setMaxConcurrentDiagnosticSessions(reader.getIntProperty("max-concurrent-diagnostic-sessions",
                                                                diagnosticSessionPolicy.getMaxConcurrentDiagnosticSessions(),
                                                                logger));
        
        // Same pattern: without the property, the policy keeps its own default for policy
        // snapshots.
        diagnosticSessionPolicy.setEnablePolicySnapshots(reader.getBooleanProperty("enable-policy-snapshots",
                                                                diagnosticSessionPolicy.isEnablePolicySnapshots(),
                                                                logger));

        // Call graph configuration data updates the shared filtering config through the handler.
        configManager.registerConfigDataChangeListener("callgraph-configuration-service", callGraphConfighandler);

        // The four SnapshotService properties that re-run the call graph handler when they change.
        String[] callGraphProps = { "dont-show-packages", "show-packages", "callgraph-granularity-in-ms", "monitored-app-is-controller"};
        configManager.registerConfigPropertyChangeListener("SnapshotService", callGraphProps, callGraphConfighandler);

        //register with configmanager
        configManager.registerConfigDataChangeListener("snapshot-configuration", this);

        // Listen for request to send snapshot data over rsd channel
        configManager.registerConfigPropertyChangeListener("SnapshotService", "snapshot-data-request", rsdReporter);

        // List order is priority: proxyCheckIfSnapshotIsNeeded and
        // createSnapshotIfNeededForOriginatingTier stop at the first policy that triggers, so when
        // the slow in-flight policy and a diagnostic session both trigger, the slow in-flight
        // trigger is used.
        List<ISnapshotPolicy> policies = new ArrayList<ISnapshotPolicy>();

        policies.add(new SlowInflightTriggerPolicy());
        policies.add(diagnosticSessionPolicy);
        policies.add(startupPolicy);
        policies.add(onDemandPolicy);
        policies.add(new OccurrenceSamplingSnapshotPolicy(agentScheduler));
        policies.add(new TimeSamplingSnapshotPolicy(configChannel, agentScheduler));
        policies.add(new SnapshotRequestByPartnerPolicy());
        policies.add(new CrossAppSnapshotPolicy());
        // The list handed to readers and the master copy are separate lists, so a later
        // defineNewPolicy never changes a list another thread may be iterating.
        this.snapshotPolicies = policies;
        this.snapshotPoliciesMaster = new ArrayList<ISnapshotPolicy>(policies);

        // Chooses which tracker style the delegate builds; switchSnapshotStyle can change it
        // later.
        boolean usePre3Dot6StyleSnapshots = reader.getBooleanProperty("use-pre-3.6-style-snapshots", false, logger);
        // The tracker gets the scheduler, reporter, snapshot service and event service, and is
        // started at once so limits apply from the first request.
        this.snapshotCountTracker = AgentDelegateFactory.getAgentDelegate()
                .createSnapshotCountTracker(agentScheduler, rsdReporter, snapshotService, eventHandler.getEventService(), usePre3Dot6StyleSnapshots);
        logger.debugParams("Using {} 3.6 style snapshots", new Object[]{usePre3Dot6StyleSnapshots ? "pre" : "post"});
        this.snapshotCountTracker.start();

        // set it here at the very end after all snapshot policies have been set
        AgentDelegateFactory.getAgentDelegate().setSnapshotPolicyHandler(this);
    }

    /**
     * Catches Throwable, so a bad configuration is logged and not passed back to the caller; if
     * configuring the policies throws, the diagnostic session step after it is skipped for this
     * update.
     */
    @Override
    public void serviceConfigChanged(IAppAgentConfigurationRequest serviceConfigData) {
        try {
            BTConfigurations policyConfig = serviceConfigData.getBTConfigurations();
            if (policyConfig != null) {
                configurePolicies(policyConfig);
            }
            
            Map<Long, Map<Long, String[]>> btRuleDiagnosticSessions = serviceConfigData.getBTRuleDiagnosticSessions();
            // A null or empty map leaves the sessions already set up unchanged.
            if (btRuleDiagnosticSessions != null && btRuleDiagnosticSessions.size() > 0){
                diagnosticSessionPolicy.setupPolicyFailureSessions(btRuleDiagnosticSessions);
            }        
        } catch (Throwable t) {
            logger.warn("Error reading snapshot policy", t);
        }  
    }

    /**
     * Configures each policy in the currently published list; a policy added later with
     * defineNewPolicy only gets a configuration on the next change.
     */
    private void configurePolicies(BTConfigurations policyConfig) {
        for (ISnapshotPolicy policy : snapshotPolicies) {
            policy.configure(policyConfig);
        }
    }
    
    /**
     * Read-only limit check; nothing is marked as started.
     */
    public boolean isWithinGlobalSnapshotLimits(ICurrentTransactionContext tx) {
        return snapshotCountTracker.isWithinLimits(tx);
    }

    /**
     * Used when the decision is made elsewhere: the tracker counts the start only when limits
     * allow, and the transaction's enabled flag is set in both cases.
     */
    public void proxyStartSnapshot(ICurrentTransactionContext tx) {
        if (!snapshotCountTracker.isWithinLimits(tx)) {
            tx.setSnapshotEnabled(false);
            return;
        }

        snapshotCountTracker.markSnapshotStarted(tx);
        tx.setSnapshotEnabled(true);
    }

    /**
     * This can be proxied before request guid is generated so delay calls to getRequestGuid
     * until snapshot is started
     */
    public SnapshotTrigger proxyCheckIfSnapshotIsNeeded(ICurrentTransactionContext tx) {
        // The policy lookup below uses the registered BT ID, so an unregistered BT fails fast with
        // an IllegalStateException.
        if (!tx.getTransaction().isRegistered()) {
            throw new IllegalStateException("The BT should have been registered before snapshot is required");
        }

        // The request GUID is not read here, because this can run before the GUID exists.
        long registeredTransactionId = tx.getTransaction().getId();
        for (ISnapshotPolicy snapshotPolicy : snapshotPolicies) {
            SnapshotTrigger trigger = snapshotPolicy.startSnapshot(tx, registeredTransactionId);
            // A trigger that already names a policy keeps that name; otherwise it takes the name
            // of the policy that fired.
            if (trigger.isTriggerSnapshot()) {
                if (trigger.getSnapshotPolicy() == null) {
                    trigger.setSnapshotPolicy(snapshotPolicy.getName());
                }

                // The start is counted as soon as a policy fires, before any sampling begins;
                // startSnapshotIfNeeded counts only after sampling has started.
                snapshotCountTracker.markSnapshotStarted(tx);
                return trigger;
            }
        }

        logger.debug("Snapshot not needed");
        // Returns a shared empty trigger instead of null, so callers only need to check
        // isTriggerSnapshot.
        return SnapshotTrigger.EMPTY_TRIGGER;
    }

    /**
     * No limit check here; the caller has already chosen to continue the snapshot, so the start is
     * always counted.
     */
    public void proxyMarkContinuingSnapshotStarted(ICurrentTransactionContext tx) {
        snapshotCountTracker.markSnapshotStarted(tx);
    }

    /**
     * This method is applicable when policy snapshot has not been started yet. We'll call the snapshot policies to see if it needs to be triggered now.
     */
    public void startSnapshotIfNeeded(ICurrentTransactionContext tx, RootNode requestCallGraphRoot) {
        //TODO - use local limit for continuing tx as well
        if (!snapshotCountTracker.isWithinLimits(tx)) {
            // When over the limit, the snapshot is turned off and no policy is asked at all.
            tx.setSnapshotEnabled(false);

            logger.debugParams("Snapshots over limit for {}", new Object[]{tx});
            return;
        }

        // Stays false unless sampling actually starts, so the setSnapshotEnabled call at the end
        // records what really happened and not just the decision.
        boolean started = false;
        // Main decision of whether to create snapshot for this request.
        if (tx.isContinuingTransaction()) {
            // Continuing tiers follow the upstream decision or the slow in-flight flag; only
            // originating tiers ask the policies.
            started = startSnapshotIfNeededForContinuingTier(tx, requestCallGraphRoot);
        }
        else {
            logger.debugParams("Diagnostic session is not active for BT with ID {}", new Object[]{tx.getTransaction().getId()});

            // Null when no policy triggers; the snapshot is created on the context but is not
            // attached until sampling starts.
            Snapshot toStart = createSnapshotIfNeededForOriginatingTier(tx);
            if (toStart != null) {
                // Start call graph sampling
                started = toStart.startCallStackSampling(tx, requestCallGraphRoot, getSampleScheduler(),
                                                            schedulerManager.getSampleProcessor(),
                                                            snapshotCountTracker, callGraphFilteringConfig,
                                                            coalescedCallStackSampling);

                // The snapshot is attached to the transaction only when sampling started, so a
                // failed start leaves no half-built snapshot on the context.
                if (started) {
                    logger.debugParams("Snapshot started for originating tier for transaction with GUID {}", new Object[]{tx.getRequestGuidOrNull()});
                    tx.setSnapshot(toStart);
                }
            }
            else {
                logger.traceParams("Snapshot has not been created for originating tier for transaction with GUID {}", new Object[]{tx.getRequestGuidOrNull()});
            }
        }

        // The tracker counts only snapshots whose sampling really began, and
        // finishSnapshotIfNeeded later reports the matching end.
        if (started) {
            snapshotCountTracker.markSnapshotStarted(tx);
        }

        // Runs on every path after the limit check, so a transaction that no policy selects is
        // turned off explicitly.
        tx.setSnapshotEnabled(started);
    }

    /**
     * This method is invoked when initial stack sample has been taken(for coalesced call stack sampling policy case)
     */
    public void startSnapshotIfNeeded(ICurrentTransactionContext tx, ICurrentRequestContext crc, RootNode requestCallGraphRoot) {
        //TODO - use local limit for continuing tx as well
        if (!snapshotCountTracker.isWithinLimits(tx)) {
            // Same limit gate as the other overload: turns the snapshot off and asks no policy.
            tx.setSnapshotEnabled(false);
            return;
        }

        // Main decision of whether to create snapshot for this request.
        logger.debugParams("Diagnostic session is not active for BT with ID {}", new Object[]{tx.getTransaction().getId()});

        // This overload does not check for a continuing transaction and always takes the
        // originating path through the policies.
        Snapshot toStart = createSnapshotIfNeededForOriginatingTier(tx);
        boolean started = false;
        // Sampling is seeded with the initial stack and the request's start timestamp from the
        // request context, so the graph covers time before this call.
        if (toStart != null) {
            // Start call graph sampling, seeded with the initial stack sample
            started = toStart.startCallStackSampling(tx, requestCallGraphRoot, getSampleScheduler(),
                                                        schedulerManager.getSampleProcessor(),
                                                        snapshotCountTracker, callGraphFilteringConfig,
                                                        crc.getInitialStack(), crc.getStartTimeStamp(),
                                                        coalescedCallStackSampling);

            // Attaching and counting happen together and only after a successful start, which
            // keeps the tracker in line with the snapshots attached to transactions.
            if (started) {
                tx.setSnapshot(toStart);

                logger.debugParams("Snapshot started for originating tier for transaction with GUID {}", new Object[]{tx.getRequestGuidOrNull()});
                snapshotCountTracker.markSnapshotStarted(tx);
            }
        }
        else {
            logger.traceParams("Snapshot has not been created for originating tier for transaction {}", new Object[]{tx});
        }

        tx.setSnapshotEnabled(started);
    }

    /**
     * No policy is asked here: an upstream-enabled snapshot continues under the CONTINUING policy,
     * otherwise a slow in-flight request gets an in-flight snapshot carrying its message, and
     * otherwise nothing is created; returns true only when sampling started.
     */
    private boolean startSnapshotIfNeededForContinuingTier(ICurrentTransactionContext tx,
            RootNode requestCallGraphRoot) {
        Snapshot snap = null;
        boolean started = false;

        // If snapshot has been created
        if (tx.isSnapshotEnabled()) {
            String policyName = EnumHelper.getNameForEnumConstant(
                    SnapshotPolicy.CONTINUING, SnapshotPolicy.CONTINUING);
            snap = tx.createSnapshot(policyName, null, this);
        }
        // If there is slow inflight request
        else if (tx.isSlowInflightRequest()) {
            String policyName = EnumHelper.getNameForEnumConstant(
                    SnapshotPolicy.INFLIGHT_SLOW_SESSION, SnapshotPolicy.INFLIGHT_SLOW_SESSION);
            snap = tx.createSnapshot(policyName, tx.getSlowInflightRequestMessage(), this);
        }

        // snap is null when the transaction is neither snapshot-enabled nor slow in-flight.
        if (null != snap) {
            logger.debugParams("Created {} for continuing transaction with GUID {}",
                    new Object[]{tx.isSlowInflightRequest() ? "in-flight snapshot" : "snapshot", tx.getRequestGuidOrNull()});

            // Start call stack sampling
            started = snap.startCallStackSampling(tx, requestCallGraphRoot, getSampleScheduler(),
                                                    schedulerManager.getSampleProcessor(),
                                                    snapshotCountTracker, callGraphFilteringConfig,
                                                    coalescedCallStackSampling);

            // Only a started snapshot is attached; the caller does the counting.
            if (started) {
                logger.debugParams("Snapshot started with GUID {} for transaction with GUID {}", new Object[]{snap.getSnapshotGUID(), tx.getRequestGuidOrNull()});

                tx.setSnapshot(snap);
            }
        }
        else {
            logger.traceParams("Snapshot has not been created for transaction {}", new Object[]{tx});
        }

        return started;
    }

    /**
     * Asks the policies in priority order and creates a snapshot for the first trigger, naming it
     * after the trigger's override policy when there is one and otherwise after the policy;
     * returns null when none fires, and counting is left to the caller.
     */
    private Snapshot createSnapshotIfNeededForOriginatingTier(ICurrentTransactionContext tx) {
        long registeredTransactionId = tx.getTransaction().getId();
        for (ISnapshotPolicy snapshotPolicy : snapshotPolicies) {
            SnapshotTrigger trigger = snapshotPolicy.startSnapshot(tx, registeredTransactionId);
            if (trigger.isTriggerSnapshot()) {
                String policyName = EnumHelper.getName(snapshotPolicy.getName(), snapshotPolicy.getName());
                // if trigger specifies an override name, use it
                if (trigger.getSnapshotPolicy() != null){
                    policyName = EnumHelper.getName(trigger.getSnapshotPolicy(), trigger.getSnapshotPolicy());
                }

                logger.debugParams("Creating snapshot for originating transaction with GUID {} with policy {}",
                        new Object[]{tx.getRequestGuidOrNull(), snapshotPolicy.getName()});
                Snapshot snapshot = tx.createSnapshot(policyName, trigger.getDetail(), this);
                // Copies the diagnostic session ID and eligibility evaluator from the trigger to
                // the snapshot, so session correlation and later eligibility checks follow the
                // policy that fired.
                snapshot.setDiagnosticSessionGUID(trigger.getDiagnosticSessionID());
                snapshot.setEligibilityEvaluator(trigger.getEligibilityEvaluator());
                return snapshot;
            }
        }

        return null;
    }

    /*
     * Starts an error snapshot if none exists yet and either the error request counter
     * or the once-per-hour rule for the error allows it
     */
    public void startSnapshotForSampledError(ICurrentTransactionContext currentTransactionContext,
                                             long registeredTransactionId) {
        // Uses the ID of the first error the iterator yields; null when there are no errors.
        Long errorId = getErrorIdFromTransactionContext(currentTransactionContext);
        // A snapshot that already exists blocks this; otherwise the error request counter is
        // checked and incremented first, and the once-per-hour rule for this error is asked only
        // when the counter refuses.
        if (currentTransactionContext.getSnapshot() == null &&
                (RequestCounter.getErrorRequestCounter()
                        .canStartThenIncrement(registeredTransactionId)
                 || errorSnapshotPolicyHelper.shouldAllowOncePerHour(errorId))){

            String policyName = EnumHelper.getNameForEnumConstant(SnapshotPolicy.ERROR_SAMPLING, SnapshotPolicy.ERROR_SAMPLING);
            // No call stack sampling is started for this snapshot; it is attached and enabled with
            // the transaction's total time so far recorded as its time taken.
            Snapshot snap = currentTransactionContext.createSnapshot(policyName, null, this);

            currentTransactionContext.setSnapshot(snap);
            snap.setTimeTaken(currentTransactionContext.getTotalTime());
            currentTransactionContext.setSnapshotEnabled(true);

            logger.debugParams("Started snapshot for sampled error for transaction with GUID {}", new Object[]{currentTransactionContext.getRequestGuidOrNull()});
        }
    }

    /**
     * Returns null for a null context, a null error collection or an empty one.
     */
    private Long getErrorIdFromTransactionContext(ICurrentTransactionContext currentTransactionContext) {
        if (currentTransactionContext != null && currentTransactionContext.getErrors() != null){
            Iterator<IErrorObject> errorIterator = currentTransactionContext.getErrors().iterator();
            if(errorIterator.hasNext()){
                return errorIterator.next().getId();
            }
        }
        return null;
    }

    /**
     * Finishes a snapshot at most once: the finished flag set in the finally block makes later
     * calls do nothing.
     */
    public void finishSnapshotIfNeeded(ICurrentTransactionContext currentTransactionContext) {
        Snapshot snap = currentTransactionContext.getSnapshot();
        if (snap != null && !snap.isSnapshotFinished()) {
            logger.debugParams("Finishing snapshot for transaction with GUID {}", new Object[]{currentTransactionContext.getRequestGuidOrNull()});

            try {
                // Assumes snapshot is not null
                if (currentTransactionContext.isErrorInTransaction()) {
                    snap.setErrorOccurred(true);
                    snap.setErrorString(currentTransactionContext.getErrorDetail());
                }

                // Get call stack sampling results
                snap.finishSnapshot(currentTransactionContext.getTotalTime());
            }
            catch (Throwable t) {
                logger.error("Error in finishing snapshot", t);
            }
            finally {
                // Make sure other snapshots can start even when errors happen
                AgentDelegateFactory.getAgentDelegate().markSnapshotEnded(snapshotCountTracker, currentTransactionContext);
                // In the finally block with the tracker update, so a snapshot that failed to
                // finish still lowers the in-flight count and is never finished twice.
                snap.setSnapshotFinished();
            }
        }
    }

    /**
     * Does nothing when the transaction has no snapshot; otherwise the segment data is always
     * replaced, but finishing is skipped if the snapshot was already finished.
     */
    public void finishSnapshotForStall(ICurrentTransactionContext tx) {
        Snapshot snap = tx.getSnapshot();
        if (null != snap) {
            // TODO-PERF: Reuse CurrentSegmentData if it exists
            AgentBusinessTransaction abt = tx.getTransaction();
            CurrentSegmentData currentData = createCurrentSegmentData(tx, abt, null);
            // Built without a request context, so the HTTP gatherer is the empty placeholder;
            // STALL is set even when the context has no stall message.
            currentData.setUserExperience(RequestUserExperience.STALL);
            snap.setCurrentSegmentData(currentData);

            finishSnapshotIfNeeded(tx);
        }
    }

    /**
     * Builds a stand-alone snapshot that is neither attached to the transaction nor counted by the
     * tracker; with no existing snapshot it gets a fixed policy name and SLOW, and otherwise it
     * takes over the existing policy name and, if present, its user experience.
     */
    public Snapshot createBogusSnapshot(ICurrentTransactionContext currentContext, Snapshot existingSnapshot, String bogusSnapshotReason) {
        logger.debugParams("Creating a bogus snapshot for transaction UUID={} REASON={}", new Object[]{currentContext.getRequestGuidOrNull(), bogusSnapshotReason});

        String policyName = "Bogus snapshot created by agent";
        RequestUserExperience experience = RequestUserExperience.SLOW;
        if (null != existingSnapshot) {
            policyName = existingSnapshot.getPolicy();
            if (null != existingSnapshot.getCurrentSegmentData()) {
                experience = existingSnapshot.getCurrentSegmentData().getUserExperience();
            }
        }

        // Uses the scrubber shared by the whole handler.
        Snapshot snap = new Snapshot(currentContext, policyName, bogusSnapshotReason, scrubber);

        // add current segment data
        AgentBusinessTransaction abt = currentContext.getTransaction();
        CurrentSegmentData currentData = createCurrentSegmentData(currentContext, abt, null);
        currentData.setUserExperience(experience);
        snap.setCurrentSegmentData(currentData);
        return snap;
    }

    /**
     * Builds and submits a stall request segment record directly, without a snapshot; the
     * configChannel parameter, not the field with the same name, provides the skew handler and the
     * component and node IDs.
     */
    public void reportStallRSD(ICurrentTransactionContext transactionContext,
                               ICurrentRequestContext requestContext,
                               IConfigurationChannel configChannel,
                               Thread stalledThread, String summary, int timeElapsed, boolean dumpThread,
                               long serverStartTime, int timeTakenInMilliSecs) {

        AgentBusinessTransaction abt = transactionContext.getTransaction();
        RequestSegmentData rsd = new RequestSegmentData();
        // TODO:: The local start time correction is an hack right now. THERE SHOULD BE A BETTER WAY FOR THIS
        rsd.setServerStartTime(configChannel.getSkewHandler().adjustWithSkew(serverStartTime));
        rsd.setTimeTakenInMilliSecs(timeTakenInMilliSecs);
        RequestUserExperience userExperience = RequestUserExperience.STALL;
        rsd.setUserExperience(EnumHelper.getName(userExperience, userExperience));
        rsd.setLocalStartTime(transactionContext.getStartTime());
        rsd.setRequestGUID(transactionContext.getRequestGuidOrNull());
        // Records how long the request had already run when the stall was reported.
        rsd.setDelayedDeepDiveOffSet(timeElapsed);
        rsd.setBusinessTransactionId(abt.getId());

        if (dumpThread) {
            // A stack summary of the stalled thread is captured only when asked for.
            rsd.setStallDump(ThreadUtil.getStackSummary(stalledThread));
        }

        rsd.setThreadID(Long.toString(ThreadUtil.getThreadId(stalledThread)));
        rsd.setThreadName(ThreadUtil.getName(stalledThread));
        rsd.setSummary(summary);

        // A placeholder so the field is never empty; it is replaced below by the recorded queries.
        rsd.setSnapshotExitCalls(new SnapshotExitCall[0]);

        rsd.setApplicationComponentId(configChannel.getComponentID());
        rsd.setApplicationComponentNodeId(configChannel.getNodeID());

        List<ComponentLink> callerChain = transactionContext.getCallerComponentList();
        // The call chain is set only when there is at least one caller link.
        if (!(callerChain.isEmpty())) {
            rsd.setCallChain(ComponentLinkHelper.convertToString(callerChain));
        }

        // Always marked as first in chain.
        rsd.setFirstInChain(true);

        // Gathered Data
        CurrentSegmentData currentSegmentData = createCurrentSegmentData(transactionContext, abt, requestContext);
        // This request is stalled
        currentSegmentData.setUserExperience(RequestUserExperience.STALL);

        // Copies the gatherers' data into the record.
        rsdProcessor.addDataFromGatherers(rsd, currentSegmentData);

        IRequestDataStore rds = transactionContext.getRequestDataStore();
        List<SnapshotExitCall> snapShotExitCalls = rds.getQueries();
        // Turns the recorded exit calls into the array the record expects.
        SnapshotExitCall[] arr = (SnapshotExitCall[]) CollectionHelper.collectionToArray(snapShotExitCalls, new SnapshotExitCall[0]);
        rsd.setSnapshotExitCalls(arr);

        Map<String, String> businessData = transactionContext.getUserData();

        // An empty map uses the shared empty array instead of building a new one.
        if (businessData.size() == 0) {
            rsd.setBusinessData(NameValuePair.EMPTY_NAME_VALUE_PAIR_ARRAY);
        }
        else {
            rsd.setBusinessData(NameValuePair.convertMap(businessData));
        }

        logger.debugParams("Submitting stall RSD with request GUID [{}] to reporter", new Object[]{rsd.getRequestGUID()});
        this.rsdReporter.submit(rsd);
    }

    /**
     * Collects the segment state: the BT, the request GUID, created here if missing, the threshold
     * comparison, the gatherers, the thread identity, the errors and the user experience.
     */
    private CurrentSegmentData createCurrentSegmentData(ICurrentTransactionContext currentContext,
                                                        AgentBusinessTransaction abt,
                                                        ICurrentRequestContext crc) {
        CurrentSegmentData currentSegmentData =
                new CurrentSegmentData(abt,
                        currentContext.getOrCreateRequestGuid(),
                        currentContext.getThresholdCompareResult());

        addDataGatherers(currentContext, crc, abt, currentSegmentData);
        currentSegmentData.setAsync(currentContext.isAsync());
        currentSegmentData.setLocalStartTime(currentContext.getStartTime());

        // A context with no owner thread falls back to the default message for both ID and name.
        Thread thread = AgentDelegateFactory.getAgentDelegate().getOwnerThread(currentContext);
        String stringThreadID = NOT_ASSIGNED_TO_THREAD_MESSAGE;
        String threadName = NOT_ASSIGNED_TO_THREAD_MESSAGE;
        if (thread != null) {
            stringThreadID = Long.toString(ThreadUtil.getThreadId(thread));
            threadName = ThreadUtil.getName(thread);
        }
        currentSegmentData.setThreadID(stringThreadID);
        currentSegmentData.setThreadName(threadName);
        currentSegmentData.setErrors(currentContext.getErrors());
        currentSegmentData.setSnapshotEnabled(currentContext.isSnapshotEnabled());
        currentSegmentData.setUserExperience(currentContext.getRequestExperience());

        // A stall message on the context overrides the experience read just above.
        if (currentContext.getStallEventMsg() != null) {
            currentSegmentData.setUserExperience(RequestUserExperience.STALL);
        }

        return currentSegmentData;
    }

    /**
     * Adds a request data gatherer (based on what we're configured to gather, for
     * this business transaction type) to the current request transaction's request segment data object.
     */
    private void addDataGatherers(ICurrentTransactionContext currentContext,
                                  ICurrentRequestContext crc,
                                  AgentBusinessTransaction abt,
                                  CurrentSegmentData thisCurrentRSD) {
        // A new list is built for each call; the HTTP gatherer comes first, and a web service
        // gatherer is added only for SOAP owner payloads.
        List<IRequestDataGatherer> segmentGathererList = new ArrayList<IRequestDataGatherer>();

        try {
            DataGathererConfiguration gathererConfig = this.transactionConfigChannel.getDataGathererConfiguration();
            logger.debugParams("DataGathererConfiguration = {}", new Object[]{gathererConfig});
            if (gathererConfig != null) {
                // Picks the configured gatherers for this BT's data gatherer settings.
                DataGathererConfiguration.GathererList gatherers = gathererConfig.getGathererList(abt.getDataGatherers());
                // The empty placeholder stays when there is no request context, for example for
                // stalls and bogus snapshots.
                HTTPDataGatherer httpDataGatherer = HTTPDataGatherer.EMPTY_HTTP_GATHERER;
                if (crc != null) {
                    ServletRequest req = crc.getServletRequest();
                    IAnalyticsCollector analyticsCollector =
                            tlm.heavyDutyExtractOrCreateBTContext().getAnalyticsCollector();

                    httpDataGatherer = new HTTPDataGatherer(analyticsConfigState, analyticsCollector, scrubber,
                            currentContext, gatherers.getHttpGatherers(), req, crc.getParamsForStrutsRequest());
                }
                segmentGathererList.add(httpDataGatherer);
                logger.debugParams("HttpDataGatherer = {}", new Object[]{httpDataGatherer});
                logger.debugParams("CurrentRequestContext = {}", new Object[]{crc});
                logger.debugParams("CurrentTransactionContext = {}", new Object[]{currentContext});
                if (currentContext != null) {

                    // Get the owner MPP to get any additional gatherers
                    IMatchPointPayload ownerMPP = currentContext.getOwnerMatchPointPayload();
                    // Only a SOAP owner payload adds a gatherer; other payload types add nothing.
                    if (ownerMPP instanceof SOAPPayload) {
                        segmentGathererList.add(new WebServiceDataGatherer((SOAPPayload) ownerMPP, scrubber));
                    }
                }
                thisCurrentRSD.setDataGatherers(segmentGathererList);
            }

            // User data is copied even when there is no gatherer configuration.
            if (null != currentContext) {
                thisCurrentRSD.setUserData(currentContext.getUserData());
            }
        } catch (Throwable t) {
            logger.warn("Error adding data gatherer config", t);
        }
    }

    /**
     * Left empty: this handler adds nothing to the outgoing configuration request.
     */
    @Override
    public void updateAppAgentConfigurationRequest(IAppAgentConfigurationRequest appAgentConfigurationRequest) {
    }

    /**
     * Passed straight to the tracker, which applies the capacity state to its limits.
     */
    public void setIsCapacityReached(boolean hasReached) {
        snapshotCountTracker.setIsCapacityReached(hasReached);
    }

    /**
     * Turning reporting off also resets the tracker's counts; turning it back on below does not
     * reset anything.
     */
    public void disableSnapshotReporting() {
        this.rsdReporter.disable();
        this.snapshotCountTracker.reset();
        this.rsdQueue.disable();
    }

    public void enableSnapshotReporting() {
        this.rsdReporter.enable();
        this.rsdQueue.enable();
    }

    /**
     * Returns at once when nothing listens; otherwise it reports for the calling thread's
     * transaction whether a snapshot exists, and it logs any failure without rethrowing it.
     */
    public void sendSnapshotDebugEvent() {
        if (!AgentDebugEventSender.hasSnapshotListeners)
            return;
        try {
            // Takes the transaction from the calling thread's BT context, so this must run on the
            // request's thread.
            ICurrentTransactionContext currentTransaction = tlm.heavyDutyExtractOrCreateBTContext().getCurrentTransaction();
            if (currentTransaction != null) {
                Snapshot currentSnapshot = currentTransaction.getSnapshot();
                if (currentSnapshot != null) {
                    AgentDebugEventSender.getInstance().onEvent(new AgentDebugSnapshotEvent("snapshot_started",
                            this.snapshotCountTracker.toString(),
                            currentTransaction.isContinuingTransaction() ? "continuing" : "originating",
                            currentTransaction.getRequestGuidOrNull(),
                            currentSnapshot.getDiagnosticSessionGUID(),
                            currentTransaction.getTransaction().toDTO(), currentSnapshot.getPolicy()));
                } else {// snapshot not created
                    // The session GUID and policy are null because no snapshot exists.
                    AgentDebugEventSender.getInstance().onEvent(new AgentDebugSnapshotEvent("snapshot_failed_to_start",
                            this.snapshotCountTracker.toString(),
                            currentTransaction.isContinuingTransaction() ? "continuing" : "originating",
                            currentTransaction.getRequestGuidOrNull(),
                            null,
                            currentTransaction.getTransaction().toDTO(),
                            null));
                }
            }
        } catch (Throwable t) {
            logger.error(t.toString(), t);
        }
    }
    /**
     * Submits a snapshot to the reporter for processing
     */
    public void submit(final Snapshot snapshot) {
        // Finished snapshots go through the reporter, not through the queue used by
        // addSnapshotInRSDQueue.
        this.rsdReporter.submit(snapshot);
    }

    public void submitProcessSnapshot(ProcessSnapshotData processSnapshotData) {
        this.rsdReporter.submit(processSnapshotData);
    }

    /**
     * Lowers the tracker's count of originating or continuing snapshots.
     */
    public void decrementCounters(boolean isOriginating) {
        snapshotCountTracker.markSnapshotEnded(isOriginating);
    }

    /**
     * Swaps only when the current tracker is of the other style; a tracker of any other class is
     * left as it is.
     */
    public void switchSnapshotStyle(boolean usePre3Dot6StyleSnapshots) {
        if ((usePre3Dot6StyleSnapshots && this.snapshotCountTracker instanceof SnapshotCountTracker) ||
            (!usePre3Dot6StyleSnapshots && this.snapshotCountTracker instanceof Pre3Dot6SnapshotCountTracker)) {
            // switchStyle returns the replacement tracker, which is started after it is published.
            this.snapshotCountTracker = this.snapshotCountTracker.switchStyle();
            this.snapshotCountTracker.start();
            logger.info("Switched snapshots to " + (usePre3Dot6StyleSnapshots ? "pre" : "post") + " 3.6 style");
        }
    }

    /**
     * Setting the same value only logs at debug level; getSampleScheduler reads the new value on
     * the next sampling start.
     */
    public void switchCallStackSamplingPolicy(boolean coalescedCallStackSampling) {
        if (coalescedCallStackSampling != this.coalescedCallStackSampling) {
            this.coalescedCallStackSampling = coalescedCallStackSampling;
            logger.info("Switched CoalescedCallStackSampling to: " + coalescedCallStackSampling);
        }
        else {
            logger.debugParams("Coalesced call stack sampling remained {}", new Object[]{coalescedCallStackSampling});
        }
    }


    /*
    * Dynamically adds and removes policies
    * */
    public void defineNewPolicy(ISnapshotPolicy policy){
        // Duplicates are not checked, so adding the same policy twice means it is asked twice.
        synchronized(snapshotPoliciesMaster){
            //add new policy and publish a fresh copy for unsynchronized readers
            snapshotPoliciesMaster.add(policy);
            // A new copy is published so threads already iterating keep using the old list.
            snapshotPolicies = new ArrayList<ISnapshotPolicy>(snapshotPoliciesMaster);
        }
    }

    public void removePolicy(ISnapshotPolicy policy){
        synchronized(snapshotPoliciesMaster){
            //remove policy and publish a fresh copy for unsynchronized readers
            snapshotPoliciesMaster.remove(policy);
            snapshotPolicies = new ArrayList<ISnapshotPolicy>(snapshotPoliciesMaster);
        }
    }

    /**
     * True when either a diagnostic session or an on-demand session has an ID for this BT.
     */
    public boolean isDiagSessionActiveForBT(long btId){
        return (getIDForDiagSession(btId) != null);
    }

    /**
     * Gets the ID for an active diagnostic session for the given business transaction ID
     */
    public String getIDForDiagSession(long btId){
        // Only diagnostic session and on-demand policies are asked, in list order, and the first
        // ID that is not null wins; the diagnostic policy comes before on-demand in the default
        // order, so its ID wins when both have one.
        String returnString = null;
        for (ISnapshotPolicy snapshotPolicy : snapshotPolicies){
            if (snapshotPolicy instanceof DiagnosticSessionSnapshotPolicy){
                returnString = ((DiagnosticSessionSnapshotPolicy)snapshotPolicy).getDiagnosticSessionId(btId);
            }
            else if (snapshotPolicy instanceof OnDemandSnapshotPolicy){
                OnDemandSnapshotPolicy onDemandPolicy = (OnDemandSnapshotPolicy)snapshotPolicy;
                returnString = onDemandPolicy.getDiagSessionGUIDForBT(btId);
            }

            if (returnString != null){
                break;
            }
        }
        return returnString;

    }

    /**
     * Waits a bounded time for in-flight snapshots to finish, then sends the remaining snapshots.
     */
    public void processSnapshotsAndSend() {
        // Sets a wall-clock deadline 10 seconds from now for in-flight snapshots to finish.
        long endTime = ClockUtils.getCurrentTime() + MAX_SHUTDOWN_SNAPSHOT_DELAY_MILLIS;

        // Waits while snapshots are still in flight and time remains; an interrupted sleep is
        // ignored, so the wait still runs until the deadline.
        while ((snapshotCountTracker.getInFlightSnapshotCount() > 0) && endTime > ClockUtils.getCurrentTime()) {
            try {
                Thread.sleep(SLEEP_INTERVAL);
            }
            catch (Exception e) {
                //do nothing
            }
        }

        // Snapshots still in flight after the wait are logged and left out of the final send.
        int inflightCount = snapshotCountTracker.getInFlightSnapshotCount();
        if (inflightCount > 0) {
            logger.info(inflightCount + " snapshot(s) still has not finished and will not be reported.");
        }

        // Runs whether or not the wait timed out.
        rsdReporter.processRemainingSnapshotsAndSend();
    }

    public boolean addSnapshotInRSDQueue(Snapshot snapshot) {
        return this.rsdQueue.add(snapshot);
    }

    /**
     * Chosen on every call from the current flag, so a switch applies from the next sampling start
     * on.
     */
    private IAgentScheduledThreadPoolExecutor getSampleScheduler() {
        return coalescedCallStackSampling ? schedulerManager.getCoalescableScheduler() : schedulerManager.getSampler();
    }

    public SensitiveDataScrubber getSensitiveDataScrubber() {
        return scrubber;
    }

    /**
     * Reads the volatile field once so the test and the constructor argument agree; for example 5
     * gives a trimmer with 5 ms, 0 with consolidation on gives a consolidator, and 0 with it off
     * gives null. A new processor is built for each call.
     */
    public SnapshotCluster.Processor getSnapshotProcessor() {
        int value = minSegmentTime;
        if (value > 0) {
            return new SnapshotTrimmerAndFixer(metricHolder, value);
        }
        else if (enableCallgraphConsolidation) {
            return new SnapshotCallGraphConsolidator(metricHolder);
        }
        return null;
    }

    /**
     * The same global scheduler that configure gives to the policies and the tracker.
     */
    public IAgentScheduledThreadPoolExecutor getSnapshotProcessingScheduler() {
        return schedulerManager.getAgentGlobalScheduler();
    }

    public OtelBridge getOtelBridge() {
        return otelBridge;
    }

}
