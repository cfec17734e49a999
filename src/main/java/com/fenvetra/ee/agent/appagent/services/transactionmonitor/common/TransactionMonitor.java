/*
 * Acts as the non-boot transaction monitor: it holds the tunable settings that instrumentation
 * reads, creates and tears down the per-thread transaction and request contexts, and forwards
 * lifecycle events to the snapshot, analytics, slow/stall, log-injection, socket and metric
 * collaborators. The constructor builds only objects that need no collaborators.
 * initializeInjectedDependencies must then store the injected services, initialize builds the
 * reporters and monitors from them, and configure loads the service properties and registers this
 * object for later changes. Per-thread state lives in the IBTContext returned by getBTContext, so
 * most context methods act on the calling thread. The volatile disabled flag, set by disable and
 * cleared by enable, makes the entry methods return null or false and drop thread state instead of
 * creating it. Property changes go through servicePropertyChanged, which updates a field or
 * collaborator and then notifies the config-change observers.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.boot.transactionmonitor.IBootTransactionContext;
import com.fenvetra.ee.agent.appagent.boot.transactionmonitor.TransactionMonitorBoot;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.BaseMethodInterceptorDelegatorBoot;
import com.fenvetra.ee.agent.appagent.kernel.AgentDelegateFactory;
import com.fenvetra.ee.agent.appagent.kernel.AgentEventChannel;
import com.fenvetra.ee.agent.appagent.kernel.AgentProperties;
import com.fenvetra.ee.agent.appagent.kernel.LifeCycleManager;
import com.fenvetra.ee.agent.appagent.kernel.config.acnp.NodeProperty;
import com.fenvetra.ee.agent.appagent.kernel.config.acnp.NodePropertyListener;
import com.fenvetra.ee.agent.appagent.kernel.controller.events.EventHandler;
import com.fenvetra.ee.agent.appagent.kernel.nonboot.spi.IMetricHandler;
import com.fenvetra.ee.agent.appagent.kernel.spi.IAgentProperties;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.appagent.kernel.spi.IServiceContext;
import com.fenvetra.ee.agent.appagent.kernel.spi.IServicePropertyListener;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.IServiceConfig;
import com.fenvetra.ee.agent.appagent.services.ThreadLocalManager;
import com.fenvetra.ee.agent.appagent.services.analytics.IAnalyticsCollector;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IAgentEventDataHandler;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;
import com.fenvetra.ee.agent.appagent.services.logmonitoring.guidmonitor.EnrichedLogMetadataInjectionManager;
import com.fenvetra.ee.agent.appagent.services.logmonitoring.guidmonitor.LogAppenderRuleApplier;
import com.fenvetra.ee.agent.appagent.services.logmonitoring.guidmonitor.LogGuidInjectionManager;
import com.fenvetra.ee.agent.appagent.services.snapshot.Snapshot;
import com.fenvetra.ee.agent.appagent.services.snapshot.callstack.RootNode;
import com.fenvetra.ee.agent.appagent.services.snapshot.nonboot.spi.ITransactionSnapshotService;
import com.fenvetra.ee.agent.appagent.services.snapshot.policy.SnapshotTrigger;
import com.fenvetra.ee.agent.appagent.services.snapshot.spi.TransactionSnapshotProperty;
import com.fenvetra.ee.agent.appagent.services.snapshot.spi.TransactionSnapshotPropertyHelper;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ForkCorrelationInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.IBTDataLifecycleListener;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ITransactionDelegate;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ITransactionMonitorInfoProvider;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async.correlation.AsyncCorrelationADDRepository;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async.correlation.AsyncMetricReporter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async.messageprocessing.LatencyMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AsyncPayloadContextMap;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.ETELatencyCorrelationDelegator;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.backendconfig.BackendDiscoveryConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity.CustomActivityUtil;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.boot.ITransactionMonitorBootExtension;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.boot.TransactionMonitorBootExtension;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.BackendDataCache;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.CorrelationEntryHeaderType;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.ExitCallMonitoringConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.ExitCallRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.TransactionCorrelatorInstance;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.resolution.BackendResolutionDelegate;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.resolution.LargeProfileBackendResolver;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.ApplicationMetricReporter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.BTOverflowCounter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.BTThresholdCalculator;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.BackendMetricReporter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.ComponentMetricReporter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.CrossAppMetricPropertyListener;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.CrossAppMetricReporter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.InfoPointMetricReporter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.TransactionMetricReporter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.segment.LocalSegmentContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.segment.SegmentOriginInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.tracing.TraceContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.diagnostics.stalls.InflightTransactionInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.diagnostics.stalls.SlowAndStallRequestMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.diagnostics.thread.DeadlockDetector;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.diagnostics.thread.spi.IDeadlockDetector;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.BoundedCollectionOverFlowHandler;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.ErrorMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum.IEndUserDataContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.federation.FederationFriendsAccountVsAppsMappingContainer;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.heapcount.HeapCountingControlAttributesImpl;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AsyncExitCorrelationInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.DBConnectionInspector;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.cache.ResultSetTracker;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.cache.SqlCacheHolder;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.network.socketevents.SocketEventManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.AgentBusinessTransaction;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ComponentLink;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTLogger;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTThresholdCalculator;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBusinessTransactionRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentRequestContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IExitPointDelegate;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IHeapCountingControlAttributes;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ISegmentManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ITransactionContinuationInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ITransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.rmi.RMICorelationHolder;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.spi.ICurrentTransactionContextBase;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.spi.IErrorMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.spring.actuator.SpringActuatorConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.spring.actuator.SpringActuatorConfigurationListener;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.spring.actuator.SpringActuatorMetricService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.topk.TopBackendsProcessor;
import com.fenvetra.ee.agent.commonservices.eventgeneration.IEventGenerationService;
import com.fenvetra.ee.agent.configuration.spi.IAgentSchedulerManager;
import com.fenvetra.ee.agent.util.bounded.collections.BoundsOverFlowHandlerDelegate;
import com.fenvetra.ee.agent.util.collection.AgentCollectionHelper;
import com.fenvetra.ee.agent.util.javalang.ADLong;
import com.fenvetra.ee.agent.util.log4j.ADLevel;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.AgentReflectionUtility;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;
import com.fenvetra.ee.agent.util.resource.ThreadManagementBeanProviderFactory;
import com.fenvetra.ee.agent.util.thread.ThreadUtil;
import com.fenvetra.ee.config.TransactionMonitorProperty;
import com.fenvetra.ee.controller.api.constants.EventType;
import com.fenvetra.ee.controller.api.constants.NotificationSeverity;
import com.fenvetra.ee.controller.api.dto.ILogAppenderConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.BusinessTransactionType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.ProcessSnapshotData;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.DiscoveryNamingConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.IMatchPointRule;
import com.fenvetra.ee.events.AgentEventData;
import com.fenvetra.ee.metrics.UnresolvedComponentUtil;
import com.fenvetra.ee.rest.controller.request.AsyncTransactionConfigs;
import com.fenvetra.ee.rest.controller.request.ExcludedBT;
import com.fenvetra.ee.util.clock.ClockUtils;
import com.fenvetra.ee.util.clock.ClockUtilsHelper;
import com.fenvetra.ee.util.collections.CollectionHelper;
import com.fenvetra.ee.util.enums.EnumHelper;
import com.fenvetra.ee.util.javaspecific.atomic.AgentAtomicIntegerImpl;
import com.fenvetra.ee.util.javaspecific.collections.ADConcurrentHashMap;
import com.fenvetra.ee.util.selfmonitoring.AgentSelfMonitoringManager;
import com.fenvetra.ee.util.spi.IAgentAtomicInteger;
import com.fenvetra.ee.util.spi.IAgentScheduledExecutorService;
import com.fenvetra.ee.util.string.StringOperations;
import com.fenvetra.ee.util.system.SystemUtils;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;

@NodePropertyListener(id = "TransactionMonitor")
public class TransactionMonitor implements IServicePropertyListener, IBTDataLifecycleListener,
        ITransactionMonitor
{

    /**
     * The logger is looked up by a fixed category string rather than by the class, so log
     * configuration has to target that category name.
     */
    private final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.TransactionMonitor");

    /**
     * java.util.Observable notifies observers only after setChanged has been called, and
     * setChanged is protected. This subclass exposes one call that marks the object changed and
     * then notifies, so the owning monitor can trigger observers from outside the Observable
     * hierarchy.
     */
    private static class TMObservable extends Observable
    {

        TMObservable()
        {

        }

        public void setChangedAndNotify(Object o)
        {
            // This must come before notifyObservers. Observable skips notification when the
            // changed flag is not set, and it clears the flag again after notifying.
            super.setChanged();
            notifyObservers(o);
        }
    }

    /**
     * Holds the observers registered through registerMaxTransactionListener.
     */
    private final TMObservable maxTransactionsObservable;

    /**
     * Notified by setDevMode with the new Boolean dev mode value, and only when the value actually
     * changes.
     */
    private final TMObservable devModeObservable;

    /**
     * Notified with this monitor as the argument at the end of every servicePropertyChanged call,
     * whether or not the property name matched a branch.
     */
    private final TMObservable configChangeObservable;

    private static final String TX_MONITOR_IS_DISABLED = "Transaction Monitoring is disabled.";

    private static final String TX_MONITOR_IS_ENABLED = "Transaction Monitoring is enabled.";

    /**
     * The maximum backend call hostname length
     */
    final private static int DEFAULT_MAX_BACKEND_HOST_NAME_LENGTH = 50;

    /**
     * The frequency of checking for slow requests
     */
    final private static int DEFAULT_SLOW_REQUEST_MONITOR_INTERVAL = 100;

    /**
     * Maximum number of tracked in-process segments
     */
    final private static int DEFAULT_MAX_INPROCESS_SEGMENTS_PER_BT = 200;

    /**
     * Default slow request threshold in milliseconds.
     */
    final private static int DEFAULT_SLOW_REQUEST_THRESHOLD = 300;

    /**
     * The maximum size of the correlation header
     */
    final private static int DEFAULT_MAX_CORRELATION_HEADER_SIZE = 4096;

    /**
     * Default number of seconds that disable() sleeps with interceptors turned off. The sleep is
     * pauseBeforeReset * 1000 ms, so the default 5 gives a 5000 ms pause.
     */
    final private static int PAUSE_BEFORE_RESET_DEFAULT_VALUE = 5;

    /**
     * isNumMaxCorrelationHeaderSizeWarningsHit returns true once the warning counter reaches this
     * value. onTransactionMonitorHotDisable sets the counter back to zero.
     */
    final private static int MAX_CORRELATION_HEADER_LIMIT_WARNING = 50;

    /**
     * Upper clamp for max-backend-host-name-length. A configured 300 is stored as 256, while 40 is
     * kept as 40.
     */
    final private static int MAX_BACKEND_HOST_NAME_LIMIT = 256;

    /**
     * Counts correlation header size warnings. It is compared against
     * MAX_CORRELATION_HEADER_LIMIT_WARNING and reset to 0 on hot disable.
     */
    private volatile int nCorrelationHeaderSizeWarnings = 0;

    /**
     * The maximum size of the correlation header
     */
    private volatile int maxCorrelationHeaderSize = DEFAULT_MAX_CORRELATION_HEADER_SIZE;

    /**
     * Stores the ordinal of a Config3WayValue rather than the enum itself.
     * setEnableAsyncRSDErrorProp and isEnableAllRSDErrorProp convert through
     * EnumHelper.getValues(...)[ordinal], so the stored int must stay a valid index into that
     * enum's values.
     */
    private volatile int enableAsyncRSDErrorProp = EnumHelper.getOrdinal(TransactionMonitorProperty.ENABLE_ASYNC_RSD_ERROR_PROPAGATION_DEFAULT);

    /**
     * The maximum in process segments tracked
     */
    private volatile int maxInProcessSegmentsPerBT = DEFAULT_MAX_INPROCESS_SEGMENTS_PER_BT;

    /**
     * The maximum number of deferred exit calls that are allowed for the same cid list.
     */
    private volatile int maxDeferredExitCallCount = 10;

    /**
     * Maximum allowed metric name length
     */
    private volatile int maxMetricNameLength = 750;

    /**
     * Minimum request time when to start the capture of request specific data.
     */
    private volatile int minSlowRequestCaptureTime = 200;

    /**
     * The number of segements to support when service uri name is specified in the HTTP backend detection
     */
    private volatile int httpBackendResolutionFirstNSegments = 0;

    /**
     * Counterpart of httpBackendResolutionFirstNSegments for the last N URI segments. Both start
     * at 0 and are set from the http-backend-uri-resolution-*-n-segments properties, which use 0
     * as the parse default.
     */
    private volatile int httpBackendResolutionLastNSegments = 0;

    /**
     * Limit returned by getMaxLogMessagesPerSnapshot. It is updated by
     * max-log-messages-per-snapshot, and the current value is used as the parse default, so a
     * malformed value changes nothing.
     */
    private volatile int maxLogMessagesPerSnapshot = 50;

    /**
     * Seconds to wait, with method interceptors disabled, when the transaction monitor is disabled.
     */
    private volatile int pauseBeforeReset = PAUSE_BEFORE_RESET_DEFAULT_VALUE;

    /**
     * Threads use time to capture CPU snapshots (and other things). When threads take too long, we won't capture these things. This is the threshold
     * we test against to determine "long".
     */
    private int threadCPUTimeTakenThresholdInMillis = 10;

    /**
     * Starts at 0. It is set by max-saved-exit-calls, keeping the current value when parsing
     * fails, and is read through getMaxSavedExitCalls.
     */
    private int maxSavedExitCalls = 0;


    /**
     * The minimum ART required for capturing CPU for a BT
     */
    private int minARTToCaptureBTCPU = 10;

    /**
     * The maximum no of data gatherers allowed per bt
     */

    private int maxDataGatherer = 100;

    /**
     * The maximum no of data points per gatherer per transaction
     */
    private int maxDataPointsPerGatherer = 100;

    /**
     * The maximum length of data captured per gatherer per transaction
     */
    private int maxDataLengthPerGatherer = 2000;

    /**
     * The maximum backend call hostname length
     */
    private int maxBackendHostNameLength = DEFAULT_MAX_BACKEND_HOST_NAME_LENGTH;

    /**
     * the amount of time before orphaned correlation request context instances will be dropped
     */
    private long deleteOrphanedCRCsAfter = 5000L;

    /**
     * When true, isDownstreamTransactionDetectionDisabled returns false without consulting the
     * thread's BT context, so detection stays on for every thread. It is set from
     * downstream-tx-detection-enabled, and a malformed value clears it.
     */
    private volatile boolean downstreamTxDetectionEnabledOverride = false;

    /**
     * if enabled then outgoing correlation header will decorate the http/servlet response to communicate information about the responding
     * instance.
     */
    private volatile boolean enableBackendResponseDecoration = false;

    /**
     * Reported by isEnableOnReceiveCorrelation. The property handler uses the current value as the
     * parse default, so a malformed value leaves the setting unchanged.
     */
    private volatile boolean enableJMSReceiveCorrelation = false;

    /**
     * Reported by isEnableCompletionListenerCorrelation. Like the JMS receive flag, it keeps its
     * current value when the property value does not parse.
     */
    private volatile boolean enableCompletionListenerCorrelation = false;

    /**
     * Starts true and is changed through setTransactionCorrelationEnabled, which also logs an info
     * line when correlation is switched off.
     */
    private volatile boolean correlateTransaction = true;

    /**
     * Has no initializer, so it is false until collect-user-data-sync is applied. A malformed
     * value for that key then sets it to true, because true is the parse default.
     */
    private volatile boolean collectUserDataSync;

    /**
     * Set from enable-default-http-error-code-reporter. A malformed value sets it to true.
     */
    private volatile boolean enableDefaultHTTPErrorCode = true;

    private volatile boolean captureErrorURLs = true;

    /**
     * Written both by the enable-bt-cpu-time-monitoring property and by setupBTCPUCalculator,
     * which replaces it with the outcome of a CPU-time overhead measurement, so whichever runs
     * last decides. isBTCpuTimeMonitoringEnabled also reports true while devMode is on.
     */
    private volatile boolean enableBTCpuTimeMonitoring = true;

    private volatile boolean enableBtBlockWaitTimeMonitoring = false;

    /**
     * Set from disable-correlation-split, with false as the parse default. It is reported by
     * isCorrelationSplitDisabled.
     */
    private volatile boolean correlationSplitDisabled = false;

    private volatile boolean enableAxis2TransportCorrelation = true;

    /**
     * Set from use-old-servlet-split-for-get-parm-value-rule, keeping its prior value when the
     * property value does not parse.
     */
    private volatile boolean useOldServletSplitOnGetParameterRule = false;

    /**
     * Starts true and is set from ignore-exitcall-on-reentry, keeping its current value when
     * parsing fails.
     */
    private volatile boolean ignoreExitCallOnReEntry = true;

    /**
     * Records which strategy sqlCacheHolder was last switched to. servicePropertyChanged calls a
     * switch method only when the parsed value differs from this field, so repeating the same
     * setting does not switch again.
     */
    private volatile boolean localOnlySQLCache = false;

    /**
     * Set by setPause or by pause-transaction-monitoring and reported by isPaused.
     * onTransactionMonitorHotDisable forces it back to false.
     */
    private volatile boolean paused;

    /**
     * Checked at the top of the context-creating methods. While it is true they return null or
     * false and remove the thread's request context instead of building new state, and the getters
     * for the current transaction and request context also strip them from the thread.
     */
    private volatile boolean disabled;

    /**
     * Set from fall-back-to-ws-service-uri, with true as the parse default, and logged at info on
     * each change.
     */
    private volatile boolean fallBackToWebServiceUri = true;

    /**
     * Set from enable-spring-integration-entry-points. Each change logs whether entry point
     * detection is now enabled or disabled.
     */
    private volatile boolean enableSpringIntegrationEntryPoints = true;

    /**
     * Starts false, but a malformed use-pooling-hashmaps value sets it to true because true is the
     * parse default.
     */
    private volatile boolean poolableHashMapEnabled = false;

    /**
     * Changed only through the synchronized setDevMode, which ignores calls that would not change
     * the value.
     */
    private volatile boolean devMode;

    /**
     * Set from should-rename-async-segments-on-run and read by shouldRenameAsyncSegmentsOnRun.
     */
    private volatile boolean renameAsyncSegmentsOnRun = true;

    /**
     * Written by the add-match-config-to-backend-identity node property setter and read through
     * isAddMatchConfigToBackendIdentity.
     */
    private volatile boolean isAddMatchConfigToBackendIdentity = false;

    /**
     * Held in an atomic integer. initialize passes its current value to the slow/stall monitor
     * factory. A later slow-request-threshold change updates it and also reconfigures the
     * monitor's slow checker when the monitor exists.
     */
    private final IAgentAtomicInteger slowRequestThreshold = new AgentAtomicIntegerImpl(DEFAULT_SLOW_REQUEST_THRESHOLD);

    /**
     * The background task handler
     */

    private final MetricAggregatorBackgroundTaskHandler metricAggregatorBackgroundTaskHandler;

    /**
     * Created once in the constructor and returned as is by getTxCorrelator.
     */
    private final TransactionCorrelatorInstance txCorrelator;

    /**
     * Language-specific helper that receives this monitor at construction. The fork-job, by-value,
     * across-threads and async-exit tracking methods always delegate to it, and the by-reference
     * correlation methods use it when the async strategy selects constructor instrumentation.
     */
    private final TransactionMonitorHelperLanguageSpecific tmhls;

    /**
     * Created in the constructor and returned by getDevModeConfigHandler.
     */
    private final DevModeConfigHandler devModeConfigHandler;

    //region service references
    private volatile ITransactionMonitorInfoProvider infoProvider;

    /**
     * Replaced as a whole by setAsyncConfigs, which also forwards the new configs to the
     * end-to-end latency correlation delegator.
     */
    private volatile AsyncTransactionConfigs asyncTransactionConfigs;

    /**
     * Created in initialize rather than injected. Transaction start and end, and
     * onTransactionMonitorHotDisable, call it, so those paths need initialize to have run first.
     */
    private LogGuidInjectionManager logGuidInjectionManager;

    /**
     * Injected through initializeInjectedDependencies. initialize enables it when a system
     * property is true, and the enable-log-metadata-enrichment node property can toggle it later.
     */
    private EnrichedLogMetadataInjectionManager enrichedLogMetadataInjectionManager;

    /**
     * Consulted at transaction start and at transaction end. When it is enabled, it is notified
     * with the transaction context at both points.
     */
    private SocketEventManager socketEventManager;

    /**
     * Non-null only while dev mode is on. setDevMode creates it on enable, and unregisters and
     * clears it on disable.
     */
    private DevModeMonitor devModeMonitor;

    /**
     * Handled as a value object: each heap-count property change builds a new
     * HeapCountingControlAttributesImpl from the changed setting plus the other two settings
     * copied from the current instance.
     */
    private IHeapCountingControlAttributes heapCountingControlAttributes = HeapCountingControlAttributesImpl.DEFAULT_HEAP_COUNTING_CONTROL_ATTRIBUTES;

    /**
     * Set from enable-soap-header-correlation, keeping its current value when parsing fails.
     */
    private boolean enableSoapHeaderCorrelation;

    /**
     * Starts true and is set from save-all-exit-calls, keeping its current value when parsing
     * fails.
     */
    private boolean saveAllExitCalls = true;

    /**
     * Handed to the info point, backend and cross-app reporters built in initialize, and to each
     * DevModeMonitor created on dev mode enable.
     */
    private IMetricHandler metricHandler;
    private EventHandler eventHandler;
    /**
     * Not injected directly. initializeInjectedDependencies takes it from the event handler, and
     * it is then passed to the slow/stall monitor and the deadlock detector.
     */
    private IEventGenerationService eventService;

    private IConfigManager configManager;

    private IBCIEngineService bciEngine;

    /**
     * cleanupTransactionContext calls removeTransaction on it for each context it cleans up.
     */
    private ITransactionIdManager idManager;

    /**
     * Flushed for the current thread on every removeTransaction, and switched between the
     * local-only and default strategies by use-local-only-sql-cache.
     */
    private SqlCacheHolder sqlCacheHolder;

    private IAgentProperties agentProperties;

    /**
     * Told about hot enable and disable, and supplies and stores the limit for
     * max-async-task-registrations-allowed.
     */
    private AsyncCorrelationADDRepository asyncCorrelationADDRepository;

    private IAgentSchedulerManager schedulerManager;

    private IAgentEventDataHandler agentEventDataHandler;

    //delegates for exit points
    private IExitPointDelegate[] exitPointDelegates;

    /**
     * Set together with exitPointDelegates by setExitPointDelegates. Both are read when
     * setServiceProperties builds the ExitCallMonitoringConfiguration, so they need to be set
     * before configure.
     */
    private ADConcurrentHashMap<String, IExitPointDelegate> genericExitPointDelegates;

    /**
     * Resolves BT ids and names to AgentBusinessTransaction objects, and receives hot-disable,
     * proxy-enable, exclusion, lockdown and bt-data-request calls from this class.
     */
    private ABusinessTransactionRegistry businessTransactionRegistry;

    /**
     * Built in initialize by the agent delegate factory and null before that. The null checks in
     * the hot-disable, inflight, snapshot-end and threshold-property paths allow for the unbuilt
     * state.
     */
    private SlowAndStallRequestMonitor slowAndStallMonitor;

    /**
     * Injected BT threshold calculator. It is passed to the slow/stall monitor factory and
     * returned by getThresholdCalculator.
     */
    private IBTThresholdCalculator thresholdCalculator;

    /**
     * Built in initialize. The deadlock-detection-interval-in-seconds property calls schedule on
     * it, using 300 when the value does not parse.
     */
    private IDeadlockDetector deadlockDetector;

    /**
     * Rebuilt each time setServiceProperties runs. It is registered as the listener for the
     * disable-exit-call-* keys and exit-call-correlation-advanced-disable.
     */
    private ExitCallMonitoringConfiguration exitCallMonitoringConfig;

    /**
     * Returned through two getters, one typed as the class and one as IErrorMonitor. It also backs
     * the bounded-collection overflow handler installed in initialize.
     */
    private ErrorMonitor errorMonitor;

    private BackendDiscoveryConfiguration backendDiscoveryConfiguration;

    /**
     * Created in the constructor. updateFederatedFriendAccountGuidsSet replaces its GUID set, and
     * isFederationFriend queries it.
     */
    private FederationFriendsAccountVsAppsMappingContainer federationFriendsAccountVsAppsMappingContainer;

    /**
     * Injected snapshot service. Snapshot start, sampled-error, process snapshot, pause/resume and
     * finish calls all delegate to it.
     */
    private ITransactionSnapshotService snapshotService;

    /**
     * The component, transaction and application reporters are injected. The async, info point,
     * backend and cross-app reporters below are created in initialize from them and from the
     * metric handler.
     */
    private ComponentMetricReporter componentMetricReporter;

    private ApplicationMetricReporter applicationMetricReporter;

    private AsyncMetricReporter asyncMetricReporter;

    private TransactionMetricReporter transactionMetricReporter;

    private InfoPointMetricReporter infoPointMetricReporter;

    private BackendMetricReporter backendMetricReporter;

    /**
     * Created in initialize from the component and transaction reporters and returned by
     * getBackendCallHandler.
     */
    private BackendCallHandler backendCallHandler;

    private CrossAppMetricReporter crossAppMetricReporter;

    private CrossAppMetricPropertyListener crossAppMetricPropertyListener;

    private IBTLogger btLogger;

    /**
     * Built in initialize and configured with each IServiceConfig in configure. When it is
     * enabled, newTransactionToMonitor stamps each new context with a skew-adjusted begin time.
     */
    private LatencyMonitor endToEndLatencyMonitor;

    /**
     * setServiceProperties registers it for the boolean keys find-entry-points and
     * log-request-payload, which are tracked by the handler rather than by servicePropertyChanged.
     */
    private ToggleNodePropertyHandler togglePropertyHandler;

    /**
     * Injected dev mode configuration, passed to each DevModeMonitor that setDevMode creates.
     */
    private DevModeConfig devModeConfig;

    /**
     * Holds the analytics BT id set, the log GUID injection BT id set and the log appender config
     * map. The setters below turn empty sets into null before storing them.
     */
    private AnalyticsConfigState analyticsConfigState;

    // Used for generating snapshot CSD
    private CurrentSegmentDataProcessorHelper csdProcessorHelper;

    /**
     * Injected event channel returned by getAgentEventChannel. The dev mode event is sent through
     * the static AgentEventChannel.sendAgentEvent instead.
     */
    private AgentEventChannel agentEventChannel;

    /**
     * Source of the per-thread IBTContext. getBTContext returns null while this is unset.
     */
    private ThreadLocalManager threadLocalManager;

    /**
     * Creates, begins and ends transaction contexts. When the async strategy is not constructor
     * instrumentation, it also stores the continuation info as future tasks.
     */
    private ISegmentManager segmentManager;

    /**
     * Its shouldUseConstructorInstrumentationForAsync answer chooses between tmhls and
     * segmentManager in each correlation-info method, so an entry tracked under one answer is
     * looked up in the other store after that answer changes.
     */
    private AsyncInstrumentationStrategy asyncInstrumentationStrategy;

    /**
     * Injected backend data cache returned by getBackendDataCache.
     */
    private BackendDataCache backendDataCache;

    /**
     * Set by the deprecated initialize and returned by getServiceContext.
     */
    private IServiceContext serviceContext;

    /**
     * Injected map passed to the slow/stall monitor factory in initialize.
     */
    private AsyncPayloadContextMap asyncPayloadContextMap;

    /**
     * Injected counter returned by getBTOverflowCounter.
     */
    private BTOverflowCounter btOverflowCounter;

    /**
     * Optional. shouldForceBackendReResolution checks it for null before asking for its last
     * strategy.
     */
    private BackendResolutionDelegate backendResolutionDelegate;

    /**
     * Told to remove an object's payload whenever constructor-instrumentation correlation info for
     * that object is consumed or removed.
     */
    private AgentSelfMonitoringManager agentSelfMonitoringManager;

    /**
     * Receives span attributes when new and continuing transactions get their contexts.
     */
    private OtelBridge otelBridge;

    //endregion

    //region Internal state

    private Map<String, String> serviceProperties;

    /**
     * The raw set from the controller, kept for getExcludedBTs. Exclusion lookups use
     * excludedBtNames instead.
     */
    private Set<ExcludedBT> excludedBTs;

    /**
     * Maps a BT name to the entry point type strings excluded for it. It is null when nothing is
     * excluded, so excludeBT can return false without a lookup.
     */
    private Map<String, Set<String>> excludedBtNames;

    /**
     * Either null or a non-empty set of BT ids. isBackgroundTransaction copies it into a local
     * first, so the null check and the contains call see the same set even if a setter replaces
     * the field in between.
     */
    private Set<Long> backgroundBTs;

    /**
     * These three spring actuator objects are fetched from the LifeCycleManager injector in
     * initialize rather than injected. The enable-spring-actuator-metrics, spring-actuator-port
     * and spring-actuator-path properties act on them.
     */
    private SpringActuatorMetricService springActuatorMetricService;

    private SpringActuatorConfiguration springActuatorConfiguration;

    private SpringActuatorConfigurationListener springActuatorConfigurationListener;

    //endregion

    public TransactionMonitor()
    {
        // Only objects that need no injected collaborators are built here. Everything else waits
        // for initializeInjectedDependencies and initialize.
        this.tmhls = new TransactionMonitorHelperLanguageSpecific(this);
        this.maxTransactionsObservable = new TMObservable();
        this.metricAggregatorBackgroundTaskHandler = new MetricAggregatorBackgroundTaskHandler();
        this.txCorrelator = new TransactionCorrelatorInstance();
        this.devModeObservable = new TMObservable();
        this.configChangeObservable = new TMObservable();
        this.devModeConfigHandler = new DevModeConfigHandler();
        this.federationFriendsAccountVsAppsMappingContainer = new FederationFriendsAccountVsAppsMappingContainer();
    }

    //region boot TM
    public void setupBootTransactionMonitor()
    {
        // register this non-boot TransactionMonitor with the boot extension
        ITransactionMonitorBootExtension tmBootExt = TransactionMonitorBootExtension.getInstance();
        tmBootExt.setTransactionMonitor(this);

        // set this non-boot TransactionMonitor instance in boot TM to use within boot APIs
        TransactionMonitorBoot tmBoot = TransactionMonitorBoot.getInstance();
        tmBoot.setNonBootTransactionMonitor(this);
    }

    /**
     * Attaches current segment data to the context's snapshot. It returns early when there is no
     * snapshot or no BT; otherwise it builds the data through csdProcessorHelper from the context,
     * its BT and the request context, and stores it on the snapshot.
     */
    @Override
    public void fillSnapshotWithCSD(ICurrentTransactionContext context, ICurrentRequestContext currentRequestContext)
    {
        Snapshot snapshot = context.getSnapshot();
        //only fill up the CSD if this BT is part of a snapshot
        if (null == snapshot)
        {
            return;
        }
        AgentBusinessTransaction agentBT = context.getTransaction();
        if (agentBT != null)
        {
            CurrentSegmentData csd = csdProcessorHelper.addToCurrentSegmentData(context, agentBT, currentRequestContext);
            snapshot.setCurrentSegmentData(csd);
        }

    }

    /**
     * Prefers the exit call on the thread's transaction context and falls back to the one on the
     * request context. While the monitor is disabled, both getters return null and strip the
     * thread state, so the result is null.
     */
    @Override
    public CurrentExitCall getCurrentExitCall()
    {
        if (getCurrentTransaction() != null)
        {
            return getCurrentTransaction().getCurrentExitCall();
        }
        else if (getCurrentRequestContext() != null)
        {
            return getCurrentRequestContext().getCurrentExitCall();
        }

        return null;

    }

    /**
     * Stores the injected collaborators and must run before initialize, which reads
     * schedulerManager, metricHandler, the reporters and other fields set here. eventHandler must
     * not be null because the event service is read from it.
     */
    public void initializeInjectedDependencies(IBCIEngineService bciEngine, IConfigManager configManager, SqlCacheHolder sqlCacheHolder,
                                               ITransactionSnapshotService snapshotService, ITransactionIdManager idManager, IAgentProperties agentProperties,
                                               ComponentMetricReporter componentMetricReporter, TransactionMetricReporter transactionMetricReporter,
                                               ApplicationMetricReporter applicationMetricReporter, AsyncCorrelationADDRepository asyncCorrelationADDRepository,
                                               DevModeConfig devModeConfig, BackendDataCache backendDataCache, EventHandler eventHandler,
                                               IAgentSchedulerManager schedulerManager, IAgentEventDataHandler eventDataHandler,
                                               IMetricHandler metricHandler, AsyncPayloadContextMap asyncPayloadContextMap,
                                               BTOverflowCounter btOverflowCounter, BusinessTransactionRegistry btRegistry, BTLogger btLogger,
                                               BTThresholdCalculator btThresholdCalculator, ErrorMonitor errorMonitor, ThreadLocalManager threadLocalManager,
                                               ISegmentManager segmentManager, AsyncInstrumentationStrategy asyncInstrumentationStrategy,
                                               AnalyticsConfigState analyticsConfigState, CurrentSegmentDataProcessorHelper csdProcessorHelper,
                                               AgentEventChannel agentEventChannel, ToggleNodePropertyHandler togglePropertyHandler,
                                               BackendDiscoveryConfiguration backendDiscoveryConfiguration, SocketEventManager socketEventManager,
                                               CrossAppMetricPropertyListener crossAppMetricPropertyListener, AgentSelfMonitoringManager agentSelfMonitoringManager,
                                               OtelBridge otelBridge, EnrichedLogMetadataInjectionManager enrichedLogMetadataInjectionManager)
    {
        this.configManager = configManager;
        this.sqlCacheHolder = sqlCacheHolder;
        this.snapshotService = snapshotService;
        this.bciEngine = bciEngine;
        this.idManager = idManager;
        this.agentProperties = agentProperties;
        this.componentMetricReporter = componentMetricReporter;
        this.transactionMetricReporter = transactionMetricReporter;
        this.applicationMetricReporter = applicationMetricReporter;
        this.asyncCorrelationADDRepository = asyncCorrelationADDRepository;
        this.devModeConfig = devModeConfig;
        this.backendDataCache = backendDataCache;
        this.eventHandler = eventHandler;
        // Derived rather than injected: the event service is taken from the event handler at the
        // time of injection.
        this.eventService = eventHandler.getEventService();
        this.schedulerManager = schedulerManager;
        this.agentEventDataHandler = eventDataHandler;
        this.metricHandler = metricHandler;
        this.asyncPayloadContextMap = asyncPayloadContextMap;
        this.btOverflowCounter = btOverflowCounter;
        this.businessTransactionRegistry = btRegistry;
        this.btLogger = btLogger;
        this.thresholdCalculator = btThresholdCalculator;
        this.errorMonitor = errorMonitor;
        this.threadLocalManager = threadLocalManager;
        this.segmentManager = segmentManager;
        this.asyncInstrumentationStrategy = asyncInstrumentationStrategy;
        this.analyticsConfigState = analyticsConfigState;
        this.csdProcessorHelper = csdProcessorHelper;
        this.agentEventChannel = agentEventChannel;
        this.togglePropertyHandler = togglePropertyHandler;
        this.backendDiscoveryConfiguration = backendDiscoveryConfiguration;
        this.socketEventManager = socketEventManager;
        this.crossAppMetricPropertyListener = crossAppMetricPropertyListener;
        this.agentSelfMonitoringManager = agentSelfMonitoringManager;
        this.otelBridge = otelBridge;
        this.enrichedLogMetadataInjectionManager = enrichedLogMetadataInjectionManager;
    }
    //endregion

    @Override
    @Deprecated
    public void initialize(IServiceContext serviceContext)
    {

        // Runs after initializeInjectedDependencies. Every reporter, monitor and manager created
        // below reads fields that were set there.
        this.serviceContext = serviceContext;

        // The async reporter wraps the component and transaction reporters, and three more
        // reporters sit on the metric handler. The cross-app reporter also gets this monitor and
        // the injected property listener.
        this.asyncMetricReporter = new AsyncMetricReporter(componentMetricReporter, transactionMetricReporter);
        this.infoPointMetricReporter = new InfoPointMetricReporter(metricHandler);
        this.backendMetricReporter = new BackendMetricReporter(metricHandler);
        this.backendCallHandler = new BackendCallHandler(componentMetricReporter, transactionMetricReporter);
        this.crossAppMetricReporter = new CrossAppMetricReporter(metricHandler, this, crossAppMetricPropertyListener);

        // One global scheduler is shared by the slow/stall monitor and the deadlock detector.
        final IAgentScheduledExecutorService scheduler = this.schedulerManager.getAgentGlobalScheduler();

        // The monitor starts with the threshold held at this point, which is 300 unless a property
        // already changed it. Later threshold changes reach it through setupSlowChecker.
        this.slowAndStallMonitor = AgentDelegateFactory.getAgentDelegate().createSlowAndStallMonitor(scheduler, slowRequestThreshold.get(), thresholdCalculator,
                configManager, snapshotService, eventService, asyncPayloadContextMap);

        // Hands the segment manager the stall part of the combined monitor. This has to follow the
        // monitor's creation just above.
        this.segmentManager.setStallRequestMonitor(this.slowAndStallMonitor.getStallRequestMonitor());

        // Created from the event service, the config channel and the shared scheduler. The
        // interval property later calls schedule on it.
        this.deadlockDetector = new DeadlockDetector(this.eventService, configManager.getIConfigChannel(), scheduler);

        // Installs a process-wide overflow monitor on the bounded-collection delegate singleton,
        // reporting through the error monitor and the event data handler.
        BoundsOverFlowHandlerDelegate.getInstance().setOverFlowMonitor(new BoundedCollectionOverFlowHandler(this.errorMonitor, this.agentEventDataHandler));

        this.endToEndLatencyMonitor = new LatencyMonitor(this.configManager, this.bciEngine);
        // Runs the CPU-time overhead measurement against the current threshold, 10 ms by default,
        // and overwrites enableBTCpuTimeMonitoring with the outcome.
        setupBTCPUCalculator();

        this.logGuidInjectionManager = new LogGuidInjectionManager();
        // The enriched metadata manager is switched on here only when the system property parses
        // as true; an absent or malformed property counts as false.
        if (StringOperations.safeParseBoolean(SystemUtils.getProperty("appdynamics.enable.log.metadata.enrichment"), false))
        {
            this.enrichedLogMetadataInjectionManager.setEnabled(true);
        }

        // Applies the log appender rules through the BCI engine once, at initialization.
        LogAppenderRuleApplier logAppenderRuleApplier = new LogAppenderRuleApplier(bciEngine);
        logAppenderRuleApplier.applyRules();

        this.springActuatorMetricService = LifeCycleManager.getInjector().springActuatorMetricService();
        this.springActuatorConfiguration = LifeCycleManager.getInjector().springActuatorConfiguration();
        this.springActuatorConfigurationListener = LifeCycleManager.getInjector().springActuatorConfigurationListener();
        // The actuator metric service is started here only when the actuator system property is
        // enabled.
        if (springActuatorConfiguration.isSystemPropertyForActuatorEnabled())
        {
            springActuatorMetricService.start();
        }
    }

    @Override
    public SlowAndStallRequestMonitor getSlowAndStallRequestMonitor()
    {
        return slowAndStallMonitor;
    }

    @Override
    public IBTThresholdCalculator getThresholdCalculator()
    {
        return thresholdCalculator;
    }

    @Override
    public boolean isDisabled()
    {
        return disabled;
    }

    @Override
    public boolean isPaused()
    {
        return paused;
    }

    /**
     * Only flips the flag that isPaused reports; no hot-disable or hot-enable logic runs.
     */
    public void setPause(boolean pause)
    {
        this.paused = pause;
    }

    /**
     * The shown code reads this delegate only in shouldForceBackendReResolution, to check whether
     * its last strategy was the large-profile resolver.
     */
    public void setBackendResolutionDelegate(BackendResolutionDelegate backendResolutionDelegate)
    {
        this.backendResolutionDelegate = backendResolutionDelegate;
    }

    /**
     * Disables the transaction monitor, pausing with method interceptors disabled if a pause is configured.
     */
    public void disable()
    {
        logger.debug(TX_MONITOR_IS_DISABLED);
        // Remembers whether this call turned the interceptors off, so the finally block re-enables
        // them only in that case and leaves them off if something else had already disabled them.
        boolean reEnableMIDs = false;

        // The flag is set before the pause. During the sleep, new contexts are refused, and
        // getCurrentTransaction and getCurrentRequestContext strip existing ones from any thread
        // that calls them.
        disabled = true;
        // The async correlation repository is told about the disable before the pause begins, and
        // enable mirrors this with onHotEnable.
        this.asyncCorrelationADDRepository.onHotDisable();

        try
        {
            // pause with method interceptors disabled
            if (pauseBeforeReset > 0)
            {
                if (!BaseMethodInterceptorDelegatorBoot.isDisabled())
                {
                    BaseMethodInterceptorDelegatorBoot.disable();
                    reEnableMIDs = true;
                    logger.debug("MethodInterceptorDelegators have been disabled");
                }

                try
                {
                    // Blocks the calling thread; with the default of 5 it sleeps 5000 ms. A
                    // pauseBeforeReset above 2147483 overflows the int product to a negative
                    // value, which makes Thread.sleep throw IllegalArgumentException, caught by
                    // the outer handler.
                    Thread.sleep(pauseBeforeReset * 1000);
                }
                catch (InterruptedException ie)
                {
                    // An interrupt cuts the pause short, and the method still goes on to the
                    // finally block.
                    logger.debug("InterruptedException caught pausing during hotDisableServices()", ie);
                }
            }
        }
        catch (Exception e)
        {
            logger.warn("Cannot clear BT Context thread local map - TM disable may not clear out all existing request data", e);
        }
        finally
        {
            if (reEnableMIDs)
            {
                BaseMethodInterceptorDelegatorBoot.enable();
                logger.debug("MethodInterceptorDelegatorBoot have been re-enabled");
            }
        }
    }

    /**
     * Enables the transaction monitor.
     */
    public void enable()
    {
        logger.debug(TX_MONITOR_IS_ENABLED);
        // Clearing the flag lets contexts be created again at once. Unlike disable, there is no
        // pause and the interceptors are not touched.
        disabled = false;
        asyncCorrelationADDRepository.onHotEnable();
    }

    /**
     * Passes the hot-disable notice to each collaborator that exists, null-checking those that may
     * not be built yet. It then resets the pause flag, the header warning counter and both log
     * injection managers. The top backends processor and the two log managers are called without
     * null checks, so this expects initialize to have run.
     */
    @Override
    public void onTransactionMonitorHotDisable()
    {

        if (businessTransactionRegistry != null)
        {
            logger.debug("Hot disabling BT Registry");
            businessTransactionRegistry.onTransactionMonitorHotDisable();
        }

        if (this.componentMetricReporter != null)
        {
            this.componentMetricReporter.onTransactionMonitorHotDisable();
        }

        if (this.applicationMetricReporter != null)
        {
            this.applicationMetricReporter.onTransactionMonitorHotDisable();
        }

        if (this.infoPointMetricReporter != null)
        {
            this.infoPointMetricReporter.onTransactionMonitorHotDisable();
        }

        if (this.backendMetricReporter != null)
        {
            this.backendMetricReporter.onTransactionMonitorHotDisable();
        }

        if (slowAndStallMonitor != null)
        {
            slowAndStallMonitor.onTransactionMonitorHotDisable();
        }

        if (errorMonitor != null)
        {
            errorMonitor.onTransactionMonitorHotDisable();
        }

        if (segmentManager != null)
        {
            segmentManager.onTransactionMonitorHotDisable();
        }

        if (crossAppMetricReporter != null)
        {
            crossAppMetricReporter.onTransactionMonitorHotDisable();
        }

        LifeCycleManager.getInjector().getTopBackendsProcessor().hotDisable();

        // Hot disable also ends any pause, and the header-size warning limit starts counting from
        // zero again.
        this.paused = false;
        this.nCorrelationHeaderSizeWarnings = 0;

        logGuidInjectionManager.reset();
        enrichedLogMetadataInjectionManager.reset();
    }

    /**
     * Re-enables only the segment manager, the application and cross-app reporters and the top
     * backends processor. The other collaborators told about hot disable get no matching enable
     * call here.
     */
    @Override
    public void onTransactionMonitorHotEnable()
    {
        if (segmentManager != null)
        {
            segmentManager.onTransactionMonitorHotEnable();
        }

        if (applicationMetricReporter != null)
        {
            applicationMetricReporter.onTransactionMonitorHotEnable();
        }

        if (crossAppMetricReporter != null)
        {
            crossAppMetricReporter.onTransactionMonitorHotEnable();
        }

        LifeCycleManager.getInjector().getTopBackendsProcessor().hotEnable();
    }

    /**
     * Proxy disable reaches only the component and application reporters, through their
     * hot-disable hooks.
     */
    public void onTransactionMonitorServiceProxyDisable()
    {
        if (this.componentMetricReporter != null)
        {
            this.componentMetricReporter.onTransactionMonitorHotDisable();
        }

        if (this.applicationMetricReporter != null)
        {
            this.applicationMetricReporter.onTransactionMonitorHotDisable();
        }
    }

    /**
     * Proxy enable re-enables the registry through its proxy hook and the application reporter.
     * The component reporter that proxy disable turned off is not re-enabled here.
     */
    public void onTransactionMonitorServiceProxyEnable()
    {
        if (businessTransactionRegistry != null)
        {
            businessTransactionRegistry.onTransactionMonitorServiceProxyEnable();
        }

        if (this.applicationMetricReporter != null)
        {
            this.applicationMetricReporter.onTransactionMonitorHotEnable();
        }
    }

    /**
     * Decides whether to start a snapshot for a new or continuing context. When the service is
     * missing or outside its global limits, only a continuing context changes, by having snapshots
     * disabled. Otherwise a missing or unregistered BT disables snapshots, and the start happens
     * under the context's lock, skipping contexts that already have snapshots enabled (unless
     * continuing) or have already ended.
     */
    public void startSnapshotIfNeeded(ICurrentTransactionContext currentTransactionContext,
                                      ICurrentRequestContext requestContext, RootNode rootNode)
    {
        if (snapshotService != null && snapshotService.isWithinGlobalSnapshotLimits(currentTransactionContext))
        {
            AgentBusinessTransaction transaction = currentTransactionContext.getTransaction();
            // A BT that is not registered yet cannot be snapshotted; the context is marked so that
            // isSnapshotEnabled reads false.
            if (transaction == null || !transaction.isRegistered())
            {
                logger.debugParams("Transaction is missing for ctc with GUID {}, will not take snapshots",
                        new Object[]{currentTransactionContext.getRequestGuidOrNull()});
                // transaction may not be registered yet
                currentTransactionContext.setSnapshotEnabled(false);
                return;
            }

            // Locks the context, the same monitor onTransactionEnd holds while finishing
            // snapshots, so the enabled and ended checks and the start cannot interleave with that
            // end path.
            synchronized (currentTransactionContext)
            {
                // Continuing contexts fall through even when snapshots are enabled. For example, a
                // new context with snapshots enabled returns here, while a continuing one goes on
                // to the start call.
                if (!currentTransactionContext.isContinuingTransaction() && currentTransactionContext.isSnapshotEnabled())
                {
                    // snapshot already enabled for this context
                    return;
                }

                // This context might already have ended
                if (currentTransactionContext.isTransactionEnded())
                {
                    logger.debugParams("Transaction {} has already ended, will not create snapshot",
                            new Object[]{currentTransactionContext});
                    return;
                }

                // The request context is optional, and the two-argument service overload is used
                // when it is absent, as with the single-context onTransactionStart.
                if (requestContext != null)
                {
                    snapshotService.startSnapshotIfNeeded(currentTransactionContext, requestContext, rootNode);
                }
                else
                {
                    snapshotService.startSnapshotIfNeeded(currentTransactionContext, rootNode);
                }
            }
        }
        else if (currentTransactionContext.isContinuingTransaction())
        {
            currentTransactionContext.setSnapshotEnabled(false);
        }
    }

    /**
     * Overload without a request context; it delegates with null.
     */
    @Override
    public void onTransactionStart(ICurrentTransactionContext currentTransactionContext, RootNode rootNode)
    {
        this.onTransactionStart(currentTransactionContext, null, rootNode);
    }

    /**
     * Runs the start-of-transaction steps in order: the snapshot decision, resource monitoring
     * when a data handler is attached, the analytics start notice, the socket event notice, log
     * GUID injection, and enriched log metadata.
     */
    @Override
    public void onTransactionStart(ICurrentTransactionContext currentTransactionContext, ICurrentRequestContext requestContext,
                                   RootNode rootNode)
    {
        startSnapshotIfNeeded(currentTransactionContext, requestContext, rootNode);

        // Capture resource data at start of the transaction
        if (currentTransactionContext.getDataHandler() != null)
        {
            currentTransactionContext.getDataHandler().initResourceMonitoring();
        }

        // Analytics is notified only when the collector is enabled and the BT id is in the
        // configured analytics set; otherwise the reason is logged at debug level.
        IAnalyticsCollector analyticsCollector = getBTContext().getAnalyticsCollector();
        if (analyticsCollector.isEnabled() && shouldReportToAnalytics(currentTransactionContext))
        {
            logger.debugParams("Analytics:notifyTransactionStart: {}",
                    new Object[]{currentTransactionContext.getTransaction().getId()});
            analyticsCollector.notifyTransactionStart(currentTransactionContext);
        }
        else
        {
            logger.debugParams("Analytics:Did not notifyTransactionStart: {} reason:enabled={}, enabled for tx={}",
                    new Object[]{currentTransactionContext.getTransaction().getId(), analyticsCollector.isEnabled(),
                            shouldReportToAnalytics(currentTransactionContext)});
        }

        // The socket event manager is notified here at start and again in onTransactionEnd.
        if (this.socketEventManager.isEnabled())
        {
            this.socketEventManager.notifySocketEventForTransaction(currentTransactionContext);
        }

        // GUID injection is gated per BT by the log GUID injection set, while enriched metadata
        // depends only on the manager's own enabled flag.
        if (shouldInjectGuid(currentTransactionContext))
        {
            this.logGuidInjectionManager.onStart(currentTransactionContext);
        }

        if (enrichedLogMetadataInjectionManager != null && enrichedLogMetadataInjectionManager.isEnabled())
        {
            this.enrichedLogMetadataInjectionManager.onStart(currentTransactionContext);
        }
    }

    /**
     * A registered id of zero or less counts as not registered, so no sampled-error snapshot is
     * started for it.
     */
    @Override
    public void startSnapshotForSampledError(ICurrentTransactionContext transactionContext, long registeredTransactionId)
    {
        if (registeredTransactionId > 0)
        {
            snapshotService.startSnapshotForSampledError(transactionContext, registeredTransactionId);
        }
    }

    public SnapshotTrigger proxyCheckIfSnapshotIsNeeded(ICurrentTransactionContext transactionContext)
    {
        return snapshotService.proxyCheckIfSnapshotIsNeeded(transactionContext);
    }

    public void submitProcessSnapshot(ProcessSnapshotData processSnapshotData)
    {
        snapshotService.submitProcessSnapshot(processSnapshotData);
    }

    /**
     * Notifies socket events, then under the context's lock finishes an unfinished snapshot,
     * removes a continuing context from inflight tracking, and shuts down the snapshot cluster.
     * The cluster shutdown runs whether or not a snapshot existed.
     */
    @Override
    public void onTransactionEnd(ICurrentTransactionContext currentTransactionContext)
    {
        if (this.socketEventManager.isEnabled())
        {
            this.socketEventManager.notifySocketEventForTransaction(currentTransactionContext);
        }

        synchronized (currentTransactionContext)
        {
            if (currentTransactionContext.getSnapshot() != null && !currentTransactionContext.getSnapshot().isSnapshotFinished())
            {
                snapshotService.finishSnapshotIfNeeded(currentTransactionContext);
                // Only continuing contexts leave inflight tracking here. removeTransaction removes
                // the other contexts itself before it calls this method.
                if (currentTransactionContext.isContinuingTransaction() && slowAndStallMonitor != null)
                {
                    slowAndStallMonitor.removeInflightTransaction(currentTransactionContext);
                }
            }
            currentTransactionContext.shutDownSnapshotCluster();
        }
    }

    @Override
    public ITransactionSnapshotService getSnapshotService()
    {
        return snapshotService;
    }

    @Override
    public DevModeConfigHandler getDevModeConfigHandler()
    {
        return devModeConfigHandler;
    }

    @Override
    public ErrorMonitor getErrorMonitor()
    {
        return errorMonitor;
    }

    @Override
    public IErrorMonitor getErrorMonitorIntf()
    {
        return errorMonitor;
    }

    @Override
    public IBTLogger getBtLogger()
    {
        return this.btLogger;
    }

    /**
     * Removes each excluded BT from the registry, then rebuilds the name-to-types lookup; an empty
     * set sets the lookup to null. The argument must not be null. For example, entries (A,
     * SERVLET), (A, POJO) and (B, SERVLET) give A mapped to SERVLET and POJO, and B mapped to
     * SERVLET.
     */
    @Override
    public void setExcludedBusinessTransactions(Set<ExcludedBT> excludedBTsFromController)
    {
        this.excludedBTs = excludedBTsFromController;

        for (ExcludedBT excludedBT : excludedBTsFromController)
        {
            logger.debugParams("setting excluded BT on the agent [{}]", new Object[]{excludedBT.getName()});
            businessTransactionRegistry.removeTransaction(excludedBT.getName(), excludedBT.getEntryPointTypeString());
        }

        if (excludedBTsFromController.size() == 0)
        {
            excludedBtNames = null;
            logger.info("Setting Excluded BTs [EMPTY]");
        }
        else
        {
            // The map is filled in a local variable and assigned to the field only when complete,
            // so excludeBT never reads a partly built map through this field.
            Map<String, Set<String>> excludedBtNamesLocal = new HashMap<String, Set<String>>();

            for (ExcludedBT excludedBT : excludedBTsFromController)
            {
                Set<String> btTypes = excludedBtNamesLocal.get(excludedBT.getName());
                if (btTypes == null)
                {
                    btTypes = new HashSet<String>();
                    excludedBtNamesLocal.put(excludedBT.getName(), btTypes);
                }
                btTypes.add(excludedBT.getEntryPointTypeString());
            }

            logger.info("Setting Excluded BTs " + excludedBtNamesLocal);
            this.excludedBtNames = excludedBtNamesLocal;
        }
    }

    /**
     * Matches name and entry point type exactly. With A mapped to SERVLET, (A, SERVLET) is
     * excluded, while (A, POJO) and (B, SERVLET) are not. A null lookup means nothing is excluded.
     */
    @Override
    public boolean excludeBT(String name, String entryPointType)
    {
        if (excludedBtNames == null || !excludedBtNames.containsKey(name))
        {
            return false;
        }
        else
        {
            Set<String> btTypes = excludedBtNames.get(name);

            if (btTypes != null)
            {
                return btTypes.contains(entryPointType);
            }
        }

        return false;
    }

    /**
     * Null and empty sets are both stored as null, so isBackgroundTransaction has a single empty
     * case.
     */
    public void setBackgroundBusinessTransactions(Set<Long> backgroundBTs)
    {
        if (backgroundBTs == null || backgroundBTs.size() <= 0)
        {
            this.backgroundBTs = null;
        }
        else
        {
            this.backgroundBTs = backgroundBTs;
        }
    }

    @Override
    public boolean isBackgroundTransaction(long id)
    {
        Set<Long> localBackgroundBTs = backgroundBTs;
        return (localBackgroundBTs != null && localBackgroundBTs.contains(id));
    }

    /**
     * Applies the same null normalization to the analytics BT ids. shouldReportToAnalytics treats
     * a null set as reporting nothing.
     */
    public void setAnalyticsBusinessTransactions(Set<Long> analyticsBTs)
    {
        if (analyticsBTs == null || analyticsBTs.size() <= 0)
        {
            analyticsConfigState.setAnalyticsBTs(null);
        }
        else
        {
            analyticsConfigState.setAnalyticsBTs(analyticsBTs);
        }
    }

    /**
     * Applies the same null normalization to the log GUID injection ids, which shouldInjectGuid
     * reads.
     */
    public void setLogGuidInjectionBTs(Set<Long> logGuidInjectionBTs)
    {
        if (logGuidInjectionBTs == null || logGuidInjectionBTs.size() <= 0)
        {
            analyticsConfigState.setLogGuidInjectionBTs(null);
        }
        else
        {
            analyticsConfigState.setLogGuidInjectionBTs(logGuidInjectionBTs);
        }
    }

    /**
     * True only when the context has a BT whose id is in the analytics set. A null context, a null
     * BT or an unset set each give false.
     */
    @Override
    public boolean shouldReportToAnalytics(ICurrentTransactionContext transactionContext)
    {
        if (transactionContext == null)
        {
            return false;
        }
        AgentBusinessTransaction businessTransaction = transactionContext.getTransaction();
        if (businessTransaction == null)
        {
            return false;
        }

        if (analyticsConfigState.getAnalyticsBTs() != null)
        {
            return analyticsConfigState.getAnalyticsBTs().contains(businessTransaction.getId());
        }
        else
        {
            return false;
        }
    }

    /**
     * Mirrors shouldReportToAnalytics, but against the log GUID injection id set.
     */
    @Override
    public boolean shouldInjectGuid(ICurrentTransactionContext transactionContext)
    {
        if (transactionContext == null)
        {
            return false;
        }
        AgentBusinessTransaction businessTransaction = transactionContext.getTransaction();
        if (businessTransaction == null)
        {
            return false;
        }

        if (analyticsConfigState.getLogGuidInjectionBTs() != null)
        {
            return analyticsConfigState.getLogGuidInjectionBTs().contains(businessTransaction.getId());
        }
        else
        {
            return false;
        }
    }

    @Override
    public ExitCallMonitoringConfiguration getExitCallMonitoringConfig()
    {
        return exitCallMonitoringConfig;
    }

    @Override
    public IMetricHandler getMetricService()
    {
        return metricHandler;
    }

    @Override
    public ComponentMetricReporter getComponentMetricReporter()
    {
        return this.componentMetricReporter;
    }

    @Override
    public AsyncMetricReporter getAsyncMetricReporter()
    {
        return this.asyncMetricReporter;
    }

    @Override
    public TransactionMetricReporter getTransactionMetricReporter()
    {
        return this.transactionMetricReporter;
    }

    @Override
    public CrossAppMetricReporter getCrossAppMetricReporter()
    {
        return this.crossAppMetricReporter;
    }

    @Override
    public ApplicationMetricReporter getApplicationMetricReporter()
    {
        return this.applicationMetricReporter;
    }

    @Override
    public InfoPointMetricReporter getInfoPointMetricReporter()
    {
        return this.infoPointMetricReporter;
    }

    public BackendMetricReporter getBackendMetricReporter()
    {
        return this.backendMetricReporter;
    }

    @Override
    public BackendCallHandler getBackendCallHandler()
    {
        return this.backendCallHandler;
    }

    @Override
    public AsyncCorrelationADDRepository getAsyncCorrelationADDRepository()
    {
        return asyncCorrelationADDRepository;
    }

    @Override
    public AgentSelfMonitoringManager getAgentSelfMonitoringManager()
    {
        return agentSelfMonitoringManager;
    }

    @Override
    public AgentEventChannel getAgentEventChannel()
    {
        return agentEventChannel;
    }

    /**
     * Reads the channel from the config manager on each call. The application name, tier name,
     * node id and self-service helpers below all go through it.
     */
    @Override
    public IConfigurationChannel getConfigChannel()
    {
        return this.configManager.getIConfigChannel();
    }

    /**
     * @return the idManager
     */
    @Override
    public ITransactionIdManager getIdManager()
    {
        return idManager;
    }

    /**
     * Getter for a configured property.
     */
    @Override
    public String getConfiguredProperty(String key)
    {
        // serviceProperties is null until configure runs, so this lookup and the other two
        // property readers need configure to have been called first.
        return this.serviceProperties.get(key);
    }

    /**
     * Checks if a property is enabled or not.
     */
    @Override
    public boolean isPropertyEnabled(String key)
    {
        // A missing key reads as false, and so does any value other than a case-insensitive
        // "true", as Boolean.parseBoolean defines it.
        String value = this.serviceProperties.get(key);
        return value != null && Boolean.parseBoolean(value);
    }

    /**
     * Stores the config's properties and wires the listeners, then configures the end-to-end
     * latency monitor, which initialize must already have created.
     */
    @Override
    public void configure(IServiceConfig serviceConfig)
    {
        this.setServiceProperties(serviceConfig.getConfigProperties());
        endToEndLatencyMonitor.configure(serviceConfig);
    }

    private void setServiceProperties(Map<String, String> serviceProperties)
    {
        // The map is stored as given and later read by getConfiguredProperty, isPropertyEnabled
        // and parseCommaSeparatedProperty.
        this.serviceProperties = serviceProperties;
        // A new exit-call configuration is built from the properties and the exit point delegates,
        // so setExitPointDelegates should have run before configure.
        exitCallMonitoringConfig = new ExitCallMonitoringConfiguration(serviceProperties, exitPointDelegates, genericExitPointDelegates);

        // Keys registered for change callbacks. servicePropertyChanged also has branches for keys
        // not listed here, such as collect-user-data-sync, should-rename-async-segments-on-run and
        // the spring actuator port and path; those keys are not replayed from the existing config
        // at this step.
        String[] tmPropertyNames = new String[]{"enable-transaction-correlation", "bt-data-request",
                "enable-default-http-error-code-reporter", "enable-bt-cpu-time-monitoring", "min-slow-request-capture-time", "slow-request-threshold",
                "enable-jms-receive-correlation", "slow-request-monitor-interval", "downstream-tx-detection-enabled", "http-backend-uri-resolution-first-n-segments",
                "http-backend-uri-resolution-last-n-segments", "max-depth-to-scan-for-connection", "max-log-messages-per-snapshot", "disable-correlation-split",
                "ignore-exitcall-on-reentry", "deadlock-detection-interval-in-seconds", "thread-cpu-capture-overhead-threshold-in-ms", "min-art-to-capture-bt-cpu",
                "enable-resultset-tracking", "disable-top-backend-monitoring", "use-pooling-hashmaps", "save-all-exit-calls", "max-deferred-exit-calls",
                "max-data-gatherers", "max-data-points-per-gatherer", "max-data-length-per-gatherer",
                "max-top-backends-to-process",
                "enable-soap-header-correlation", "pause-before-reset", "pause-transaction-monitoring", "delete-orphaned-crc-after", "max-saved-exit-calls", "use-local-only-sql-cache",
                "fall-back-to-ws-service-uri", "enable-spring-integration-entry-points", "max-correlation-header-size",
                "max-metric-name-length", "enable-axis2-transport-correlation", "use-old-servlet-split-for-get-parm-value-rule", "enable-completion-listener-correlation",
                "max-async-task-registrations-allowed", "max-backend-host-name-length", "heap-count-bci-enable",
                "heap-count-class-names-to-track", "heap-count-self-counting", "max-snapshot-sequence-size", "max-in-process-segments", "enable-spring-actuator-metrics"};

        // List form, used only for the contains check in the replay loop below.
        List<String> propList = CollectionHelper.asList(tmPropertyNames);

        //initialize with what is already in the config
        for (String propName : serviceProperties.keySet())
        {
            // Replays the values already present through the same change handler, so initial setup
            // and later changes share one code path. Keys outside the array are skipped, and each
            // replayed key also notifies the config-change observers.
            if (propList.contains(propName))
            {
                String propVal = serviceProperties.get(propName);
                servicePropertyChanged("TransactionMonitoringService", propName, propVal);
            }
        }

        // Registers this object for future changes of the listed keys. The next line adds it as a
        // general listener without a key list.
        this.configManager.registerConfigPropertyChangeListener("TransactionMonitoringService", tmPropertyNames, this);
        this.configManager.registerConfigPropertyChangeListener(this);

        // The toggle handler tracks these two boolean keys itself, not through
        // servicePropertyChanged.
        this.togglePropertyHandler.registerListenerForBooleanProperty("find-entry-points");
        this.togglePropertyHandler.registerListenerForBooleanProperty("log-request-payload");

        // The exit-call disable keys go to the exit-call configuration object built above, not to
        // this class.
        this.configManager.registerConfigPropertyChangeListener("TransactionMonitoringService", new String[]{
                        "disable-exit-call-metrics-for",
                        "disable-exit-call-snapshots-for",
                        "disable-exit-call-correlation-for",
                        "exit-call-correlation-advanced-disable"
                }, exitCallMonitoringConfig
        );

        // Registers the reflection utility's node-property singleton with the same config manager.
        this.configManager.registerConfigPropertyChangeListener(ReflectionUtility.ReflectionUtilityNodeProperty.getInstance());
    }

    @Override
    public String[] parseCommaSeparatedProperty(String key)
    {
        return StringOperations.parseCommaSeparatedStringToArray(this.serviceProperties.get(key));
    }

    @Override
    public boolean isTestMode()
    {
        return getConfigChannel().isTestMode();
    }

    @Override
    public IBCIEngineService getBciEngine()
    {
        return bciEngine;
    }

    @Override
    public void pauseSnapshot(ICurrentTransactionContext transactionContext)
    {
        snapshotService.pauseSnapshot(transactionContext);
    }

    @Override
    public void resumeSnapshot(ICurrentTransactionContext transactionContext)
    {
        snapshotService.resumeSnapshot(transactionContext);
    }

    /**
     * Convenience form that uses the current thread (null thread) and Long.MIN_VALUE, which
     * newTransactionToMonitor treats as having no skew-adjusted start, so the current clock is
     * used.
     */
    @Override
    public ICurrentTransactionContext addTransactionToMonitor(AgentBusinessTransaction transaction)
    {
        return newTransactionToMonitor(transaction, null, Long.MIN_VALUE);
    }

    @Override
    @Deprecated
    public ICurrentTransactionContext addTransactionToMonitor(AgentBusinessTransaction transaction, Thread otherThread)
    {
        return newTransactionToMonitor(transaction, otherThread, Long.MIN_VALUE);
    }

    /**
     * Creates and registers the context for a new transaction. The segment manager builds it; it
     * is stored as the thread's CTC, added to inflight tracking, tagged on the span, and counted
     * by the info provider. When end-to-end latency is on, it is also stamped with a skew-adjusted
     * begin time. Returns null while disabled.
     */
    @Override
    public ICurrentTransactionContext newTransactionToMonitor(AgentBusinessTransaction transaction, Thread thread, long skewAdjustedStartTime)
    {
        if (this.disabled)
        {
            logger.debugParams("Transaction monitoring is disabled, BT: {} will not be tracked", new Object[]{transaction});
            return null;
        }

        ICurrentTransactionContext currentTxContext = segmentManager.createContextForThread(transaction, thread, this, agentProperties);

        // addToTransactionHolder stores the context on the calling thread's BT context, and
        // addToInflightTransactions records the calling thread, even when a different thread was
        // passed in.
        addToTransactionHolder(currentTxContext);
        this.addToInflightTransactions(currentTxContext);

        // The request GUID is fetched with getOrCreateRequestGuid, so a context without one gets
        // it at this point and the span attribute can be set.
        decorateSpanForNewTransaction(transaction, currentTxContext.getOrCreateRequestGuid());
        decorateSpanForTransaction(transaction);

        // getInfoProvider fills the field lazily from the service; the field is then read
        // directly.
        getInfoProvider(); // Ensure initialized
        if (this.infoProvider != null)
        {
            this.infoProvider.incrementNumberOfStartedTransactions(1);
        }

        // A positive caller value such as 5000 is used as is, while 0 or Long.MIN_VALUE falls back
        // to ClockUtils.getCurrentTime().
        long skewTimeToUse = skewAdjustedStartTime > 0 ? skewAdjustedStartTime : ClockUtils.getCurrentTime();

        // The debug log computes a skew-adjusted date even when the latency monitor is off; the
        // stamp itself is set only when the monitor is on.
        if (logger.isDebugEnabled() && this.endToEndLatencyMonitor != null)
        {
            logger.debug("end to end latency monitor " + this.endToEndLatencyMonitor.isEnabled() + " adding skew adjusted time stamp [" +
                    ClockUtilsHelper.getDateFromLong(
                            getConfigChannel().getSkewHandler().adjustWithSkew(skewTimeToUse)));
        }

        if (this.endToEndLatencyMonitor != null && this.endToEndLatencyMonitor.isEnabled())
        {
            // The timestamp is stored as the decimal string of the skew-adjusted value.
            currentTxContext.setSkewAdjustedBeginTimestamp(String.valueOf(getConfigChannel().getSkewHandler().adjustWithSkew(skewTimeToUse)));
        }

        return currentTxContext;
    }

    /**
     * Looks up a remotely registered BT by id and caller chain. When the lookup finds nothing, it
     * reports the BT to the registry and returns what that call returns.
     */
    public AgentBusinessTransaction getRemoteRegisteredTransaction(long id, List<ComponentLink> componentLinks)
    {
        AgentBusinessTransaction bt = businessTransactionRegistry.getRemoteRegistereredTransaction(id, componentLinks);
        if (bt == null)
        {
            bt = businessTransactionRegistry.reportRemoteRegisteredTransaction(id, componentLinks);
        }
        return bt;
    }

    @Override
    public ICurrentTransactionContext addContinuingTransactionToMonitor(List<String> unregisteredTransactionNames,
                                                                        List<String> unregisteredTypes, List<String> btComponentIDs, List<String> matchCriteriaTypeList,
                                                                        List<String> matchCriteriaValueList, List<String> registeredIDs, BusinessTransactionType type,
                                                                        List<ComponentLink> componentLinks)
    {
        return generateTransactionContext(unregisteredTransactionNames, unregisteredTypes,
                btComponentIDs, matchCriteriaTypeList, matchCriteriaValueList,
                registeredIDs, type, componentLinks);
    }

    /**
     * Resolves the BT for a continuing transaction from the propagated header lists and starts a
     * context for it. Registered ids take priority over names. With several ids or names, the loop
     * keeps the last one resolved, so only the final entry's BT is used. Returns null while
     * disabled or when both lists are empty.
     */
    private ICurrentTransactionContext generateTransactionContext(List<String> unregisteredTransactionNames,
                                                                  List<String> unregisteredTypes, List<String> btComponentIDs, List<String> matchCriteriaTypeList,
                                                                  List<String> matchCriteriaValueList, List<String> registeredIDs, BusinessTransactionType type,
                                                                  List<ComponentLink> componentLinks)
    {
        if (this.disabled)
        {
            logger.debugParams("Transaction monitoring is disabled, continuing BTs: {} will not be tracked", new Object[]{registeredIDs});
            return null;
        }

        AgentBusinessTransaction transaction = null;

        //attempt to use BT ID if present
        if (!registeredIDs.isEmpty())
        {
            if (!unregisteredTransactionNames.isEmpty())
            {
                logger.debugParams("Ignoring {} unregistered transaction names because registered IDs are present",
                        new Object[]{unregisteredTransactionNames.size()});
            }

            for (String registeredID : registeredIDs)
            {
                // Long.parseLong throws NumberFormatException for a non-numeric id, and the
                // exception propagates out of this method.
                long id = Long.parseLong(registeredID);
                AgentBusinessTransaction bt = businessTransactionRegistry.getRemoteRegistereredTransaction(id, componentLinks);
                if (bt == null)
                {
                    bt = businessTransactionRegistry.reportRemoteRegisteredTransaction(id, componentLinks);
                }
                transaction = bt;
            }
        }
        else if (!unregisteredTransactionNames.isEmpty())
        {
            // The name, type, component id and match criteria type lists are indexed in parallel,
            // so each must be at least as long as the names list. The match criteria value list is
            // not indexed: its first element is used for every entry.
            for (int i = 0; i < unregisteredTransactionNames.size(); i++)
            {
                String transactionName = unregisteredTransactionNames.get(i);
                String entryPointType = unregisteredTypes.get(i);
                long originatingComponentID = Long.parseLong(btComponentIDs.get(i));
                String matchCriteriaType = matchCriteriaTypeList.get(i);
                // An empty string is used when no match criteria values were sent.
                String matchCriteriaValue = "";

                if (matchCriteriaValueList.size() > 0)
                {
                    matchCriteriaValue = matchCriteriaValueList.get(0);
                }

                DiscoveryNamingConfig namingConfig = null;
                // A match criteria type of "auto" builds a naming config whose scheme type is the
                // match value, and an unregistered BT is then reported as discovered instead of
                // custom. For example, type auto with value V gives a naming config with scheme V.
                if (matchCriteriaType.equals("auto"))
                {
                    namingConfig = new DiscoveryNamingConfig();
                    namingConfig.setNamingSchemeType(matchCriteriaValue);
                }

                // Looks up by name and entry point type with no match rule; the BT is reported
                // only when this lookup misses.
                AgentBusinessTransaction agentBT = businessTransactionRegistry.
                        getRegisteredTransaction(transactionName, entryPointType, null);

                if (agentBT == null)
                {
                    if (namingConfig == null)
                    {
                        agentBT = businessTransactionRegistry.reportRemoteCustomTransaction(transactionName,
                                entryPointType, originatingComponentID, componentLinks);
                    }
                    else
                    {
                        agentBT = businessTransactionRegistry.reportRemoteDiscoveredTransaction(transactionName,
                                namingConfig, entryPointType, originatingComponentID, componentLinks);
                    }
                }
                transaction = agentBT;
            }
        }
        else
        {
            logger.warn("Invalid txn header state, a registered transaction ID or an unregistered transaction name is required");
            return null;
        }

        // The segment manager creates and starts the context, which is then marked as continuing
        // with the caller chain.
        ICurrentTransactionContext currentTxContext = segmentManager.createAndStartNewTransaction(transaction, this);

        prepareContinuingTransactionContext(currentTxContext, componentLinks);
        // Continuing transactions get only the tier attribute on the span. The BT name,
        // application name and GUID attributes are set only for new transactions.
        decorateSpanForTransaction(transaction);

        return currentTxContext;
    }

    /**
     * Starts a child segment from the identification context. It resolves the segment's BT
     * remotely, begins the segment, then prepares it like any continuing transaction using a
     * cloned caller chain.
     */
    @Override
    public ICurrentTransactionContext addChildSegmentToMonitor(TransactionIdentificationContext tic)
    {
        AgentBusinessTransaction segmentBT = getRemoteRegisteredTransaction(tic.getBtID(), tic.getCallerChain());
        ICurrentTransactionContext currentTxContext = segmentManager.beginSegment(tic, segmentBT);
        // Prevent CallerComponent Chain from being changed by creating a clone
        List<ComponentLink> componentList = CustomActivityUtil.clonedCallerChain(tic.getCallerChain());
        prepareContinuingTransactionContext(currentTxContext, componentList);
        return currentTxContext;
    }

    /**
     * Marks a context as continuing with its caller chain, stores it on the thread and counts it
     * as continuing in the info provider. Unlike newTransactionToMonitor, it does not add the
     * context to inflight tracking.
     */
    private void prepareContinuingTransactionContext(ICurrentTransactionContext currentTxContext, List<ComponentLink> componentLinks)
    {
        currentTxContext.setCallerComponentList(componentLinks);
        currentTxContext.setContinuingTransaction(true);
        addToTransactionHolder(currentTxContext);
        getInfoProvider(); // Ensure initialized
        if (this.infoProvider != null)
        {
            this.infoProvider.incrementNumberOfContinuingTransactions(1);
        }
    }

    /**
     * Sets the BT name when known, the application name, and the request GUID when present, as
     * span attributes. The transaction must not be null.
     */
    private void decorateSpanForNewTransaction(AgentBusinessTransaction transaction, String requestGuid)
    {
        final String txnName = transaction.getInternalName();
        if (txnName != null)
        {
            otelBridge.setSpanAttribute("appd.bt.name", txnName);
        }

        otelBridge.setSpanAttribute("appd.app.name", getApplicationName());
        if (requestGuid != null)
        {
            otelBridge.setSpanAttribute("appd.request.guid", requestGuid);
        }
    }

    /**
     * Attaches only the tier name; the attribute does not depend on the transaction passed in.
     */
    private void decorateSpanForTransaction(AgentBusinessTransaction transaction)
    {
        otelBridge.setSpanAttribute("appd.tier.name", getTierName());
    }

    public String getApplicationName()
    {
        return getConfigChannel().getApplicationName();
    }

    public String getTierName()
    {
        return getConfigChannel().getComponentName();
    }

    /**
     * A local segment context reaches its BT through txn().getBusinessTransaction(), and other
     * contexts through getTransaction(). Returns null when there is no context or no BT.
     */
    public String getCurrentBtName()
    {
        ICurrentTransactionContext ctc = getCurrentTransaction();
        if (ctc instanceof LocalSegmentContext)
        {
            return ((LocalSegmentContext) ctc).txn().getBusinessTransaction().getInternalName();
        }
        else if (ctc != null)
        {
            AgentBusinessTransaction bt = ctc.getTransaction();
            if (bt != null)
            {
                return bt.getInternalName();
            }
        }

        return null;
    }

    public String getRequestGuid()
    {
        ICurrentTransactionContext ctc = getCurrentTransaction();
        return ctc == null ? null : ctc.getRequestGuidOrNull();
    }

    /**
     * Returns null only when no ThreadLocalManager is set; otherwise it returns what the manager's
     * heavyDutyExtractOrCreateBTContext gives for the calling thread. Many callers in this class
     * use the result without a null check.
     */
    @Override
    @Deprecated
    public IBTContext getBTContext()
    {
        return null == getThreadLocalManager() ? null : getThreadLocalManager().heavyDutyExtractOrCreateBTContext();
    }

    /**
     * Attaches a data handler to the transaction context and stores it in the thread's BT context.
     *
     * @param currentTxContext
     */
    @Override
    public void addToTransactionHolder(ICurrentTransactionContext currentTxContext)
    {
        // While disabled, the context gets no data handler and is not stored on the thread.
        if (disabled)
        {
            logger.debugParams("Transaction monitoring disabled, will not track CTC: {}", new Object[]{currentTxContext});
            return;
        }

        // Each call attaches a new TransactionDataHandler built for this context.
        currentTxContext.setDataHandler(new TransactionDataHandler(currentTxContext));
        this.getBTContext().setCTC(currentTxContext);
        // The thread takes the context's do-not-propagate flag, and downstream detection is
        // re-enabled for the thread, undoing an earlier
        // disableTransactionDetectionForCurrentRequest on it.
        this.getBTContext().setDoNotPropagate(currentTxContext.isDoNotPropagate());
        this.enableDownstreamTransactionDetection();
    }

    /**
     * The override property wins: when downstream-tx-detection-enabled is true this returns false
     * without looking at the thread; otherwise the thread's BT context decides.
     */
    @Override
    public boolean isDownstreamTransactionDetectionDisabled()
    {
        return !this.downstreamTxDetectionEnabledOverride && getBTContext().isDownstreamTransactionDetectionDisabled();
    }

    @Override
    public BTOverflowCounter getBTOverflowCounter()
    {
        return this.btOverflowCounter;
    }

    @Override
    public void disableDownstreamTransactionDetection()
    {
        this.getBTContext().disableDownstreamTransactionDetection();
    }

    @Override
    public void enableDownstreamTransactionDetection()
    {
        this.getBTContext().enableDownstreamTransactionDetection();
    }

    /**
     * Method which adds the request context to a thread variable
     *
     * @param currentRequestContext
     */
    private void addToRequestHolder(ICurrentRequestContext currentRequestContext)
    {
        this.getBTContext().setCRC(currentRequestContext);
    }

    /**
     * @return the agent transactions
     */
    @Override
    public Collection<Long> getAllBusinessTransactionIDs()
    {
        // Returns an empty list rather than null before a registry is set.
        if (businessTransactionRegistry != null)
        {
            return businessTransactionRegistry.getAllBusinessTransactionIDs();
        }
        return AgentCollectionHelper.<Long>emptyList();
    }

    @Override
    public AgentBusinessTransaction getBusinessTransaction(Long id)
    {
        // The boxed id is unboxed, so a null id throws NullPointerException.
        return businessTransactionRegistry.getBusinessTransactionForID(id.longValue());
    }

    /**
     * Reading the current transaction has a side effect while disabled: the thread's transaction
     * is removed and null is returned.
     */
    @Override
    @Deprecated
    public ICurrentTransactionContext getCurrentTransaction()
    {
        IBTContext ibtContext = this.getBTContext();
        if (ibtContext != null)
        {
            if (disabled)
            {
                logger.debug("TM is disabled. Removing transaction from BTContext");
                ibtContext.removeTransaction();
                return null;
            }
            else
            {
                return ibtContext.getCurrentTransaction();
            }
        }
        else
        {
            return null;
        }
    }

    /**
     * This and getBootCurrentTransaction return the same object as getCurrentTransaction,
     * including its removal while disabled.
     */
    @Override
    public ICurrentTransactionContextBase getCurrentTransactionBase()
    {
        return getCurrentTransaction();
    }

    @Override
    public IBootTransactionContext getBootCurrentTransaction()
    {
        return getCurrentTransaction();
    }

    /**
     * Adds a match rule to the thread's request context, creating the context with the entry point
     * and BT type on first use; later calls keep the original type and only add rules. The owning
     * thread and its stack are recorded only while no initial stack exists, so the first call
     * records them.
     */
    @Override
    public void setCurrentRequestContext(String entryPointType, BusinessTransactionType transactionType, IMatchPointRule matchPointRule,
                                         String initialName)
    {
        if (this.disabled)
        {
            this.getBTContext().removeRequestContext();
            return;
        }

        ICurrentRequestContext currentRequestContext = this.getBTContext().getCurrentRequestContext();
        if (currentRequestContext == null)
        {
            logger.debugParams("setting new request context for entry point type [{}] initial name [{}]",
                    new Object[]{entryPointType, initialName});
            currentRequestContext = new CurrentRequestContext(entryPointType, transactionType);
            this.addToRequestHolder(currentRequestContext);
        }

        logger.debugParams("added to match rules in current request context [{}]", new Object[]{matchPointRule});
        currentRequestContext.addToMatchRules(matchPointRule, initialName);
        if (currentRequestContext.getInitialStack() == null)
        {
            currentRequestContext.setOwnerThread(Thread.currentThread());
            currentRequestContext.setInitialStack(ThreadUtil.getStackTrace(currentRequestContext));
        }

    }

    /**
     * Same as setUpCorrelation, but the result is discarded.
     */
    @Override
    public void setUpCorrelationSelfCleanup(CorrelationHeaders headers)
    {
        setUpCorrelation(headers);
    }

    /**
     * Uses transformation id 0 and no interceptor, so the affinity check is skipped.
     */
    @Override
    public boolean setUpCorrelation(CorrelationHeaders headers)
    {
        return setUpCorrelation(headers, 0, null);
    }

    /**
     * Stores a trace context built from the traceparent and tracestate headers on the thread.
     * tracestate may be null; a null traceparent leaves the thread unchanged.
     */
    @Override
    public void setUpTraceContext(String traceparentHeader, String tracestateHeader)
    {
        if (traceparentHeader == null)
        {
            // nothing to set up without a traceparent header
            return;
        }

        final IBTContext btContext = getBTContext();
        btContext.setTraceContext(new TraceContext(traceparentHeader, tracestateHeader));
        logger.traceParams("Completed setting up trace context with traceparent: {}, tracestate: {}",
                new Object[]{traceparentHeader, tracestateHeader});
    }

    @Override
    public void setUpCorrelationAffinityCleanup(CorrelationHeaders headers,
                                                int transformationId,
                                                ATransactionEntryPointInterceptor interceptor)
    {
        setUpCorrelation(headers, transformationId, interceptor);
    }

    /**
     * Add header that was retreived from the request.
     */
    private boolean setUpCorrelation(CorrelationHeaders headers, int transformationId, ATransactionEntryPointInterceptor interceptor)
    {
        // Returns true only when this call created a new request context. It returns false for
        // missing headers, for a disabled monitor, and when an existing usable context is reused.
        if (headers == null || headers.getSingularityHeader() == null)
        {
            return false;
        }

        IBTContext btContext = this.getBTContext();
        if (this.disabled)
        {
            btContext.removeRequestContext();
            return false;
        }

        logger.debugParams("Setting up correlation with header :{}", new Object[]{headers});

        ICurrentRequestContext currentRequestContext = btContext.getCurrentRequestContext();

        // With an interceptor, an existing context that fails the affinity check for this
        // transformation id is marked deleted with the invalidAffinity reason and removed, so a
        // new one is created below. The cast assumes the context is a CurrentRequestContext.
        if (currentRequestContext != null && interceptor != null && !interceptor.isCRCUsable(currentRequestContext, transformationId))
        {
            // discard the request context that fails the affinity check
            ((CurrentRequestContext) currentRequestContext).orphanedCRCDeleted(CurrentRequestContext.PurgeReason.invalidAffinity);
            currentRequestContext = null;
            btContext.removeRequestContext();
        }

        boolean bReturn = false;
        if (currentRequestContext == null)
        {
            currentRequestContext = new CurrentRequestContext();
            this.addToRequestHolder(currentRequestContext);
            if (logger.isTraceEnabled())
            {
                logger.trace("New CRC added");
            }
            bReturn = true;
        }

        // linkCorrelationHeaderToCRC runs after both the headers and the request context are in
        // place on the BT context.
        btContext.setCorrelationHeaders(headers);//save for detection

        // Clears any earlier disableTransactionDetectionForCurrentRequest on a reused context, so
        // the correlated request can be identified.
        currentRequestContext.setDisableTransactionIdentification(false);

        btContext.linkCorrelationHeaderToCRC();
        if (logger.isTraceEnabled())
        {
            logger.trace("Completed setting up correlation with header :" + headers);
        }
        return bReturn;
    }

    /**
     * In-process counterpart of setUpCorrelation. It makes sure a request context exists and
     * stores the continuation info on the thread's BT context instead of headers.
     */
    public void setUpInProcessCorrelation(ITransactionContinuationInfo continuationInfo)
    {
        IBTContext btContext = this.getBTContext();
        if (this.disabled)
        {
            btContext.removeRequestContext();
            return;
        }

        logger.debugParams("Setting up correlation with continuation info :{}", new Object[]{continuationInfo});

        ICurrentRequestContext currentRequestContext = btContext.getCurrentRequestContext();

        if (currentRequestContext == null)
        {
            currentRequestContext = new CurrentRequestContext();
            this.addToRequestHolder(currentRequestContext);
            logger.trace("New CRC added");
        }

        btContext.setInProcessCorrelationInfo(continuationInfo);

        logger.traceParams("Completed setting up correlation with continuation info :{}", new Object[]{continuationInfo});
    }

    /**
     * Returns true when no request context existed, whether or not one was then created; while
     * disabled nothing is created but true is still returned. With an existing context it returns
     * false, and either stores the params or, while disabled, removes the context.
     */
    @Override
    public boolean setUpHTTPParametersForRequest(Map<String, String[]> params)
    {
        ICurrentRequestContext currentRequestContext = this.getBTContext().getCurrentRequestContext();

        if (currentRequestContext == null)
        {
            if (!disabled)
            {
                // A context created here is typed as a Struts action request.
                currentRequestContext = new CurrentRequestContext("STRUTS_ACTION", BusinessTransactionType.STRUTS_ACTION);
                this.addToRequestHolder(currentRequestContext);
                currentRequestContext.setParamsForStrutsRequest(params);
            }
            return true;
        }

        if (disabled)
        {
            this.getBTContext().removeRequestContext();
        }
        else
        {
            currentRequestContext.setParamsForStrutsRequest(params);
        }
        return false;
    }


    /**
     * Set up the thread-local CurrentRequestContext for the incoming servlet request
     * (and response).  Create a new CRC if no context is available.
     *
     * @param httpServletRequest  The servlet request
     * @param httpServletResponse The servlet response
     * @param entryPointType      The type of entry point for the newly-created CRC
     * @param businessTransactionType The business transaction type for the newly-created CRC
     * @return The CurrentRequestContext
     */
    @Override
    public ICurrentRequestContext setupServletRequestContext(Object httpServletRequest, Object httpServletResponse,
                                                             String entryPointType,
                                                             BusinessTransactionType businessTransactionType)
    {
        // While disabled, the request context is removed and null is returned.
        if (this.disabled)
        {
            this.getBTContext().removeRequestContext();
            return null;
        }

        logger.debugParams("Setting up http servlet request :{}", new Object[]{httpServletRequest});

        ICurrentRequestContext currentRequestContext = this.getBTContext().getCurrentRequestContext();

        if (currentRequestContext == null)
        {
            // The entry point and BT type apply only to a newly created context. An existing
            // context keeps its own and just gets the request and response set on it.
            currentRequestContext = new CurrentRequestContext(entryPointType, businessTransactionType);
            this.addToRequestHolder(currentRequestContext);
        }

        currentRequestContext.setHttpServletRequest(httpServletRequest);
        currentRequestContext.setHttpServletResponse(httpServletResponse);

        return currentRequestContext;
    }

    /**
     * True when the thread's request context holds a servlet request. This reads the BT context
     * directly and, unlike getCurrentRequestContext, clears nothing while disabled.
     */
    @Override
    public boolean isServletRequestSet()
    {
        boolean bReturn = false;

        ICurrentRequestContext currentRequestContext = this.getBTContext().getCurrentRequestContext();
        if (currentRequestContext != null && currentRequestContext.getHttpServletRequest() != null)
        {
            bReturn = true;
        }

        return bReturn;
    }

    @Override
    public IEventGenerationService getEventService()
    {
        return this.eventService;
    }

    /**
     * Set transaction detection for request to be disabled.
     *
     * @param entryPointType
     * @param transactionType
     */
    @Override
    public void disableTransactionDetectionForCurrentRequest(String entryPointType, BusinessTransactionType transactionType)
    {
        // While disabled, the request context is removed instead of being marked.
        if (this.disabled)
        {
            this.getBTContext().removeRequestContext();
            return;
        }

        ICurrentRequestContext currentRequestContext = this.getBTContext().getCurrentRequestContext();

        if (currentRequestContext == null)
        {
            currentRequestContext = new CurrentRequestContext(entryPointType, transactionType);
            this.addToRequestHolder(currentRequestContext);
        }

        // Marks the request context and turns off downstream detection for the thread.
        // addToTransactionHolder and removeRequestContext turn detection back on.
        currentRequestContext.setDisableTransactionIdentification(true);
        disableDownstreamTransactionDetection();
    }

    /**
     * Applies the same removal-while-disabled as getCurrentTransaction, but to the request
     * context.
     */
    @Override
    @Deprecated
    public ICurrentRequestContext getCurrentRequestContext()
    {
        IBTContext ibtContext = this.getBTContext();
        if (ibtContext != null)
        {
            if (disabled)
            {
                logger.debug("TM is disabled. Removing CRC from BTContext");
                ibtContext.removeRequestContext();
                return null;
            }
            else
            {
                return ibtContext.getCurrentRequestContext();
            }
        }
        else
        {
            return null;
        }
    }

    /**
     * Defaults to clearing the request context as well.
     */
    @Override
    public void removeTransaction()
    {
        final boolean bDoClearCRC = true;

        removeTransaction(bDoClearCRC);
    }

    /**
     * Removes transaction and request contexts.
     *
     * @param resetCRC : Should the CRC and CTC be reset in case the reset requested by the end of a transaction
     */
    @Override
    public void removeTransaction(boolean resetCRC)
    {
        removeTransaction(getBTContext(), resetCRC);
    }

    /**
     * Ends the transaction held by the given BT context. It clears thread caches, reports
     * analytics, closes log injection and flushes metrics; for contexts that are not an async
     * start, it removes inflight tracking and finishes the snapshot. It then counts the
     * transaction in detail mode, ends the segment, and finally resets the BT context. The caches
     * are cleared even when no transaction is present.
     */
    @Override
    public void removeTransaction(IBTContext btContext, boolean resetCRC)
    {
        //no matter that we have a transaction or not, clear this
        ResultSetTracker.clearCacheForCurrentThread();
        // The result set tracker and SQL cache calls act on the calling thread, even when
        // btContext belongs to another thread.
        sqlCacheHolder.flushCacheForCurrentThread();
        RMICorelationHolder.getRMICorelationHolder().clear();

        ICurrentTransactionContext currentContext = btContext.getCurrentTransaction();
        if (currentContext != null)
        {
            // Analytics is reported before the metrics are flushed and the segment is ended.
            reportToAnalytics(btContext, currentContext);

            if (shouldInjectGuid(currentContext))
            {
                logGuidInjectionManager.onEnd();
            }

            if (enrichedLogMetadataInjectionManager != null && enrichedLogMetadataInjectionManager.isEnabled())
            {
                enrichedLogMetadataInjectionManager.onEnd();
            }

            currentContext.flushMetrics();

            // Contexts that start an async operation keep their inflight entry and their snapshot
            // open here.
            if (!currentContext.isStartOfAsync())
            {
                if (slowAndStallMonitor != null)
                {
                    slowAndStallMonitor.removeInflightTransaction(currentContext);
                }
                if (currentContext.getSnapshot() != null && !currentContext.getSnapshot().isSnapshotFinished())
                {
                    // Reached only when a snapshot is still unfinished. onTransactionEnd re-checks
                    // it under the context lock and also notifies socket events.
                    this.onTransactionEnd(currentContext);
                }
            }

            // The info provider is not fetched lazily here, so counts are taken only after some
            // earlier call has filled the field.
            if (this.infoProvider != null && this.infoProvider.isDetailMode())
            {
                this.infoProvider.incrementTranCount(currentContext.getTransactionName());
            }

            this.segmentManager.endSegment(currentContext);
        }

        // The BT context is reset with resetSEP false; resetCRC decides whether the request
        // context is cleared too.
        boolean resetSEP = false;
        btContext.reset(resetCRC, resetSEP);
    }

    /**
     * Drops an active context without analytics, metrics or snapshot finishing. It clears the
     * result set cache, removes inflight tracking, aborts the snapshot and forgets the context,
     * then removes the request context. Thread locals are wiped only if the calling thread's BT
     * context still holds this context. Inactive or null contexts are ignored.
     */
    @Override
    public void removeTransactionWithoutReporting(ICurrentTransactionContext ctc)
    {
        if (ctc != null && ctc.isActiveTransaction())
        {
            ResultSetTracker.clearCacheForCurrentThread();
            // slowAndStallMonitor is used here without a null check, so this path assumes
            // initialize has run.
            this.slowAndStallMonitor.removeInflightTransaction(ctc);

            cleanupTransactionContext(ctc);

            Thread thread = Thread.currentThread();

            // Both branches remove the request context; only the matching-thread branch also
            // clears the thread locals.
            if (this.isThreadRunningCTC(thread, ctc))
            {
                removeRequestContext();
                cleanupThreadLocals(thread);
            }
            else
            {
                removeRequestContext();
            }
        }
    }


    /**
     * Handles leftover state on the calling thread. An active transaction context is cleaned up
     * and logged, and an existing request context is logged, both at the caller's logger and
     * level. If either was found, the thread's locals are cleared.
     */
    @Override
    public void cleanupFromInterceptor(IADLogger logger, ADLevel level)
    {
        IBTContext btContext = getBTContext();

        if (btContext != null)
        {

            Thread thread = Thread.currentThread();
            boolean shouldCleanTL = false;

            ICurrentTransactionContext ctc = btContext.getCurrentTransaction();

            if (ctc != null && ctc.isActiveTransaction())
            {
                shouldCleanTL = true;
                cleanupTransactionContext(ctc);
                logger.log(level, "CTC associated with orphaned CRC is still marked as active!");
            }

            ICurrentRequestContext crc = btContext.getCurrentRequestContext();
            if (crc != null)
            {
                shouldCleanTL = true;
                logger.log(level, "Found orphaned CRC:" + crc.toString() + ".  Cleared");
            }

            if (shouldCleanTL)
            {
                cleanupThreadLocals(thread);
            }

        }

    }

    @Override
    public boolean isBTLockdownInEffect()
    {
        return businessTransactionRegistry.isBTLockdownInEffect();
    }

    @Override
    public void setBTLockdownInEffect(boolean value)
    {
        businessTransactionRegistry.setBTLockdownInEffect(value);
    }

    /**
     * Cleans up a context for an inflight entry. The recorded thread's locals are cleared only if
     * that thread still runs this context; then the snapshot is aborted and the context is removed
     * from the watch list and the id manager.
     */
    public void cleanup(ICurrentTransactionContext ctc, InflightTransactionInfo inflightInfo)
    {
        Thread t = inflightInfo.getThread();

        if (isThreadRunningCTC(t, ctc))
        {
            cleanupThreadLocals(t);
        }

        cleanupTransactionContext(ctc);
    }


    /**
     * The identity comparison against the other thread's current transaction keeps a thread that
     * has moved on to a different context from being wiped. Returns false when there is no manager
     * or no BT context for the thread.
     */
    private boolean isThreadRunningCTC(Thread t, ICurrentTransactionContext ctc)
    {
        boolean result = false;

        if (getThreadLocalManager() != null)
        {
            // Reads another thread's BT context, and the result may be null.
            IBTContext contextForThread = getThreadLocalManager().unsafeExtractBTContext(t);
            if (contextForThread != null)
            {
                result = contextForThread.getCurrentTransaction() == ctc;
            }

            if (!result)
            {
                logger.debugParams("Mismatch between thread [{}] and {}. Must not clean up thread locals.",
                        new Object[]{ThreadUtil.getName(t), ctc});
            }
        }

        return result;
    }

    /**
     * Clears the given thread's locals through the manager; does nothing when no manager is set.
     */
    private void cleanupThreadLocals(Thread thread)
    {
        if (getThreadLocalManager() != null)
        {
            getThreadLocalManager().unsafeCleanupThreadLocals(thread, true);
        }
    }

    /**
     * Aborts any snapshot, marks the context invalidated on .NET agents, removes it from the
     * transaction delegate's watch list, and removes it from the id manager.
     */
    private void cleanupTransactionContext(ICurrentTransactionContext context)
    {
        if (context == null)
        {
            return;
        }

        Snapshot snapshot = context.getSnapshot();
        if (snapshot != null)
        {
            snapshot.forceAbort();
        }

        // The static delegate is cast to ITransactionDelegate, so a delegate of another type
        // throws ClassCastException.
        ITransactionDelegate transactionDelegate = (ITransactionDelegate) TransactionMonitoringService.getTransactionDelegate();

        if (AgentProperties.getInstance().isDotNet())
        {
            // for .NET, mark the CTC as invalidated
            context.setInvalidated();
        }

        transactionDelegate.removeFromTransactionWatchList(context);

        idManager.removeTransaction(context);
    }

    /**
     * Also re-enables downstream detection for the thread, matching addToTransactionHolder.
     */
    @Override
    public void removeRequestContext()
    {
        this.getBTContext().removeRequestContext();
        this.enableDownstreamTransactionDetection();
    }

    public void setBusinessTransactionRegistry(ABusinessTransactionRegistry businessTransactionRegistry)
    {
        this.businessTransactionRegistry = businessTransactionRegistry;
    }

    @Override
    public IBusinessTransactionRegistry getTransactionRegistry()
    {
        return businessTransactionRegistry;
    }

    @Override
    public boolean isEnableOnReceiveCorrelation()
    {
        return enableJMSReceiveCorrelation;
    }

    @Override
    public boolean isEnableCompletionListenerCorrelation()
    {
        return enableCompletionListenerCorrelation;
    }

    @Override
    public boolean isTransactionCorrelationEnabled()
    {
        return correlateTransaction;
    }

    private void setTransactionCorrelationEnabled(boolean correlateTransaction)
    {
        this.correlateTransaction = correlateTransaction;
        if (!correlateTransaction)
        {
            logger.info("Transaction correlation is disabled for node. Incoming request headers will not be read to check for continuing transaction");
        }
    }

    @Override
    public boolean isCollectUserDataSync()
    {
        return collectUserDataSync;
    }

    @Override
    public boolean isEnableDefaultHTTPErrorCode()
    {
        return enableDefaultHTTPErrorCode;
    }

    @Override
    public boolean isCaptureErrorURLs()
    {
        return captureErrorURLs;
    }

    public void setCaptureErrorURLs(boolean captureErrorURLs)
    {
        this.captureErrorURLs = captureErrorURLs;
    }

    /**
     * Dev mode makes this report true even when BT CPU monitoring is off by property or by the
     * overhead measurement.
     */
    @Override
    public boolean isBTCpuTimeMonitoringEnabled()
    {
        return enableBTCpuTimeMonitoring || devMode;
    }

    @Override
    public boolean isBTBlockWaitTimeMonitoringEnabled()
    {
        return enableBtBlockWaitTimeMonitoring;
    }

    /**
     * Minimum request time before request specific data is captured.
     */
    @Override
    public int getMinSlowRequestCaptureTime()
    {
        return minSlowRequestCaptureTime;
    }

    /**
     * Single dispatcher for service property changes. It compares the name against each known key
     * in turn, parses the value with a default, updates a field or collaborator, and then notifies
     * the config-change observers whatever the name was. Parse defaults differ: some keys fall
     * back to a fixed value, others keep the current one.
     */
    @Override
    public void servicePropertyChanged(String serviceName, String propertyName, String newPropertyValue)
    {
        // Every change is logged at info, including the raw value.
        logger.info("Applying '" + propertyName + "', '" + newPropertyValue + "'");

        if (propertyName.equals("enable-transaction-correlation"))
        {
            // A malformed value re-enables correlation, because the parse default is true.
            setTransactionCorrelationEnabled(StringOperations.safeParseBoolean(newPropertyValue, true));
        }
        else if (propertyName.equals("bt-data-request"))
        {
            // Passed straight to the registry, which must be set before configure runs.
            this.businessTransactionRegistry.setBTDataRequest(StringOperations.safeParseBoolean(newPropertyValue, true));
        }
        else if (propertyName.equals("enable-jms-receive-correlation"))
        {
            this.enableJMSReceiveCorrelation = StringOperations.safeParseBoolean(newPropertyValue, enableJMSReceiveCorrelation);
        }
        else if (propertyName.equals("enable-completion-listener-correlation"))
        {
            this.enableCompletionListenerCorrelation = StringOperations.safeParseBoolean(newPropertyValue, enableCompletionListenerCorrelation);
        }
        else if (propertyName.equals("collect-user-data-sync"))
        {
            this.collectUserDataSync = StringOperations.safeParseBoolean(newPropertyValue, true);
        }
        else if (propertyName.equals("enable-default-http-error-code-reporter"))
        {
            this.enableDefaultHTTPErrorCode = StringOperations.safeParseBoolean(newPropertyValue, true);
        }
        else if (propertyName.equals("enable-bt-cpu-time-monitoring"))
        {
            this.enableBTCpuTimeMonitoring = StringOperations.safeParseBoolean(newPropertyValue, true);
        }
        else if (propertyName.equals("min-slow-request-capture-time"))
        {
            this.minSlowRequestCaptureTime = StringOperations.safeParseInteger(newPropertyValue, minSlowRequestCaptureTime);
        }
        else if (propertyName.equals("slow-request-threshold"))
        {
            // Stores the threshold first, then hands the stored value to the monitor. A malformed
            // value sets 300, not the previous threshold.
            this.slowRequestThreshold.set(StringOperations.safeParseInteger(newPropertyValue, DEFAULT_SLOW_REQUEST_THRESHOLD));

            if (slowAndStallMonitor != null)
            {
                slowAndStallMonitor.setupSlowChecker(this.slowRequestThreshold.get());
            }

        }
        else if (propertyName.equals("slow-request-monitor-interval"))
        {
            // The interval is not stored in this class, so it takes effect only when the monitor
            // already exists; 100 is used when the value does not parse.
            if (slowAndStallMonitor != null)
            {
                slowAndStallMonitor.setSlowCheckInterval(StringOperations.safeParseInteger(newPropertyValue, DEFAULT_SLOW_REQUEST_MONITOR_INTERVAL));
            }
        }
        else if (propertyName.equals("downstream-tx-detection-enabled"))
        {
            // Because false is the parse default, a malformed value removes the override.
            this.downstreamTxDetectionEnabledOverride = StringOperations.safeParseBoolean(newPropertyValue, false);
        }
        else if (propertyName.equals("http-backend-uri-resolution-first-n-segments"))
        {
            this.httpBackendResolutionFirstNSegments = StringOperations.safeParseInteger(newPropertyValue, 0);
        }
        else if (propertyName.equals("http-backend-uri-resolution-last-n-segments"))
        {
            this.httpBackendResolutionLastNSegments = StringOperations.safeParseInteger(newPropertyValue, 0);
        }
        else if (propertyName.equals("max-depth-to-scan-for-connection"))
        {
            // Sets the recursion depth on the DB connection inspector singleton, using 3 when the
            // value does not parse.
            DBConnectionInspector.getDbConnectionInspector().
                    setMaxRecursionLevel(StringOperations.safeParseInteger(newPropertyValue, 3));
        }
        else if (propertyName.equals("ignore-exitcall-on-reentry"))
        {
            this.ignoreExitCallOnReEntry = StringOperations.safeParseBoolean(newPropertyValue, this.ignoreExitCallOnReEntry);
        }
        else if (propertyName.equals("max-log-messages-per-snapshot"))
        {
            this.maxLogMessagesPerSnapshot = StringOperations.safeParseInteger(newPropertyValue, this.maxLogMessagesPerSnapshot);
        }
        else if (propertyName.equals("disable-correlation-split"))
        {
            this.correlationSplitDisabled = StringOperations.safeParseBoolean(newPropertyValue, false);
        }
        else if (propertyName.equals("enable-axis2-transport-correlation"))
        {
            this.enableAxis2TransportCorrelation = StringOperations.safeParseBoolean(newPropertyValue, this.enableAxis2TransportCorrelation);
        }
        else if (propertyName.equals("use-old-servlet-split-for-get-parm-value-rule"))
        {
            this.useOldServletSplitOnGetParameterRule = StringOperations.safeParseBoolean(newPropertyValue, this.useOldServletSplitOnGetParameterRule);
        }
        else if (propertyName.equals("enable-resultset-tracking"))
        {
            // Writes a static flag that holds the inverse of the property, so the setting is
            // shared by every ResultSetTracker use in the process.
            ResultSetTracker.disabled = !StringOperations.safeParseBoolean(newPropertyValue, true);
        }
        else if (propertyName.equals("deadlock-detection-interval-in-seconds"))
        {
            // deadlockDetector is created in initialize; 300 is used when the value does not
            // parse.
            deadlockDetector.schedule(StringOperations.safeParseInteger(newPropertyValue, 300));
        }
        else if (propertyName.equals("thread-cpu-capture-overhead-threshold-in-ms"))
        {
            this.threadCPUTimeTakenThresholdInMillis = StringOperations.safeParseInteger(newPropertyValue, this.threadCPUTimeTakenThresholdInMillis);
            // Changing the overhead threshold re-runs the measurement, which overwrites
            // enableBTCpuTimeMonitoring, so an earlier enable-bt-cpu-time-monitoring value can be
            // replaced.
            setupBTCPUCalculator();
        }
        else if (propertyName.equals("min-art-to-capture-bt-cpu"))
        {
            this.minARTToCaptureBTCPU = StringOperations.safeParseInteger(newPropertyValue, this.minARTToCaptureBTCPU);
        }
        else if (propertyName.equals("save-all-exit-calls"))
        {
            this.saveAllExitCalls = StringOperations.safeParseBoolean(newPropertyValue, this.saveAllExitCalls);
        }
        else if (propertyName.equals("disable-top-backend-monitoring"))
        {
            // true stops and false starts the top backends processor, which is fetched from the
            // lifecycle injector each time.
            boolean disable = StringOperations.safeParseBoolean(newPropertyValue, false);

            if (disable)
            {
                LifeCycleManager.getInjector().getTopBackendsProcessor().disable();
            }
            else
            {
                LifeCycleManager.getInjector().getTopBackendsProcessor().enable();
            }
        }
        else if (propertyName.equals("max-top-backends-to-process"))
        {
            // Writes a static field on TopBackendsProcessor, using 50 when the value does not
            // parse.
            TopBackendsProcessor.MAX_TO_PROCESS_PER_RUN = StringOperations.safeParseInteger(newPropertyValue, 50);
        }
        else if (propertyName.equals("use-pooling-hashmaps"))
        {
            this.poolableHashMapEnabled = StringOperations.safeParseBoolean(newPropertyValue, true);
        }
        else if (propertyName.equals("max-deferred-exit-calls"))
        {
            this.maxDeferredExitCallCount = StringOperations.safeParseInteger(newPropertyValue, this.maxDeferredExitCallCount);
        }
        else if (propertyName.equals("max-data-gatherers"))
        {
            this.maxDataGatherer = StringOperations.safeParseInteger(newPropertyValue, this.maxDataGatherer);
        }
        else if (propertyName.equals("max-saved-exit-calls"))
        {
            this.maxSavedExitCalls = StringOperations.safeParseInteger(newPropertyValue, this.maxSavedExitCalls);
        }
        else if (propertyName.equals("max-data-points-per-gatherer"))
        {
            this.maxDataPointsPerGatherer = StringOperations.safeParseInteger(newPropertyValue, this.maxDataPointsPerGatherer);
        }
        else if (propertyName.equals("max-data-length-per-gatherer"))
        {
            this.maxDataLengthPerGatherer = StringOperations.safeParseInteger(newPropertyValue, this.maxDataLengthPerGatherer);
        }
        else if (propertyName.equals("enable-soap-header-correlation"))
        {
            this.enableSoapHeaderCorrelation = StringOperations.safeParseBoolean(newPropertyValue, this.enableSoapHeaderCorrelation);
        }
        else if (propertyName.equals("pause-before-reset"))
        {
            this.pauseBeforeReset = StringOperations.safeParseInteger(newPropertyValue, this.pauseBeforeReset);
        }
        else if (propertyName.equals("delete-orphaned-crc-after"))
        {
            this.deleteOrphanedCRCsAfter = StringOperations.safeParseLong(newPropertyValue, this.deleteOrphanedCRCsAfter);
        }
        else if (propertyName.equals("use-local-only-sql-cache"))
        {
            // Switches the SQL cache strategy only when the value actually changes: true selects
            // local-only and false the default strategy.
            boolean newLocalOnlySQLCache = StringOperations.safeParseBoolean(newPropertyValue, this.localOnlySQLCache);
            if (newLocalOnlySQLCache != this.localOnlySQLCache)
            {
                this.localOnlySQLCache = newLocalOnlySQLCache;
                if (this.localOnlySQLCache)
                {
                    this.sqlCacheHolder.switchToLocalOnlyStrategy();
                }
                else
                {
                    this.sqlCacheHolder.switchToDefaultStrategy();
                }
            }
        }
        else if (propertyName.equals("fall-back-to-ws-service-uri"))
        {
            this.fallBackToWebServiceUri = StringOperations.safeParseBoolean(newPropertyValue, true);
            logger.info("Setting [fall-back-to-ws-service-uri] + to " + this.fallBackToWebServiceUri);
        }
        else if (propertyName.equals("max-metric-name-length"))
        {
            // Goes through setMaxMetricNameLength, which logs and stores only when the length
            // differs.
            setMaxMetricNameLength(StringOperations.safeParseInteger(newPropertyValue, this.maxMetricNameLength));
        }
        else if (propertyName.equals("enable-spring-integration-entry-points"))
        {
            this.enableSpringIntegrationEntryPoints = StringOperations.safeParseBoolean(newPropertyValue, this.enableSpringIntegrationEntryPoints);
            if (this.enableSpringIntegrationEntryPoints)
            {
                logger.info("Spring Integration Entry Point Detection is [enabled]");
            }
            else
            {
                logger.info("Spring Integration Entry Point Detection is [disabled]");
            }
        }
        else if (propertyName.equals("pause-transaction-monitoring"))
        {
            // A direct flag write, like setPause; no other pause handling happens here.
            this.paused = StringOperations.safeParseBoolean(newPropertyValue, this.paused);
            logger.info("TransactionMonitoring.paused set to " + this.paused);
        }
        else if (propertyName.equals("max-correlation-header-size"))
        {
            this.maxCorrelationHeaderSize = StringOperations.safeParseInteger(newPropertyValue, this.maxCorrelationHeaderSize);
            logger.info("max-correlation-header-size set to " + this.maxCorrelationHeaderSize);
        }
        else if (propertyName.equals("should-rename-async-segments-on-run"))
        {
            this.renameAsyncSegmentsOnRun = StringOperations.safeParseBoolean(newPropertyValue, this.renameAsyncSegmentsOnRun);
            logger.info("should-rename-async-segments-on-run set to " + this.renameAsyncSegmentsOnRun);
        }
        else if (propertyName.equals("max-async-task-registrations-allowed"))
        {
            // The repository's current limit is the parse default, so a malformed value is written
            // back unchanged.
            int limit = StringOperations.safeParseInteger(newPropertyValue, this.asyncCorrelationADDRepository.getMaxAllowedAsyncTaskRegistrationRequests());
            this.asyncCorrelationADDRepository.setMaxAllowedAsyncTaskRegistrationRequests(limit);
        }
        else if (propertyName.equals("max-backend-host-name-length"))
        {
            int tempLength = StringOperations.safeParseInteger(newPropertyValue, this.maxBackendHostNameLength);
            // Values above 256 are clamped, so 1000 becomes 256. Smaller values, including zero or
            // negative ones, are stored as parsed.
            this.maxBackendHostNameLength = tempLength > MAX_BACKEND_HOST_NAME_LIMIT ? MAX_BACKEND_HOST_NAME_LIMIT : tempLength;
        }
        else if (propertyName.equals("heap-count-bci-enable"))
        {
            // Passes the raw enable string to the new attributes object and carries over the
            // self-counting flag and the class list.
            this.heapCountingControlAttributes = new HeapCountingControlAttributesImpl(
                    newPropertyValue,
                    this.heapCountingControlAttributes.isCountingAllocationsInInterceptors(),
                    this.heapCountingControlAttributes.getHeapCountClassNamesToTrack());
        }
        else if (propertyName.equals("heap-count-class-names-to-track"))
        {
            // Carries over the current enable state as its string representation, together with
            // the new class-name list.
            this.heapCountingControlAttributes = new HeapCountingControlAttributesImpl(
                    this.heapCountingControlAttributes.getConfiguredState().getStringRepresentation(),
                    this.heapCountingControlAttributes.isCountingAllocationsInInterceptors(),
                    newPropertyValue);
        }
        else if (propertyName.equals("heap-count-self-counting"))
        {
            // Keeps the current self-counting value when the new one does not parse.
            boolean selfCounting = StringOperations.safeParseBoolean(
                    newPropertyValue,
                    this.heapCountingControlAttributes.isCountingAllocationsInInterceptors());
            this.heapCountingControlAttributes = new HeapCountingControlAttributesImpl(
                    this.heapCountingControlAttributes.getConfiguredState().getStringRepresentation(),
                    selfCounting,
                    this.heapCountingControlAttributes.getHeapCountClassNamesToTrack());
        }
        else if (propertyName.equals("max-in-process-segments"))
        {
            // Exposed through getMaxInProcessCorrelation; a malformed value keeps the current
            // limit.
            maxInProcessSegmentsPerBT = StringOperations.safeParseInteger(newPropertyValue, maxInProcessSegmentsPerBT);
            logger.info("max-in-process-segmentsset to " + maxInProcessSegmentsPerBT);
        }
        else if (propertyName.equals("enable-spring-actuator-metrics"))
        {
            // Only the configuration listener is told about the change; a malformed value counts
            // as false.
            boolean enable = StringOperations.safeParseBoolean(newPropertyValue, false);
            logger.info("enable-spring-actuator-metricsset to " + enable);
            springActuatorConfigurationListener.changeEnablement(enable);
        }
        else if (propertyName.equals("spring-actuator-port"))
        {
            // 8080 is used when the value is not a number.
            int port = StringOperations.safeParseInteger(newPropertyValue, 8080);
            springActuatorConfiguration.setPort(port);
            logger.info("spring-actuator-portset to " + port);
        }
        else if (propertyName.equals("spring-actuator-path"))
        {
            // The raw path string is passed on without parsing.
            springActuatorConfiguration.setActuatorPath(newPropertyValue);
            logger.info("spring-actuator-pathset to " + newPropertyValue);
        }

        // Runs after every branch, including names that matched none, so observers can be notified
        // when nothing changed.
        configChangeObservable.setChangedAndNotify(this);
    }

    /**
     * Keys the configs by framework name, so a later config with the same framework name replaces
     * an earlier one. A null array throws NullPointerException.
     */
    private Map<String, ILogAppenderConfig> createLogAppenderConfigMap(ILogAppenderConfig[] configs)
    {
        Map<String, ILogAppenderConfig> outputMap = new HashMap<String, ILogAppenderConfig>();
        for (ILogAppenderConfig config : configs)
        {
            outputMap.put(config.getFrameworkName(), config);
        }
        return outputMap;
    }

    @Override
    public boolean isFallBackToWebServiceUri()
    {
        return this.fallBackToWebServiceUri;
    }

    @Override
    public boolean isUseOldServletSplitOnGetParameterRule()
    {
        return this.useOldServletSplitOnGetParameterRule;
    }

    @Override
    public int getMaxDataGatherer()
    {
        return maxDataGatherer;
    }

    @Override
    public int getMaxDataLengthPerGatherer()
    {
        return maxDataLengthPerGatherer;
    }

    @Override
    public int getMaxDataPointsPerGatherer()
    {
        return maxDataPointsPerGatherer;
    }

    /**
     * The result of the measurement against the current threshold replaces the enable flag
     * directly.
     */
    private void setupBTCPUCalculator()
    {
        this.enableBTCpuTimeMonitoring = ThreadManagementBeanProviderFactory.getThreadManagementBeanProvider().measureCPUTimeCaptureOverHeadAndDetermineIfToEnable(threadCPUTimeTakenThresholdInMillis);
    }

    @Override
    public int getMinARTToCaptureBTCPU()
    {
        return this.minARTToCaptureBTCPU;
    }

    @Override
    public LatencyMonitor getEndToEndLatencyMonitor()
    {
        return this.endToEndLatencyMonitor;
    }

    /**
     * Assumes initialize has created the latency monitor.
     */
    public boolean isEndToEndLatencyMonitorEnabled()
    {
        return getEndToEndLatencyMonitor().isEnabled();
    }

    public int getHttpBackendResolutionFirstNSegments()
    {
        return this.httpBackendResolutionFirstNSegments;
    }

    @Override
    public int getHttpBackendResolutionLastNSegments()
    {
        return this.httpBackendResolutionLastNSegments;
    }

    /**
     * Registers the context with the slow/stall monitor when its BT asks for inflight slow
     * detection, recording the calling thread, the current time and the thread's request context.
     * The BT is read before the disabled check and must be non-null whenever the monitor exists.
     */
    @Override
    public void addToInflightTransactions(ICurrentTransactionContext context)
    {
        AgentBusinessTransaction abt = context.getTransaction();

        if (disabled)
        {
            return;
        }

        if (slowAndStallMonitor != null && abt.isDetectInflightSlow())
        {
            slowAndStallMonitor.addInflightTransaction(context,
                    new InflightTransactionInfo(Thread.currentThread(),
                            ClockUtils.getCurrentTime(), getBTContext().getCurrentRequestContext()));
        }
    }

    @Override
    public InflightTransactionInfo getInflightTransactionInfo(ICurrentTransactionContext context)
    {
        return (slowAndStallMonitor == null) ? null : slowAndStallMonitor
                .getInflightTransactionInfo(context);
    }

    @Override
    public boolean shouldRenameAsyncSegmentsOnRun()
    {
        return this.renameAsyncSegmentsOnRun;
    }

    @Override
    public ToggleNodePropertyHandler getTogglePropertyHandler()
    {
        return togglePropertyHandler;
    }

    /**
     * Used to throttle sending of more than x number of log messages with every transaction snapshot
     */
    @Override
    public int getMaxLogMessagesPerSnapshot()
    {
        return maxLogMessagesPerSnapshot;
    }

    @Override
    public boolean isCorrelationSplitDisabled()
    {
        return correlationSplitDisabled;
    }

    @Override
    public boolean isAxis2TransportCorrelationEnabled()
    {
        return enableAxis2TransportCorrelation;
    }

    @Override
    public boolean isIgnoreExitCallOnReEntry()
    {
        return ignoreExitCallOnReEntry;
    }

    /**
     * Fork-job tracking and lookup are delegated to the language-specific helper, whatever the
     * async strategy.
     */
    public ForkCorrelationInfo trackForkedJobInstance(Object invokedObject, ForkCorrelationInfo obj)
    {
        return tmhls.trackForkedJobInstance(invokedObject, obj);
    }

    public ForkCorrelationInfo lookupForkedJobInstance(Object invokedObject)
    {
        return tmhls.lookupForkedJobInstance(invokedObject);
    }

    /**
     * Stores continuation info for an object handed to another thread. Under the constructor
     * strategy, the helper keeps it by reference. Otherwise only SegmentOriginInfo can be stored,
     * checked into the segment manager as a future task, and any other kind is dropped with a
     * warning.
     */
    public void trackCorrelationInfo(Object invokedObject, ITransactionContinuationInfo continuationInfo)
    {
        if (asyncInstrumentationStrategy.shouldUseConstructorInstrumentationForAsync())
        {
            tmhls.trackCorrelationInfoByReference(invokedObject, continuationInfo);
        }
        else if (continuationInfo instanceof SegmentOriginInfo)
        {
            segmentManager.checkInFutureTask(invokedObject, (SegmentOriginInfo) continuationInfo);
        }
        else
        {
            logger.warn("Dropping in-process correlation info for " + AgentReflectionUtility.getClassName(invokedObject.getClass())
                    + ". This may be normal if async-instrumentation-strategy was recently changed.");
        }
    }

    /**
     * @param invokedObject
     * @param consumePayload : If true, will remove the payload from the collection.
     */
    public ITransactionContinuationInfo withdrawInstanceForCorrelationInfo(Object invokedObject, boolean consumePayload)
    {
        // Constructor strategy: consuming also drops the object's self-monitoring payload, and a
        // non-consuming lookup marks the found info for multiple use. Segment strategy: consuming
        // checks out the future task, otherwise a cloned task is checked out.
        if (asyncInstrumentationStrategy.shouldUseConstructorInstrumentationForAsync())
        {

            if (consumePayload)
            {
                // The payload is removed before the lookup, so it is removed even when no info is
                // found.
                agentSelfMonitoringManager.removePayload(invokedObject);
            }
            ITransactionContinuationInfo info = tmhls.lookupInstanceForCorrelationInfoByReference(invokedObject, consumePayload);
            if (info != null && !consumePayload)
            {
                info.markForMultipleUse();
            }
            return info;
        }
        else
        {
            if (consumePayload)
            {
                return segmentManager.checkOutFutureTask(invokedObject);
            }
            else
            {
                return segmentManager.checkOutClonedTask(invokedObject);
            }
        }
    }

    /**
     * Read-only lookup in whichever store the current strategy selects; nothing is consumed or
     * marked.
     */
    public ITransactionContinuationInfo locateInstanceForCorrelationInfo(Object invokedObject)
    {
        if (asyncInstrumentationStrategy.shouldUseConstructorInstrumentationForAsync())
        {
            return tmhls.lookupInstanceForCorrelationInfoByReference(invokedObject, false);
        }
        else
        {
            return segmentManager.locateFutureTask(invokedObject);
        }
    }

    /**
     * Removal counterpart. The helper lookup with consume set to true discards the entry and the
     * payload is removed with it; under the segment strategy the future task is cancelled instead.
     */
    public void removeInstanceForCorrelationInfo(Object invokedObject)
    {
        if (asyncInstrumentationStrategy.shouldUseConstructorInstrumentationForAsync())
        {
            tmhls.lookupInstanceForCorrelationInfoByReference(invokedObject, true);
            agentSelfMonitoringManager.removePayload(invokedObject);
        }
        else
        {
            segmentManager.cancelFutureTask(invokedObject);
        }
    }

    /**
     * The by-value, across-threads and async-exit methods from here on always use the helper,
     * independent of the async instrumentation strategy.
     */
    public void trackCorrelationInfoByValue(Object invokedObject, ITransactionContinuationInfo continuationInfo)
    {
        tmhls.trackCorrelationInfoByValue(invokedObject, continuationInfo);
    }

    public ITransactionContinuationInfo lookupInstanceForCorrelationInfoByValue(Object invokedObject, boolean consumePayload)
    {
        return tmhls.lookupInstanceForCorrelationInfoByValue(invokedObject, consumePayload);
    }

    public void trackObjectAcrossThreadsCorrelationInfo(Object correlationObject, Object trackedObject)
    {
        tmhls.trackObjectAcrossThreadsCorrelationInfo(correlationObject, trackedObject);
    }

    public Object removeObjectAcrossThreadsCorrelationInfo(Object correlationObject)
    {
        return tmhls.removeObjectAcrossThreadsCorrelationInfo(correlationObject);
    }

    public Object lookupObjectAcrossThreadsCorrelationInfo(Object correlationObject)
    {
        return tmhls.lookupObjectAcrossThreadsCorrelationInfo(correlationObject);
    }

    public void trackAsyncExitCorrelationInfo(Object invokedObject, AsyncExitCorrelationInfo asyncExitCorrelationInfo)
    {
        tmhls.trackAsyncExitCorrelationInfo(invokedObject, asyncExitCorrelationInfo);
    }

    @Override
    public AsyncExitCorrelationInfo lookupAsyncExitCorrelationInfo(Object invokedObject)
    {
        return tmhls.lookupAsyncExitCorrelationInfo(invokedObject);
    }

    public void removeAsyncExitCorrelationInfo(Object invokedObject)
    {
        tmhls.removeAsyncExitCorrelationInfo(invokedObject);
    }

    @Override
    public IEndUserDataContext getEUMContext()
    {
        return getBTContext().getEUMContext();
    }

    @Override
    public boolean isPoolableHashMapEnabled()
    {
        return this.poolableHashMapEnabled;
    }

    @Override
    public boolean isSaveAllExitCalls()
    {
        return this.saveAllExitCalls;
    }

    public void setMetricService(IMetricHandler service)
    {
        this.metricHandler = service;
    }

    @Override
    public ThreadLocalManager getThreadLocalManager()
    {
        return threadLocalManager;
    }

    public void setThreadLocalManager(ThreadLocalManager threadLocalManager)
    {
        this.threadLocalManager = threadLocalManager;
    }

    @Override
    public int getMaxDeferredExitCallCount()
    {
        return this.maxDeferredExitCallCount;
    }

    /**
     * Must be called before configure, because setServiceProperties reads both values into the
     * exit-call configuration.
     */
    public void setExitPointDelegates(IExitPointDelegate[] exitPointDelegates,
                                      ADConcurrentHashMap<String, IExitPointDelegate> genericExitPointDelegates)
    {
        this.exitPointDelegates = exitPointDelegates;
        this.genericExitPointDelegates = genericExitPointDelegates;
    }

    @Override
    public boolean isEnableSoapHeaderCorrelation()
    {
        return this.enableSoapHeaderCorrelation;
    }

    /**
     * XML and JSON identification follow the BCI engine's rule-disabled flags, inverted.
     */
    @Override
    public boolean isEnableXmlIdentification()
    {
        return !this.bciEngine.isXMLRulesDisabled();
    }

    @Override
    public boolean isEnableJsonIdentification()
    {
        return !this.bciEngine.isJSONRulesDisabled();
    }

    @Override
    public Set<ExcludedBT> getExcludedBTs()
    {
        return this.excludedBTs;
    }

    @Override
    public boolean isBackendResponseDecorationEnabled()
    {
        return enableBackendResponseDecoration;
    }

    /**
     * Always returns BOTH.
     */
    @Override
    public CorrelationEntryHeaderType getCorrelationEntryHeaderType()
    {
        return CorrelationEntryHeaderType.BOTH;
    }

    /**
     * Node property setter for enable-backend-response-decoration; it logs each value it receives.
     */
    @NodeProperty(key = "enable-backend-response-decoration", description = "Flag to enable backend reidentification through load balancers via response decoration", defaultValue = "false")
    public void setEnableBackendResponseDecoration(boolean value)
    {
        logger.info("setEnableBackendResponseDecoration: " + value);
        this.enableBackendResponseDecoration = value;
    }

    /**
     * Parses the raw string as a three-way config value, falling back to the current value looked
     * up by its stored ordinal, and stores the result back as an ordinal.
     */
    @NodeProperty(key = "enable-all-rsd-error-propagation", description = "Flag to enable async rsd errors to propagate to original RSD", defaultValue = "false")
    public void setEnableAsyncRSDErrorProp(String enableAsyncRSDErrorProp)
    {
        logger.info("Set enableAsyncRSDErrorPropr to " + enableAsyncRSDErrorProp);
        this.enableAsyncRSDErrorProp = EnumHelper.getOrdinal(TransactionSnapshotPropertyHelper.get3WayConfigValue(enableAsyncRSDErrorProp,
                EnumHelper.getValues(TransactionSnapshotProperty.Config3WayValue.class)[this.enableAsyncRSDErrorProp]));
    }

    @NodeProperty(key = "enable-bt-block-wait-time-monitoring", description = "Flag to enable monitoring block and wait time for metrics", defaultValue = "false")
    public void setEnableBtBlockWaitTimeMonitoring(boolean enableBtBlockWaitTimeMonitoring)
    {
        logger.info("Set enableBtBlockWaitTimeMonitoring to " + enableBtBlockWaitTimeMonitoring);
        this.enableBtBlockWaitTimeMonitoring = enableBtBlockWaitTimeMonitoring;
    }

    /**
     * Turns the stored ordinal back into the enum value.
     */
    @Override
    public TransactionSnapshotProperty.Config3WayValue isEnableAllRSDErrorProp()
    {
        return EnumHelper.getValues(TransactionSnapshotProperty.Config3WayValue.class)[this.enableAsyncRSDErrorProp];
    }

    @Override
    public void registerMaxTransactionListener(Observer o)
    {
        this.maxTransactionsObservable.addObserver(o);
    }

    @Override
    public long getDeleteOrphanedCRCsAfter()
    {
        return this.deleteOrphanedCRCsAfter;
    }


    /**
     * Initial service that created this instance
     */
    @Override
    public IServiceContext getServiceContext()
    {
        return serviceContext;
    }

    @Override
    public boolean isLocalOnlySQLCache()
    {
        return localOnlySQLCache;
    }

    @Override
    public boolean isSpringIntegrationEntryPointDetectionEnabled()
    {
        return this.enableSpringIntegrationEntryPoints;
    }

    /**
     * Max length of metric names.
     */
    @Override
    public int getMaxMetricNameLength()
    {
        return maxMetricNameLength;
    }

    public void setMaxMetricNameLength(int maxMetricNameLength)
    {
        if (this.maxMetricNameLength != maxMetricNameLength)
        {
            logger.info("Changing max metric length to: " + maxMetricNameLength);
            this.maxMetricNameLength = maxMetricNameLength;
        }
    }

    @Override
    public MetricAggregatorBackgroundTaskHandler getMetricAggregatorBackgroundTaskHandler()
    {
        return metricAggregatorBackgroundTaskHandler;
    }

    @Override
    public TransactionCorrelatorInstance getTxCorrelator()
    {
        return txCorrelator;
    }

    public BackendDataCache getBackendDataCache()
    {
        return backendDataCache;
    }

    /**
     * Looks at the last link of the caller chain. It returns true, after telling the config
     * channel, when this node is self-service with a generated component name, the link came from
     * this node's own component, and the origin node id is non-empty and differs from this node's
     * id. An empty chain gives false.
     */
    @Override
    public boolean willReassignSelfServiceNodeToNewTier(List<ComponentLink> callerChain, String originNodeId)
    {
        boolean bReturn = false;
        if (callerChain.size() > 0)
        {
            ComponentLink lastLink = callerChain.get(callerChain
                    .size() - 1);
            if (isSelfService() && isComponentNameGenerated() && isSameComponentIdAsSelf(lastLink.getFromComponentID())
                    && !StringOperations.isEmpty(originNodeId) && !isSameNodeIdAsSelf(originNodeId))
            {
                receivedContinuingTranFromSameComponent(lastLink.getFromComponentID());
                bReturn = true;
            }
        }
        return bReturn;
    }


    /**
     * If the final link points at an unresolved backend, the backend id is parsed from it and this
     * node reports itself as that backend's target. An empty caller chain makes get(-1) throw, so
     * callers must pass a non-empty chain.
     */
    @Override
    public boolean handleBackendSelfResolution(List<ComponentLink> callerChain)
    {
        // If the last link targets an unresolved backend, report this node as that backend
        ComponentLink lastLink = callerChain.get(callerChain.size() - 1);
        // The marker is matched as a substring of the target component id. UnresolvedComponentUtil
        // extracts the backend id, which Long.parseLong must then accept.
        if (lastLink.getToComponentID().contains("{[UNRESOLVED]["))
        {
            String backendID = UnresolvedComponentUtil.parseBackendCallID(lastLink.getToComponentID());
            getTransactionRegistry().getExitCallRegistry().reportSelfAsBackendTarget(Long.parseLong(backendID));
            return true;
        }

        return false;
    }

    /**
     * Decides whether this node claims an unresolved exit id as its own backend, and returns false
     * for ids that are zero or negative. With no component known for the id, the large-profile
     * resolver must be the last strategy and re-resolution must be enabled. With a known non-zero
     * component different from this node's, only the pending and okay-to-resolve checks apply. On
     * yes, it reports itself as the target and records the attempt.
     */
    @Override
    public boolean shouldForceBackendReResolution(long unresolvedBackendID)
    {
        // Forces self resolution when the exit id is not associated with this node's component
        final boolean FORCE_RERESOLUTION = true;
        final boolean DONT_FORCED = false;

        if (unresolvedBackendID <= 0)
        {
            return false;
        }
        ExitCallRegistry exitCallRegistry = getTransactionRegistry().getExitCallRegistry();

        ADLong unResolvedExitId = new ADLong(unresolvedBackendID);
        String corComponentId = exitCallRegistry.getComponentId(unResolvedExitId);

        boolean isLargeStrategyEnabled = false;
        // A null component id is the only case in which the large-profile path can apply.
        if (corComponentId == null)
        {
            if (backendResolutionDelegate != null &&
                    backendResolutionDelegate.getLastStrategy() instanceof LargeProfileBackendResolver)
            {
                isLargeStrategyEnabled = true;
            }
        }

        if (isLargeStrategyEnabled && LargeProfileBackendResolver.isReResolutionEnabled()
                && !exitCallRegistry.isAlreadyPendingSelfBackendResolution(unResolvedExitId)
                && exitCallRegistry.isOkayToResolveBackend(unResolvedExitId))
        {
            logger.warn("Exit id " + unResolvedExitId + " is not associated " +
                    "with any component. Marking backend for self resolution.");

            exitCallRegistry.reportSelfAsBackendTargetForced(unResolvedExitId.get());
            exitCallRegistry.markExitResolveAttempt(unResolvedExitId);
            return true;
        }
        else if (corComponentId != null && !corComponentId.equals(Long.toString(0L)))
        {
            // the exit id is resolved and its component is registered
            IConfigurationChannel configChannel = getConfigChannel();
            // Exit ids already resolved to this node's own component are left alone.
            if (configChannel.getComponentIDString().equals(corComponentId))
            {
                return false;
            }
            else if (!exitCallRegistry.isAlreadyPendingSelfBackendResolution(unResolvedExitId)
                    && exitCallRegistry.isOkayToResolveBackend(unResolvedExitId))
            {
                logger.warn("Exit id " + unResolvedExitId + " is associated " +
                        "with component " + corComponentId + ", not " + configChannel.getComponentID() +
                        ". Marking backend for self resolution.");

                exitCallRegistry.reportSelfAsBackendTargetForced(unResolvedExitId.get());
                exitCallRegistry.markExitResolveAttempt(unResolvedExitId);
                return true;
            }
            return false;
        }
        return false;
    }

    public void updateFederatedFriendAccountGuidsSet(Set<String> federatedFriendAccountGuidsSet)
    {
        federationFriendsAccountVsAppsMappingContainer.setFederatedFriendAccountGuidsSet(federatedFriendAccountGuidsSet);
    }

    @Override
    public boolean isFederationFriend(String remoteAccountGuid)
    {
        return federationFriendsAccountVsAppsMappingContainer.isFederationFriend(remoteAccountGuid);
    }

    @Override
    public void registerDevModeListener(Observer o)
    {
        this.devModeObservable.addObserver(o);
    }

    @Override
    public long getNodeID()
    {
        return getConfigChannel().getNodeID();
    }

    /**
     * Synchronized so that concurrent toggles apply one at a time. It does nothing when the value
     * is unchanged; otherwise it updates the flag, notifies dev mode observers with the new value,
     * creates or unregisters the dev mode monitor, and sends an agent event. Observers are
     * notified before the monitor changes.
     */
    @Override
    public synchronized void setDevMode(boolean devMode)
    {
        if (devMode == this.devMode)
        {
            return;
        }

        this.devMode = devMode;
        devModeObservable.setChangedAndNotify(this.devMode);

        if (devMode)
        {
            this.devModeMonitor = new DevModeMonitor(metricHandler, devModeConfig);
        }
        else if (this.devModeMonitor != null)
        {
            this.devModeMonitor.unregister();
            this.devModeMonitor = null;
        }

        sendDevModeEventToController();
    }

    @Override
    public void incrementNumCorrelationHeaderSizeWarnings()
    {
        this.nCorrelationHeaderSizeWarnings++;
    }

    /**
     * With the limit of 50, the 50th increment makes this return true.
     */
    @Override
    public boolean isNumMaxCorrelationHeaderSizeWarningsHit()
    {
        return this.nCorrelationHeaderSizeWarnings >= MAX_CORRELATION_HEADER_LIMIT_WARNING;
    }

    @Override
    public int getMaxCorrelationHeaderSize()
    {
        return this.maxCorrelationHeaderSize;
    }

    @Override
    public boolean isDevMode()
    {
        return this.devMode;
    }

    /**
     * Sends an INFO agent event with the text "Dev Mode enabled" or "Dev Mode disabled", through
     * the static channel method rather than the injected channel field.
     */
    private void sendDevModeEventToController()
    {
        AgentEventData eventData = new AgentEventData(ClockUtils.getCurrentTime(), NotificationSeverity.INFO,
                EventType.AGENT_EVENT, null, String.format("Dev Mode %s", this.devMode ? "enabled" : "disabled"));
        AgentEventChannel.sendAgentEvent(eventData);
    }

    public BackendDiscoveryConfiguration getBackendDiscoveryConfiguration()
    {
        return backendDiscoveryConfiguration;
    }

    private boolean isSelfService()
    {
        return getConfigChannel().isSelfService();
    }

    private boolean isComponentNameGenerated()
    {
        return getConfigChannel().isComponentNameGenerated();
    }

    /**
     * False when no config channel is available; otherwise the ids are compared with
     * StringOperations.eqOrNull.
     */
    private boolean isSameComponentIdAsSelf(String componentId)
    {
        boolean bReturn = false;
        if (getConfigChannel() != null)
        {
            String thisComponentId = getConfigChannel().getComponentIDString();

            bReturn = StringOperations.eqOrNull(componentId, thisComponentId);
        }
        return bReturn;
    }


    private boolean isSameNodeIdAsSelf(String originNodeId)
    {
        String thisNodeId = getConfigChannel().getNodeIDString();

        return StringOperations.eqOrNull(thisNodeId, originNodeId);
    }

    private void receivedContinuingTranFromSameComponent(String componentId)
    {
        getConfigChannel().receivedContinuingTranFromSameComponent(componentId);
    }

    /**
     * Fetches the provider from the service lazily and keeps the first non-null result; while the
     * service returns null, every call asks again.
     */
    @Override
    public ITransactionMonitorInfoProvider getInfoProvider()
    {
        if (infoProvider == null)
        {
            infoProvider = TransactionMonitoringService.getInfoProvider();
        }
        return infoProvider;
    }

    /**
     * Stores the configs and forwards them to the end-to-end latency correlation delegator when
     * one exists.
     */
    @Override
    public void setAsyncConfigs(AsyncTransactionConfigs asyncTransactionConfigs)
    {
        this.asyncTransactionConfigs = asyncTransactionConfigs;

        ETELatencyCorrelationDelegator eteLatencyCorrelationDelegator = TransactionMonitoringService.getEteLatencyCorrelationDelegator();

        if (eteLatencyCorrelationDelegator != null)
        {
            eteLatencyCorrelationDelegator.serviceConfigChanged(asyncTransactionConfigs);
        }
    }

    @Override
    public AsyncTransactionConfigs getAsyncTransactionConfigs()
    {
        return asyncTransactionConfigs;
    }

    @Override
    public int getMaxSavedExitCalls()
    {
        return maxSavedExitCalls;
    }

    @Override
    public SocketEventManager getSocketEventManager()
    {
        return socketEventManager;
    }

    public int getMaxBackendHostNameLength()
    {
        return maxBackendHostNameLength;
    }

    /**
     * Rebuilds the framework-keyed map from the array and stores it in the analytics config state.
     */
    public void setLogAppenderConfigs(ILogAppenderConfig[] configs)
    {
        analyticsConfigState.setLogAppenderConfigMap(createLogAppenderConfigMap(configs));
    }

    public Map<String, ILogAppenderConfig> getLogAppenderConfigMap()
    {
        return analyticsConfigState.getLogAppenderConfigMap();
    }

    /**
     * Returns null when no map has been set or the framework has no config.
     */
    public ILogAppenderConfig getAppenderConfigForFramework(String framework)
    {
        if (analyticsConfigState.getLogAppenderConfigMap() != null)
        {
            return this.getLogAppenderConfigMap().get(framework);
        }

        return null;
    }

    @Override
    public IHeapCountingControlAttributes getHeapCountingControlAttributes()
    {
        return heapCountingControlAttributes;
    }

    @Override
    public void setHeapCountingControlAttributes(IHeapCountingControlAttributes newHeapAttrs)
    {
        this.heapCountingControlAttributes = newHeapAttrs;
    }

    @Override
    public void registerConfigChangeObserver(Observer listener)
    {
        this.configChangeObservable.addObserver(listener);
    }

    @Override
    public int getMaxInProcessCorrelation()
    {
        return maxInProcessSegmentsPerBT;
    }

    public ISegmentManager getSegmentManager()
    {
        return segmentManager;
    }

    public EnrichedLogMetadataInjectionManager getEnrichedLogMetadataInjectionManager()
    {
        return enrichedLogMetadataInjectionManager;
    }

    /**
     * Sends the end of the transaction to analytics under the same gate as the start notice.
     * Response time is marked as tracked only for contexts that are neither an async start nor
     * continuing, so a continuing context reports with isTrackingTransactionRT false.
     */
    public void reportToAnalytics(IBTContext btContext, ICurrentTransactionContext currentContext)
    {
        IAnalyticsCollector analyticsCollector = btContext.getAnalyticsCollector();
        if (analyticsCollector.isEnabled() && shouldReportToAnalytics(currentContext))
        {
            boolean isTrackingTransactionRT = !(currentContext.isStartOfAsync() || currentContext.isContinuingTransaction());

            analyticsCollector.notifyTransactionEnd(isTrackingTransactionRT, currentContext.getTotalTime(), currentContext.isErrorInTransaction(), currentContext.getErrors());
        }
    }

    /**
     * Sets the manager's enabled state directly, so it replaces whatever initialize set from the
     * system property.
     */
    @NodeProperty(key = "enable-log-metadata-enrichment", description = "Node Property for enabling/disabling enriched log metadata", defaultValue = "false")
    public void enableLogMetadataEnrichment(boolean enableLogMetadataEnrichment)
    {
        logger.info("enable-log-metadata-enrichment set to " + enableLogMetadataEnrichment);
        enrichedLogMetadataInjectionManager.setEnabled(enableLogMetadataEnrichment);
    }

    /**
     * Turns delayed log metadata injection on or off on the enriched metadata manager, logging the
     * new value.
     */
    @NodeProperty(key = "allow-delayed-log-metadata-enrichment", description = "Allow later triggered interceptor to try injecting the log metadata. Used to resolve wildfly class loading issue.", defaultValue = "false")
    public void allowDelayedLogMetadataEnrichment(boolean allowDelayedLogMetadataEnrichment)
    {
        logger.info("allow-delayed-log-metadata-enrichment set to " + allowDelayedLogMetadataEnrichment);
        enrichedLogMetadataInjectionManager.setDelayLogInjectionEnabled(allowDelayedLogMetadataEnrichment);
    }

    /**
     * Node property setter for add-match-config-to-backend-identity; it logs each value it
     * receives.
     */
    @NodeProperty(key = "add-match-config-to-backend-identity", description = "Flag to add custom match config to backend identity", defaultValue = "false")
    public void setIsAddMatchConfigToBackendIdentity(boolean isAddMatchConfigToBackendIdentity)
    {
        logger.info("Set isAddMatchConfigToBackendIdentity to " + isAddMatchConfigToBackendIdentity);
        this.isAddMatchConfigToBackendIdentity = isAddMatchConfigToBackendIdentity;
    }

    @Override
    public boolean isAddMatchConfigToBackendIdentity()
    {
        return this.isAddMatchConfigToBackendIdentity;
    }

}
