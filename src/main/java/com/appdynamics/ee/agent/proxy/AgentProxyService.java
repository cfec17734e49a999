/*
 * Receives the agent's decoded protobuf messages and turns them into business-transaction
 * registrations, metrics, snapshots, errors and instance counts in the shared transaction monitor.
 * A transaction is handled in two steps. processBTInfoRequest resolves the BT, decides snapshot
 * and threshold settings, and caches the response in RequestCache under the request ID.
 * processBTDetails later matches that entry by request ID and message ID, reports metrics,
 * snapshot and errors, then removes it. Both steps lock on a per-request string from
 * getRequestIDLock and push a transaction context with getCTC that resetCTC removes in a finally
 * block. setServiceContext must run before configure, which reads serviceContext.
 */
package com.appdynamics.ee.agent.proxy;

import appdynamics.pb.Common;
import appdynamics.pb.EPType;
import appdynamics.pb.Instrumentation;
import appdynamics.pb.PHPAgentProtobufs;
import appdynamics.pb.PHPAgentProtobufs.BTDetails;
import appdynamics.pb.PHPAgentProtobufs.BTDetails.BTInfoState;
import appdynamics.pb.PHPAgentProtobufs.BTErrors;
import appdynamics.pb.PHPAgentProtobufs.BTIdentifier;
import appdynamics.pb.PHPAgentProtobufs.BTInfo;
import appdynamics.pb.PHPAgentProtobufs.BTInfoRequest;
import appdynamics.pb.PHPAgentProtobufs.BTInfoResponse;
import appdynamics.pb.PHPAgentProtobufs.BTMetrics;
import appdynamics.pb.PHPAgentProtobufs.BackendIdentifier;
import appdynamics.pb.PHPAgentProtobufs.BackendMetric;
import appdynamics.pb.PHPAgentProtobufs.Correlation;
import appdynamics.pb.PHPAgentProtobufs.CrossAppCorrelation;
import appdynamics.pb.PHPAgentProtobufs.CustomMetric;
import appdynamics.pb.PHPAgentProtobufs.ErrorInfo;
import appdynamics.pb.PHPAgentProtobufs.ExceptionInfo;
import appdynamics.pb.PHPAgentProtobufs.HTTPRequestData;
import appdynamics.pb.PHPAgentProtobufs.InformationPointMetrics;
import appdynamics.pb.PHPAgentProtobufs.RegisteredBackend;
import appdynamics.pb.PHPAgentProtobufs.SEPMatchDetails;
import appdynamics.pb.PHPAgentProtobufs.SnapshotInfo;
import appdynamics.pb.PHPAgentProtobufs.UnRegisteredBT;
import appdynamics.pb.PHPAgentProtobufs.UnRegisteredRemoteBT;

import com.appdynamics.ee.agent.proxy.cache.RequestCache;
import com.appdynamics.ee.agent.proxy.config.ConfigHandler;
import com.appdynamics.ee.agent.proxy.connector.ZeroMQServer;
import com.appdynamics.ee.agent.proxy.error.ProxyBTErrorHandler;
import com.appdynamics.ee.agent.proxy.kernel.ProxyDelegate;
import com.appdynamics.ee.agent.proxy.spi.IAgentProxyService;
import com.fenvetra.ee.agent.appagent.kernel.AgentDelegateFactory;
import com.fenvetra.ee.agent.appagent.kernel.LifeCycleManager;
import com.fenvetra.ee.agent.appagent.kernel.config.BTNameUtils;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.IServiceContext;
import com.fenvetra.ee.agent.appagent.kernel.spi.IServicePropertyListener;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.IServiceConfig;
import com.fenvetra.ee.agent.appagent.kernel.spi.exception.ConfigException;
import com.fenvetra.ee.agent.appagent.kernel.spi.exception.ServiceStartException;
import com.fenvetra.ee.agent.appagent.kernel.spi.exception.ServiceStopException;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.ObjectMonitoringService;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.config.boot.ObjectMonitoringServiceConfig;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.InstanceInfo;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.ObjectRegistry;
import com.fenvetra.ee.agent.appagent.services.snapshot.policy.SnapshotTrigger;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AEntryPointDelegate;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AExitComponent;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CrossAppBreadCrumb;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentSegmentData;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentTransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IRequestDataGatherer;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.RequestCounter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ThresholdCompareResult;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionDataHandler;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.ExitCallRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.BTCurrentMinuteThresholds;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.BTExitCallCustomMetricDataHandler;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.BTPerformanceCounterType;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.BTPerformanceDataHolder;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.ComponentExitCallCustomMetricDataHolder;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.InfoPointMetricReporter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.ProxyErrorObject;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.logger.PHPThrowable;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.logger.PHPThrowableErrorObject;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.JDBCConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.AgentBusinessTransaction;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ComponentLink;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBusinessTransactionRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IEntryPointDelegate;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ITransactionAcceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ITransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo.infopoint.InformationPointRuleContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.serviceendpoints.IServiceEndpointDetector;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.serviceendpoints.ServiceEndPointADD;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.serviceendpoints.ServiceEndPointConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.serviceendpoints.ServiceEndpoint;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.serviceendpoints.ServiceEndpointDefinitionAdapter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.serviceendpoints.ServiceEndpointType;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.spi.IErrorObject;
import com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.AdvancedAverageMetricAggregator;
import com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.boot.IMetricAggregator;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.AgentRawMetricIdentifier;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricAggregatorType;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricOverflowException;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricReporterTypeMismatchException;
import com.fenvetra.ee.agent.util.bounded.collections.BoundedConcurrentHashMap;
import com.fenvetra.ee.agent.util.bounded.collections.BoundedHashMap;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.constants.MetricClusterRollupType;
import com.fenvetra.ee.controller.api.constants.MetricHoleHandlingType;
import com.fenvetra.ee.controller.api.constants.MetricTimeRollupType;
import com.fenvetra.ee.controller.api.dto.NameValuePair;
import com.fenvetra.ee.controller.api.dto.StallConfiguration;
import com.fenvetra.ee.controller.api.dto.serviceendpoint.ServiceEndpointDefinition;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.CallElement;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.CallGraph;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.PHPExitCallCustomMetricName;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.ProcessAllocationGraph;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.ProcessAllocationGraphData;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.ProcessCallGraph;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.ProcessCallGraphData;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.ProcessSnapshotData;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.ProcessSnapshotDataSummary;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.RequestSegmentData;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotPolicy;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.AllocationElement;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.CustomMatchPointDefinition;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.DiscoveryNamingConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.MatchCriteria;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.ProcessSnapshotNodeRequest;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.TransactionMatchPointConfig;
import com.fenvetra.ee.metrics.UnresolvedComponentUtil;
import com.fenvetra.ee.util.collections.ILinkedList;
import com.fenvetra.ee.util.enums.EnumHelper;
import com.fenvetra.ee.util.javaspecific.collections.ADImmutableObjectList;
import com.fenvetra.ee.util.string.StringOperations;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class AgentProxyService implements IAgentProxyService, IServicePropertyListener
{
    static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.proxy.AgentProxyService");
    /**
     * Stays null until configure runs, so getJdbcConfiguration returns null before that.
     */
    private static JDBCConfiguration jdbcConfiguration = null;
    /**
     * Assigned in setServiceContext, so getInstance returns null until the kernel has handed this
     * service its context.
     */
    private static AgentProxyService instance;
    private IServiceContext serviceContext;
    /**
     * Resolved once when the class initializes, so the transaction monitor must already exist when
     * this class is first loaded; every lookup and registration below goes through this registry.
     */
    private static final IBusinessTransactionRegistry btRegistry = TransactionMonitoringService.getTransactionMonitor().getTransactionRegistry();
    /**
     * Shared by every call to processErrorInfo; each protobuf error entry is passed to it one at a
     * time.
     */
    private static final ProxyBTErrorHandler btErrorMsgHandler = new ProxyBTErrorHandler();
    /**
     * Created in configure, so reportBackendExitCallMetrics depends on configure having run before
     * any backend metric with a category arrives.
     */
    private static ComponentExitCallCustomMetricDataHolder componentExitCallMethodDataHolder;

    private static final TransactionMonitor txMonitor = TransactionMonitoringService.getTransactionMonitor();
    /**
     * Holds one canonical String per request ID; getRequestIDLock hands out these instances as
     * monitor objects.
     */
    private static final BoundedConcurrentHashMap<String, String> requestIDMap = RequestCache.getRequestIDMap();
    
    /**
     * The diagnostic counter is cast to ProxyRequestCounter because resetOldBTInfo needs its
     * versioned decrement and processBTInfoRequest reads its current version.
     */
    private static final ProxyRequestCounter diagSessionReqCounter = (ProxyRequestCounter) RequestCounter.getDiagnosticRequestCounter();
    /**
     * The slow and error counters enforce per-BT limits: processBTInfoRequest only checks them,
     * while processSnapshot increments them through canStartThenIncrement.
     */
    private static final RequestCounter slowRequestCounter = RequestCounter.getSlowRequestCounter();
    private static final RequestCounter errorRequestCounter = RequestCounter.getErrorRequestCounter();
    /**
     * One handler instance serves config requests through getConfig, receives config data changes
     * after start, and receives property updates from servicePropertyChanged.
     */
    private static final ConfigHandler configHandler = new ConfigHandler();

    public static ConfigHandler getConfigHandler() {
        return configHandler;
    }

    /**
     * Matches the service name used when configure registers the instance-monitoring property
     * listener.
     */
    public String getName()
    {
        return "AgentProxyService";
    }

    public static AgentProxyService getInstance()
    {
        return instance;
    }

    public static JDBCConfiguration getJdbcConfiguration()
    {
        return jdbcConfiguration;
    }

    @Override
    public void setServiceContext(IServiceContext serviceContext)
    {
        // Publishing this object here is what makes the static getInstance usable by other code.
        instance = this;
        this.serviceContext = serviceContext;
    }

    @Override
    public void configure(IServiceConfig serviceConfig) throws ConfigException
    {
        Map<String, String> properties = serviceConfig.getConfigProperties();
        // The raw service properties are handed unchanged to the ZeroMQServer before any listener
        // or JDBC setup runs.
        ZeroMQServer.init(properties);

        IConfigManager configManager = serviceContext.getKernel().getConfigManager();

        // Both registrations route changes of these two property names back into
        // servicePropertyChanged on this object.
        configManager.registerConfigPropertyChangeListener("AgentProxyService",
            new String[] {"enable-instance-monitoring"}, this);

        configManager.registerConfigPropertyChangeListener("DynamicService",
            new String[]{"analytics-dynamic-service-enabled"}, this);

        // The transaction monitoring service's own config is reused to initialise the JDBC
        // configuration below.
        IServiceConfig txMonitorServiceConfig = configManager.getServiceConfig("TransactionMonitoringService").getConfiguration();
        // An injector, when present, supplies the JDBC configuration; otherwise a new one is built
        // from the config manager with a null second argument.
        if (LifeCycleManager.getInjector()!=null){
            jdbcConfiguration = LifeCycleManager.getInjector().getJDBCConfiguration();
        }else {
            jdbcConfiguration = new JDBCConfiguration(configManager,null);
        }
        jdbcConfiguration.init(txMonitorServiceConfig);
        // Built on the transaction monitor's metric aggregator factory, so categorized exit-call
        // metrics share aggregators with the rest of the monitor.
        componentExitCallMethodDataHolder = new ComponentExitCallCustomMetricDataHolder(
            TransactionMonitoringService.getTransactionMonitor().getMetricService().getAggregatorFactory(),
            configManager);
    }

    @Override
    public void start() throws ServiceStartException
    {
        // configHandler starts receiving config data pushes only from start, not from configure.
        serviceContext.getKernel().getConfigManager().
            registerConfigDataChangeListener("agent-proxy-service", configHandler);
    }

    @Override
    public void allServicesStarted()
    {
        // ProxyDelegate initialisation is put off until every kernel service has started.
        ProxyDelegate.getProxyDelegate().init();
    }

    public void stop() throws ServiceStopException
    {
    }

    @Override
    public void hotDisable()
    {

    }

    @Override
    public void hotEnable()
    {

    }

    @Override
    public void servicePropertyChanged(String serviceName, String propertyName, String newPropertyValue)
    {
        // The two checks are independent, and each parses the new value with false as the fallback
        // argument before pushing it on.
        if ("enable-instance-monitoring".equals(propertyName))
        {
            logger.debug("Property " + propertyName + " set to " + newPropertyValue);
            boolean oitEnabled = StringOperations.safeParseBoolean(newPropertyValue, false);
            // Instance monitoring is switched in two places: the object monitoring config and the
            // configHandler that serves agent config.
            ObjectMonitoringServiceConfig.setInstanceMonitoringEnabled(oitEnabled);
            configHandler.updateInstanceTrackingConfigEnabled(oitEnabled);
        }
        if ("analytics-dynamic-service-enabled".equals(propertyName)) {
            logger.debug("Property " + propertyName + " set to " + newPropertyValue);
           boolean analyticsEnabled = StringOperations.safeParseBoolean(newPropertyValue, false);
            configHandler.updateAnalyticsEnabled(analyticsEnabled);
        }

    }

    /*
     *
     * Methods from network communication layer.
     *
     */
    @Override
    public void processCustomMetric(CustomMetric customMetric) {
        // The aggregator type is always AVERAGE; only the three rollup and hole-handling settings
        // come from the message, and each unmapped value falls back to a default.
        MetricAggregatorType aggregatorType = MetricAggregatorType.AVERAGE;
        MetricTimeRollupType timeRollupType;

        // Unknown time rollups fall back to AVERAGE, unknown cluster rollups to INDIVIDUAL and
        // unknown hole handling to REGULAR_COUNTER. For example, TIME_SUM with COLLECTIVE and
        // RATE_COUNTER yields the identifier (name, AVERAGE, SUM, COLLECTIVE, RATE_COUNTER).
        switch (customMetric.getTimeRollup()) {

            case TIME_AVERAGE:
                timeRollupType = MetricTimeRollupType.AVERAGE;
                break;
            case TIME_SUM:
                timeRollupType = MetricTimeRollupType.SUM;
                break;
            case CURRENT:
                timeRollupType = MetricTimeRollupType.CURRENT;
                break;
            default:
                timeRollupType = MetricTimeRollupType.AVERAGE;
                break;
        }
        MetricClusterRollupType clusterRollupType;
        switch (customMetric.getClusterRollup()) {
            case INDIVIDUAL:
                clusterRollupType = MetricClusterRollupType.INDIVIDUAL;
                break;
            case COLLECTIVE:
                clusterRollupType = MetricClusterRollupType.COLLECTIVE;
                break;

            default:
                clusterRollupType = MetricClusterRollupType.INDIVIDUAL;
                break;
        }
        MetricHoleHandlingType holeHandlingType;
        switch (customMetric.getHoleHandling())
        {
            case RATE_COUNTER:
                holeHandlingType = MetricHoleHandlingType.RATE_COUNTER;
                break;
            case REGULAR_COUNTER:
                holeHandlingType = MetricHoleHandlingType.REGULAR_COUNTER;
                break;
            default:
                holeHandlingType = MetricHoleHandlingType.REGULAR_COUNTER;
                break;
        }
        IMetricAggregator metricAggregator;
        try {
            // safeGetAggregator looks up the aggregator for this identifier; a type mismatch or a
            // metric overflow is logged and the value is dropped without reporting.
            AgentRawMetricIdentifier metricId= new AgentRawMetricIdentifier(customMetric.getName(), aggregatorType, timeRollupType,
                    clusterRollupType, holeHandlingType);
            metricAggregator = ((LifeCycleManager) serviceContext.getKernel().getLifeCycleManager()).getMetricHandler().getAggregatorFactory().safeGetAggregator(metricId);
        } catch (MetricReporterTypeMismatchException e) {
            logger.error("Reporter type mismatch.");
            return;
        } catch (MetricOverflowException e) {
            logger.error("Metric overflow.");
            return;
        }
        metricAggregator.report(customMetric.getValue());
    }

    @Override
    public void processBTDetails(BTDetails btDetails)
    {
        // Each captureStart here is closed by captureEnd with a label naming the exit path,
        // BTDETAILS1 to BTDETAILS4.
        ProxyHealthDataHolder.captureStart();
        ICurrentTransactionContext ctc = null;

        BTInfoRequest btInfoRequest = btDetails.getBtInfoRequest();
        long requestID = btInfoRequest.getRequestID();
        try
        {
            if (logger.isDebugEnabled())
            {
                logger.debug(ProxyLogUtil.getBTDetails(btDetails, null));
            }
            // Self-resolution is on by default and is switched off only when the request carries
            // correlation whose doNotSelfResolve flag is set.
            boolean resolveComponent = true;

            if (btInfoRequest.hasCorrelation())
            {
                resolveComponent = !btInfoRequest.getCorrelation().getDoNotSelfResolve();
            }
            // Unlike processBTInfoRequest, which only looks transactions up, this path may
            // register a missing remote or unregistered transaction.
            ProxyAgentBusinessTransaction proxyAgentBT = getOrCreateTransaction(btInfoRequest, resolveComponent, true);
            if (proxyAgentBT == null)
            {
                logger.warn("BT Details reported for invalid/unregistered business transaction");
                // An unresolvable BT has no use for its cached request data, so the entry is
                // dropped before returning.
                RequestCache.removeRequestData(requestID);
                ProxyHealthDataHolder.captureEnd(ProxyHealthDataHolder.METRIC.BTDETAILS1);
                return;
            }
            // getCTC pushes a fresh context into the transaction holder; the finally block calls
            // resetCTC so the context never outlives this call.
            ctc = getCTC(proxyAgentBT, btInfoRequest);
            TransactionDataHandler dataHandler = ctc.getDataHandler();
            /*
             Data handler cannot be initialized as TransactionMonitor is disabled
             We should not proceed further.
             */
            if (dataHandler == null && txMonitor.isDisabled())
            {
                logger.debug("Data handler cannot be initialized as Transaction monitor is disabled.");
                return;
            }
            String entryPointType = proxyAgentBT.agentBusinessTransaction.getEntryPointType();
            long messageID = btInfoRequest.getMessageID();
            RequestCache.RequestData requestData = null;

            BTInfoResponse btInfoResponse = null;
            BTInfoState btInfoState = btDetails.getBtInfoState();
            // The BT info state tells whether the agent ever received the BTInfoResponse for this
            // request, which decides how the cached RequestData is treated.
            switch (btInfoState)
            {
                // The agent never got a response. Under the per-request lock, an absent or
                // response-less entry is replaced by a placeholder; otherwise its counters are
                // rolled back. Either way it is marked for cancellation, so a later
                // processBTInfoRequest for the same ID removes it and returns null.
                case MISSING_RESPONSE:
                    String requestIDLock = getRequestIDLock(requestID);
                    synchronized (requestIDLock) {
                        //NOTE - DO NOT REMOVE THE REQUESTDATA from the cache if the requestDate found in the cache is null
                        requestData = RequestCache.getRequestData(requestID);
                        if (logger.isDebugEnabled()) {
                            logger.debug("Agent has not received btInfoResponse with requestID:" + requestID + " and messageID:" + messageID);
                        }
                        if (requestData == null || requestData.getBtInfoResponse() == null) {
                            logger.warn("No RequestData found in the cache for requestID:" + requestID + ". The BT Info update has not been processed yet");
                            requestData = new RequestCache.RequestData();
                            RequestCache.setRequestData(requestID, requestData);
                        } else {
                            resetOldBTInfo(requestID, requestData);
                        }
                        requestData.setShouldBeCanceled(true);
                    }
                    break;

                // The response must still be cached and carry the same message ID. For example, a
                // cache holding message 3 and details for message 2 means the entry is removed and
                // the details are discarded.
                case RESPONSE_RECEIVED:
                    requestData = RequestCache.getRequestData(requestID);
                    if (requestData == null || requestData.getBtInfoResponse() == null) {
                        logger.error("No RequestData found in the cache for request:" + requestID + ". The entry might have been deleted by the timer.");
                        ProxyHealthDataHolder.captureEnd(ProxyHealthDataHolder.METRIC.BTDETAILS2);
                        return;
                    } else {
                        btInfoResponse = requestData.getBtInfoResponse();
                        if (btInfoResponse.getMessageID() != messageID) {
                            logger.error("The messageID in cache doesn't match the btDetails request:" + requestID + ". MessageID in cache:" + btInfoResponse.getMessageID() + " .Incoming MessageID:" + messageID);
                            RequestCache.removeRequestData(requestID);
                            ProxyHealthDataHolder.captureEnd(ProxyHealthDataHolder.METRIC.BTDETAILS3);
                            return;
                        }
                    }
                    break;
                default:
                    break;
            }

            //report the incoming call from the calling component.
            if (!resolveComponent)
            {
                List<ComponentLink> callerComponentList = proxyAgentBT.componentLinks;
                if (callerComponentList != null)
                {
                    ComponentLink lastComponentLink = callerComponentList.get(callerComponentList.size() - 1);
                    String fromId = lastComponentLink.getFromComponentID();
                    TransactionExitPointType exitPointType = lastComponentLink.getExitPointType();
                    TransactionMonitoringService.getTransactionMonitor().getComponentMetricReporter().addToIncomingCallOccurrence(fromId, callerComponentList, exitPointType);

                }
            }

            // A cross-app backend ID on the request marks that backend as resolving to this
            // component.
            if (btInfoRequest.hasCrossAppCorrelationBackendId())
            {
                long backEndID = btInfoRequest.getCrossAppCorrelationBackendId();
                //report this backend as self as we know that this is target BT
                txMonitor.getTransactionRegistry().getExitCallRegistry().reportSelfAsBackendTargetForced(backEndID);
            }

            AgentBusinessTransaction agentBT = proxyAgentBT.agentBusinessTransaction;
            BTMetrics btMetrics = btDetails.getBtMetrics();
            SnapshotInfo snapshotInfo = btDetails.hasSnapshotInfo() ? (btDetails.getSnapshotInfo()) : null;

            // Start time is set before any metric or snapshot work so the data handler reports
            // against the agent's timestamp.
            setStartTime(ctc,btMetrics,snapshotInfo);
            // A matching service endpoint is pushed on the BT context here and ended by
            // endServiceEndpoint once everything else has been reported.
            ServiceEndpoint sep = reportSEP(btDetails.getSepInfo(), entryPointType);
            reportBTMetric(agentBT, ctc, btMetrics);

            if (logger.isDebugEnabled())
            {
                logger.debug(printBTDetailsSummary(agentBT, btDetails, btInfoResponse, ctc));
            }
            // Cross-app breadcrumb setup, the incoming snapshot flag and the downstream BT ID
            // apply only to transactions that start here, not to continuing ones.
            if (!ctc.isContinuingTransaction())
            {
                if (btInfoRequest.hasCrossAppCorrelation())
                {
                    CrossAppCorrelation crossAppCorrelation = btInfoRequest.getCrossAppCorrelation();
                    reportDownstreamCACCall(crossAppCorrelation);
                }
                if (btInfoRequest.hasIncomingCrossAppSnapshotEnabled()) {
                    CrossAppBreadCrumb crumb = txMonitor.getBTContext().getCrossAppBreadCrumb();
                    if (crumb != null) {
                        crumb.setSnapshotEnabledForCrossAppBT(btInfoRequest.getIncomingCrossAppSnapshotEnabled());
                    }
                }
                setBtIdInCrossAppBreadCrumb(agentBT.getId());
            }
            // Snapshots are processed only for a BT with a positive ID.
            if (snapshotInfo!=null && agentBT.getId()>0)
            {
                processSnapshot(requestID, requestData, snapshotInfo, agentBT, ctc);
            }
            if (btDetails.hasErrors())
            {
                reportBTErrors(btDetails.getErrors());
            }

            if (btDetails.getInfoPointMetricsCount() > 0)
            {
                reportInfoPointMetrics(btDetails.getInfoPointMetricsList());
            }
            // Reported after the snapshot so the breadcrumb set above is still present;
            // reportDownstreamCACCallEnded then clears it from the BT context.
            reportDownstreamCACCallEnded(btMetrics.getTimeTaken());

            // Only a matched response removes the cache entry; a MISSING_RESPONSE entry stays,
            // marked for cancellation.
            if (btInfoState == BTInfoState.RESPONSE_RECEIVED)
            {
                RequestCache.removeRequestData(requestID);
            }
            endServiceEndpoint(sep,entryPointType);
        }
        catch(Exception ex)
        {
            logger.error("Error while processing btDetails", ex);
        }
        finally
        {
            // Runs on every exit path, including the early returns and a null ctc, so the
            // monitor's current transaction is always popped.
            resetCTC(ctc);
        }

        ProxyHealthDataHolder.captureEnd(ProxyHealthDataHolder.METRIC.BTDETAILS4);
    }

    private ServiceEndpoint reportSEP(SEPMatchDetails sepMatchDetails, String entryPointType)
    {

        // Nothing is done unless the agent named a rule; an empty rule name returns null.
        if (null!=sepMatchDetails && sepMatchDetails.getRuleName().length()!=0)
        {
            String sepRuleName = sepMatchDetails.getRuleName();
            Boolean isExcludeRule = sepMatchDetails.getIsExcluded();
            IBTContext btContext = txMonitor.getBTContext() ;
            ICurrentTransactionContext transactionContext = btContext.getCurrentTransaction();
            
            IEntryPointDelegate entryPointDelegate=TransactionMonitoringService.getEntryPointDelegate(
                entryPointType);

            IServiceEndpointDetector serviceEndpointDelegate = entryPointDelegate.getTransactionAcceptor().getServiceEndpointDelegate();
            
            // Once the per-thread service endpoint maximum is reached, no endpoint is created and
            // null is returned.
            if (serviceEndpointDelegate.isMaxServiceEndpointPerThreadReached(btContext) ) {
                return null;
            }

            ServiceEndPointConfiguration serviceEndPointConfig = entryPointDelegate.getServiceEndPointConfig();
            List<CustomMatchPointDefinition> sepExcludeRules = serviceEndPointConfig.getServiceEndpointExcludedDefinitions();
            List<CustomMatchPointDefinition> sepCustomRules =serviceEndPointConfig.getCustomMatchPointDefinitions();
            // Exclude rules are searched before custom rules, so a name present in both lists
            // resolves to the exclude list's definition.
            ServiceEndpointDefinitionAdapter sepRuleMatch = (ServiceEndpointDefinitionAdapter)findMatchingRule(sepExcludeRules, sepMatchDetails.getRuleName());
            if (null==sepRuleMatch)
            {
                sepRuleMatch = (ServiceEndpointDefinitionAdapter)findMatchingRule(sepCustomRules, sepMatchDetails.getRuleName());
            }
            if (null!=sepRuleMatch)
            {
                ServiceEndpointDefinition matchedDefinition = sepRuleMatch.getDefinition();
                String sepEntryPointType = matchedDefinition.getEntryPointTypeString();
                // The matched definition's entry point type string becomes the ServiceEndpointType
                // enum.
                ServiceEndpointType sepType = EnumHelper.getEnum(ServiceEndpointType.class, sepEntryPointType);
                ServiceEndpoint sep = new ServiceEndpoint(matchedDefinition.getName(),sepType, isExcludeRule);
                // The endpoint is returned even when registration yields no ADD;
                // endServiceEndpoint then skips it because it has no add ID.
                ServiceEndPointADD sepADD = serviceEndpointDelegate.register(btContext ,
                     transactionContext, txMonitor, sep);
                if (sepADD!=null)
                {
                    btContext.pushServiceEndPoint(sepADD);
                }
                return sep;
            }
            return null;
        }
        return null;
    }

    
    /**
     * Only an endpoint that was registered with an add ID is ended, through the same entry point
     * delegate that registered it.
     */
    private void endServiceEndpoint(ServiceEndpoint sep, String entryPointType) {
        if (sep!=null && sep.getAddID()!=null)
        {
            IEntryPointDelegate entryPointDelegate=TransactionMonitoringService.getEntryPointDelegate(
                entryPointType);
            ITransactionAcceptor txAcceptor = entryPointDelegate.getTransactionAcceptor() ;
            IServiceEndpointDetector serviceEndpointDelegate = txAcceptor.getServiceEndpointDelegate();
            serviceEndpointDelegate.endServiceEndpoint(false) ;
        }
    }
    
    /**
     * Returns the first rule whose name equals the condition exactly and case-sensitively, or null
     * for no match or an empty list.
     */
    private CustomMatchPointDefinition findMatchingRule(
        List<CustomMatchPointDefinition> rules,
        String matchCondition)
    {
        for (CustomMatchPointDefinition rule: rules)
        {
            String ruleName = rule.getName() ;
            if (matchCondition.equals(ruleName))
            {
              return rule;
            }
        }
        return null;
    }
    
    
    private void setStartTime(ICurrentTransactionContext context,
        BTMetrics btMetrics, SnapshotInfo snapshotInfo)
    {
        TransactionDataHandler dataHandler = context.getDataHandler();
        // The BT metrics timestamp wins; the snapshot timestamp is the fallback; with neither, the
        // handler's start time is left as it was.
        if (btMetrics.hasTimestamp()){
            dataHandler.setStartTime(btMetrics.getTimestamp());
        }
        // Primarily set to set proper timestamp for partial CG's
        // traditional subsequent BTDetails should already set it above.
        else if (snapshotInfo != null)
        {
            dataHandler.setStartTime(snapshotInfo.getSnapshot().getTimestamp());
        }
    }

    @Override
    public void processSelfBackendReResolution(PHPAgentProtobufs.SelfReResolution selfReResolution) {
        txMonitor.shouldForceBackendReResolution(selfReResolution.getBackendId());
    }

    @Override
    public void processProcSnapshot(PHPAgentProtobufs.ProcessSnapshot pProcessSnapshot)
    {
        // The current on-demand request is read first because a non-negative snapshot ID is
        // accepted only while such a request is pending.
        ProcessSnapshotNodeRequest currentSnapRequest = ProcessSnapshotHandler.getCurrentSnapshotRequest();
        String summaryString;
        // a negative request id marks a snapshot collected automatically along with a BT snapshot
        if (pProcessSnapshot.getSnapshotRequestID() < 0)
        {
            // Summary times are shifted by the skew handler, so the displayed time is in the
            // adjusted clock rather than the agent's local clock.
            long millis = txMonitor.getConfigChannel().getSkewHandler().adjustWithSkew(pProcessSnapshot.getTimestamp());
            summaryString = "Triggered automatically by BT snapshot at: " + new Date(millis);
        }
        else
        {
            if (currentSnapRequest == null)
            {
                logger.warn("Agent reported process snapshot a little too late. Discarding the snapshot of request:"
                    + pProcessSnapshot.getSnapshotRequestID());
                return;
            }
            long millis = txMonitor.getConfigChannel().getSkewHandler().adjustWithSkew(currentSnapRequest.getTimestamp());
            summaryString = "Triggered by snapshot request at:" + new Date(millis);
        }
        ProcessSnapshotData processSnapshotData = new ProcessSnapshotData();
        try
        {
            ProcessSnapshotDataSummary summary = new ProcessSnapshotDataSummary();
            processSnapshotData.setProcessSnapshotDataSummary(summary);
            summary.setSummary(summaryString);

            // The allocation graph is attached only when elements exist; an empty list leaves the
            // allocation data without a graph.
            List<PHPAgentProtobufs.AllocationElement> pAllocElements = pProcessSnapshot.getProcessAllocationGraph().getAllocationElementsList();
            ProcessAllocationGraphData processAllocGraphData = new ProcessAllocationGraphData();
            processSnapshotData.setAllocationData(processAllocGraphData);
            if (!pAllocElements.isEmpty())
            {
                ProcessAllocationGraph pag = new ProcessAllocationGraph();
                processAllocGraphData.setAllocationGraph(pag);
                int numRootAllocElements = pProcessSnapshot.getProcessAllocationGraph().getNumOfRootElements();
                pag.setTotalElementCount(pAllocElements.size());
                ProcAllocSnapHelper procAllocSnapHelper = new ProcAllocSnapHelper(pAllocElements);
                ILinkedList<AllocationElement> elementList = procAllocSnapHelper.addAllocationElements();
                // The first numRootAllocElements entries of the helper's list become the roots.
                // For example, 5 elements with 2 roots gives roots elementList[0] and
                // elementList[1], while all 5 stay in the queue.
                AllocationElement[] roots = new AllocationElement[numRootAllocElements];
                for (int i = 0; i < numRootAllocElements; i++)
                {
                    roots[i] = elementList.get(i);
                }
                pag.setRoots(roots);
                pag.setAllocationElementQueue(elementList);
                pag.setNumRoots(numRootAllocElements);
            }

            ProcessCallGraphData processCallGraphData = new ProcessCallGraphData();
            processSnapshotData.setSnapshotData(processCallGraphData);
            ProcessCallGraph pcg = new ProcessCallGraph();
            processCallGraphData.setCallGraph(pcg);
            if (pProcessSnapshot.getBtCallsCount() > 0)
            {
                processSnapshotData.setBtCalls(ProtoConversionUtil.constructBTCalls(pProcessSnapshot.getBtCallsList()));
            }
            List<PHPAgentProtobufs.CallElement> pCallElements = pProcessSnapshot.getProcessCallGraph().getCallElementsList();
            int numRootElements = pProcessSnapshot.getProcessCallGraph().getNumOfRootElements();
            long snapshotRequestID = pProcessSnapshot.getSnapshotRequestID();
            pcg.setTotalElementCount(pCallElements.size());
            // The helper gets a null transaction context because a process snapshot belongs to no
            // single BT.
            SnapshotHelper helper = new SnapshotHelper(pCallElements, null, txMonitor.getSnapshotService());
            if (!pCallElements.isEmpty())
            {
                // The process path passes true to addCallElements, whereas BT snapshots in
                // processSnapshot pass false.
                ILinkedList<CallElement> elementList = helper.addCallElements(true);
                CallElement[] roots = new CallElement[numRootElements];
                for (int i = 0; i < numRootElements; i++)
                {
                    roots[i] = elementList.get(i);
                }
                pcg.setRoots(roots);
                pcg.setCallElementQueue(elementList);
                pcg.setNumRoots(numRootElements);
            }

            summary.setSnapshotRequestID(snapshotRequestID);
            summary.setApplicationComponentId(txMonitor.getConfigChannel().getComponentID());
            summary.setApplicationComponentNodeId(txMonitor.getConfigChannel().getNodeID());
            summary.setApplicationId(StringOperations.safeParseInteger(txMonitor.getConfigChannel().getApplicationID()));
            summary.setHasDeepDiveData(true);
            summary.setHasDeepDiveAllocationData(true);
            summary.setRequestGUID(pProcessSnapshot.getGuid());
            summary.setTimeTakenInMilliSecs(ProcessSnapshotHandler.getTimeTaken(processCallGraphData));
            // Server start time is skew-adjusted, while local start time keeps the agent's raw
            // timestamp.
            summary.setServerStartTime(txMonitor.getConfigChannel().getSkewHandler().adjustWithSkew(pProcessSnapshot.getTimestamp()));
            summary.setLocalStartTime(pProcessSnapshot.getTimestamp());
            processSnapshotData.setTransactionProperties(new NameValuePair[] {
                new NameValuePair("ProcessID", pProcessSnapshot.getProcessID())});
            summary.setAsyncActivity(pProcessSnapshot.getAsyncActivity());
            txMonitor.submitProcessSnapshot(processSnapshotData);
        }
        catch (Exception ex)
        {
            logger.error("Error while processing process Snapshot ", ex);
        }
        finally
        {
            boolean isDebugEnabled = logger.isDebugEnabled();
            long requestID = pProcessSnapshot.getSnapshotRequestID();
            // The pending on-demand request is cleared for every non-negative ID, even when
            // conversion failed, so the next request is not blocked.
            if (requestID >= 0)
            {
                ProcessSnapshotHandler.resetCurrentSnapshotRequest();
                if (isDebugEnabled)
                {
                    logger.debug("Process Snapshot received for snapshot request: " + String.valueOf(requestID));
                }
            }
            else if (isDebugEnabled)
            {
                logger.debug("Received automatically collected process snapshot");
            }
        }
    }

    @Override
    public void processAppException(ExceptionInfo exceptionInfo)
    {
        reportAppException(exceptionInfo);
    }

    @Override
    public void processInstanceTrackingData(PHPAgentProtobufs.InstanceTrackingInfo instanceData)
    {
        ObjectRegistry oitMonitor = ObjectMonitoringService.getObjectRegistry();
        for (int i = 0; i < instanceData.getInstancesCount(); i++)
        {
            PHPAgentProtobufs.InstanceInfo pInstance = instanceData.getInstances(i);
            // Each reported class becomes an InstanceInfo with a null second argument and is
            // passed to the object registry one by one.
            InstanceInfo info = new InstanceInfo(pInstance.getName(), null, pInstance.getCount(), pInstance.getSize());
            oitMonitor.reportInstanceCount(info);
        }
    }

    private String printBTDetailsSummary(AgentBusinessTransaction agentBT, BTDetails btDetails,
        BTInfoResponse btInfoResponse, ICurrentTransactionContext context)
    {
        if (btInfoResponse == null)
        {
            return "btInfoResponse is null for bt:" + agentBT.getId();
        }
        // Flags a summary whose response carried a slow threshold different from the BT's
        // current-minute threshold, when that threshold exists.
        boolean isThresholdDifferent = false;
        BTCurrentMinuteThresholds btCurrentMinuteThresholds = txMonitor.getThresholdCalculator().getCurrentMinuteThreshold(agentBT);
        if (btCurrentMinuteThresholds != null
            && btInfoResponse.getCurrentSlowThreshold() != btCurrentMinuteThresholds.getSlowThreshold())
        {
            isThresholdDifferent = true;
        }
        return ProxyLogUtil.getBTDetailSummary(btDetails, null, btInfoResponse, isThresholdDifferent,
            context.getRequestExperience().name()).toString();
    }

    private void reportBTMetric(AgentBusinessTransaction agentBT, ICurrentTransactionContext context, BTMetrics btMetrics)
    {
        int timeTaken = btMetrics.getTimeTaken();
        // An agent-reported stall takes precedence. Its message is used if sent; otherwise one is
        // built from the BT's moving average and standard deviation of response time.
        boolean isBTStalled = btMetrics.hasIsStalled() && btMetrics.getIsStalled();
        if (isBTStalled)
        {
            String stallMessage;
            if (btMetrics.hasStallMessage())
            {
                stallMessage = btMetrics.getStallMessage();
            }
            else
            {
                BTPerformanceDataHolder performanceDataHolder = agentBT.getPerformanceDataHolder();
                float averageTimeTaken = performanceDataHolder.getMovingAverageForResponseTime();
                float stdDev = performanceDataHolder.getMovingStdDevForResponseTime();
                stallMessage = "[BT STALLED] " + agentBT.getDisplayName() + "  TimeTaken: " + timeTaken
                    + "(ms) ResponseTimeAverage" + averageTimeTaken + "(ms) ResponseTimeStdDev " + stdDev + "(ms)";
            }
            context.setStallEventMsg(stallMessage);
        }
        else
        {
            // Without an agent stall flag, the stall monitor judges timeTaken, and only ABANDONED
            // or STALL results set a stall message.
            ThresholdCompareResult userExperience = TransactionMonitoringService.getTransactionMonitor()
                .getSlowAndStallRequestMonitor().getStallRequestMonitor().isStalled(agentBT, timeTaken);
            if (userExperience != null)
            {
                switch (userExperience.getResult())
                {
                    case ABANDONED:
                    case STALL:
                        context.setStallEventMsg(userExperience.getMessage());
                        break;
                    default:
                        break;
                }
            }
        }
        if (btMetrics.getIsError())
        {
            context.getDataHandler().getErrorHandler().isForceBTError();
        }
        // The stall message is set on the context before the data handler evaluates user
        // experience and reports the BT metric.
        context.getDataHandler().evaluateUserExperience(context, timeTaken);
        context.getDataHandler().reportMetric(context, timeTaken);
        ProxyDelegate proxyDelegate = ProxyDelegate.getProxyDelegate();
        proxyDelegate.reportAdditionalMetrics(context, btMetrics);
        // Backend exit-call metrics come last and are reported per BackendMetric entry against
        // this BT.
        reportBackendExitCallMetrics(agentBT, btMetrics.getBackendMetricsList());
    }

    /**
     * Baseline response with every snapshot flag false. It seeds the builder in
     * processBTInfoRequest and is returned alone on stale messages and exceptions.
     */
    private PHPAgentProtobufs.BTInfoResponse.Builder makeNoSnapshotRequiredBTInfoResponse(
        int messageID, long requestID)
    {
        BTInfoResponse.Builder btInfoResponseBuilder =
            PHPAgentProtobufs.BTInfoResponse.newBuilder();
        btInfoResponseBuilder.setMessageID(messageID);
        btInfoResponseBuilder.setRequestID(requestID);
        btInfoResponseBuilder.setIsSnapshotRequired(false);
        btInfoResponseBuilder.setSendSnapshotIfError(false);
        btInfoResponseBuilder.setSendSnapshotIfContinuing(false);
        return btInfoResponseBuilder;
    }

    @Override
    public byte[] getConfig(PHPAgentProtobufs.ConfigRequest version)
    {
        return configHandler.getConfig(version);
    }

    @Override
    public BTInfoResponse processBTInfoRequest(BTInfoRequest btInfoRequest)
    {

        ProxyHealthDataHolder.captureStart();
        try {
            // Cancellations listed by the agent are applied first: each entry is removed from the
            // cache and its counters are rolled back, which is a no-op if no entry existed.
            List<Long> transactionsToBeCancelled = btInfoRequest.getTransactionsToCancelList();
            for (long requestIdToCancel : transactionsToBeCancelled)
            {
                RequestCache.RequestData requestDataToBeCancelled = RequestCache.removeRequestData(requestIdToCancel);
                resetOldBTInfo(requestIdToCancel, requestDataToBeCancelled);
            }

            // Set once a snapshot trigger fires so the catch block knows the counters must be
            // rolled back.
            boolean didIncrementSnapshotCounters = false;
            long requestID = btInfoRequest.getRequestID();
            int messageID = btInfoRequest.getMessageID();
            RequestCache.RequestData requestData = null;
            ICurrentTransactionContext ctc = null;
            BTInfoResponse.Builder btInfoResponseBuilder = makeNoSnapshotRequiredBTInfoResponse(messageID, requestID);
            try {
                if (logger.isDebugEnabled()) {
                    logger.debug(ProxyLogUtil.getBTInfoRequest(btInfoRequest, null));
                }

                // All reads and writes of this request's cache entry happen under one lock shared
                // with processBTDetails.
                String requestIDLock = getRequestIDLock(requestID);
                synchronized (requestIDLock)
                {
                    requestData = RequestCache.getRequestData(requestID);
                    //If no requestData found, then create a new RequestData and store the RequestData to the RequestCache
                    if (requestData == null)
                    {
                        if (logger.isDebugEnabled())
                        {
                            logger.debug("RequestData not found for request:" + requestID + " and message:" + messageID);
                        }

                        requestData = new RequestCache.RequestData();
                        RequestCache.setRequestData(requestID, requestData);
                    }
                    else
                    {
                        // An entry already marked for cancellation by processBTDetails ends the
                        // request with no response at all, and the entry is removed.
                        if (requestData.shouldBeCanceled())
                        {
                            if (logger.isDebugEnabled())
                            {
                                logger.debug("BTDetails already processed, or transaction cancel message received for request:" + requestID + " and message:" + messageID);
                            }
                            RequestCache.removeRequestData(requestID);
                            ProxyHealthDataHolder.captureEnd(ProxyHealthDataHolder.METRIC.BTINFOREQUEST2);
                            return null;
                        }
                        // A newer message already handled makes this one stale. For example,
                        // cached message 4 and incoming message 3 returns a baseline response and
                        // leaves the cache untouched. For cached 2 and incoming 3, the old
                        // counters are reset before deciding again.
                        long messageIDInCache = requestData.getBtInfoResponse().getMessageID();
                        if (messageIDInCache > messageID)
                        {
                            if (logger.isDebugEnabled())
                            {
                                logger.debug("The next bt info update is already processed for request:" + requestID);
                            }
                            BTInfoResponse btInfoResponse = btInfoResponseBuilder.build();
                            ProxyHealthDataHolder.captureEnd(ProxyHealthDataHolder.METRIC.BTINFOREQUEST3);
                            return btInfoResponse;
                        }
                        else if (messageID > 1)
                        {
                            resetOldBTInfo(requestID, requestData);

                        }
                    }
                    // This is a lookup only, with no registration and no self-resolution.
                    ProxyAgentBusinessTransaction proxyAgentBT = getOrCreateTransaction(btInfoRequest, false, false);
                    // When the registry is full, the request falls back to the default overflow
                    // transaction, but only within the BT overflow limits.
                    if (proxyAgentBT == null && (
                        btRegistry.registeredTransactionsSize()
                            +btRegistry.unregisteredTransactionsSize()
                            >= btRegistry.getTransactionLimit()))
                    {
                        AgentBusinessTransaction agentBT = btRegistry.getRegisteredTransaction(
                            "_APPDYNAMICS_DEFAULT_TX_",
                            AgentDelegateFactory.getAgentDelegate().getOverflowEntryPointType(),
                            null);
                        // Use the overflow transaction only while within the overflow limits
                        if (agentBT != null && txMonitor.getBTOverflowCounter().isWithinBTOverflowLimits()) {
                            proxyAgentBT = new ProxyAgentBusinessTransaction(agentBT);
                            //Check if proxyAgentBT is not null and set the overflow flag
                            if (proxyAgentBT != null) {
                                // The overflow flag and BT ID are stored so resetOldBTInfo later
                                // decrements the diagnostic counter against the overflow BT.
                                requestData.setOverflow(true);
                                //Set the overflow business transaction id in request data object
                                requestData.setOverflowBTId(proxyAgentBT.agentBusinessTransaction.getId());
                            }
                        }
                    }
                    if (proxyAgentBT == null)
                    {
                        if (logger.isDebugEnabled())
                        {
                            logger.debug("BTInfo Request sent for yet to be registered BT");
                        }
                        // An unresolved BT still gets the baseline response cached, so a later
                        // BTDetails with RESPONSE_RECEIVED finds a matching message ID.
                        BTInfoResponse btInfoResponse = requestData.buildAndSetBTInfoResponse(btInfoResponseBuilder);
                        ProxyHealthDataHolder.captureEnd(ProxyHealthDataHolder.METRIC.BTINFOREQUEST4);
                        return btInfoResponse;
                    }
                    AgentBusinessTransaction agentBT = proxyAgentBT.agentBusinessTransaction;
                    long btID = agentBT.getId();
                    // -1 means "not known"; each threshold is set on the response only if it was
                    // replaced by a real value.
                    int currentSlowThreshold = -1;
                    int currentVerySlowThreshold = -1;
                    int currentStallThreshold = -1;

                    BTPerformanceDataHolder performanceDataHolder = agentBT.getPerformanceDataHolder();

                    BTCurrentMinuteThresholds btCurrentMinuteThresholds = txMonitor.getThresholdCalculator().getCurrentMinuteThreshold(agentBT);
                    if (btCurrentMinuteThresholds != null)
                    {
                        currentSlowThreshold = btCurrentMinuteThresholds.getSlowThreshold();
                        currentVerySlowThreshold = btCurrentMinuteThresholds.getVerySlowThreshold();
                    }

                    if (performanceDataHolder.isAggregatorsInitialized())
                    {
                        StallConfiguration stallConfiguration = agentBT.getPerformanceDataHolder().getStallConfiguration();

                        // A positive absolute stall time forces the SLA multiplier to 300. A stall
                        // threshold is then computed only when the response-time aggregator has
                        // more than 2 minutes of data, so 3 minutes at least.
                        int btSLAViolationMultiplier = 300;
                        int requiredMinutesOfData = 2;
                        if (stallConfiguration != null && stallConfiguration.getAbsoluteTimeInSecs() > 0)
                        {
                            stallConfiguration.setBtSLAViolationMultiplier(btSLAViolationMultiplier);
                        }
                        if (stallConfiguration != null && stallConfiguration.getBtSLAViolationMultiplier() > 0)
                        {
                            AdvancedAverageMetricAggregator aggregator = (AdvancedAverageMetricAggregator) performanceDataHolder.getResponseTimeAggregator();
                            if (aggregator.hasDataForMins() > requiredMinutesOfData)
                            {
                                currentStallThreshold = (int) (TransactionMonitoringService.getTransactionMonitor().getSlowAndStallRequestMonitor().getStallRequestMonitor().calculateStallThreshold(stallConfiguration, aggregator));
                            }

                        }

                    }
                    ctc = getCTC(proxyAgentBT, btInfoRequest);
                    {
                        // Last-minute average response time is sent only for transactions starting
                        // here that had calls in the last minute.
                        if (!ctc.isContinuingTransaction())
                        {
                            //Check if totalCallsForLastMinute > 0
                            if(performanceDataHolder.getTotalCallsForLastMinute() > 0) {
                                long lastMinuteART = performanceDataHolder.getAverageResponseTimeForLastMinute();
                                btInfoResponseBuilder.setAverageResponseTimeForLastMinute(lastMinuteART);
                            }
                        }

                        //Check if the global snapshot limits have been reached
                        boolean isWithinGlobalLimits = txMonitor.getSnapshotService().isWithinGlobalSnapshotLimits(ctc);
                        // Over the global limit, snapshots are disabled on the context, and the
                        // baseline response is cached and returned without thresholds.
                        if (!isWithinGlobalLimits)
                        {
                            ctc.setSnapshotEnabled(false);
                            if (logger.isDebugEnabled())
                            {
                                logger.debug("Snapshot over limit");
                            }
                            BTInfoResponse btInfoResponse = requestData.buildAndSetBTInfoResponse(btInfoResponseBuilder);
                            return btInfoResponse;
                        }
                        // Set the business transaction id in request data
                        requestData.setBtID(agentBT.getId(), !ctc.isContinuingTransaction());

                        if (!ctc.isContinuingTransaction())
                        {
                            if (btInfoRequest.hasIncomingCrossAppSnapshotEnabled()) {
                                CrossAppBreadCrumb crumb = txMonitor.getBTContext().getCrossAppBreadCrumb();
                                if (crumb != null) {
                                    crumb.setSnapshotEnabledForCrossAppBT(btInfoRequest.getIncomingCrossAppSnapshotEnabled());
                                }
                            }

                            // The snapshot decision is made only for non-continuing transactions,
                            // and the trigger is stored on the request data either way.
                            SnapshotTrigger trigger = txMonitor.proxyCheckIfSnapshotIsNeeded(ctc);

                            requestData.setTrigger(trigger);

                            // A triggered snapshot returns at once, so that response carries no
                            // thresholds and no sendSnapshotIfError flag.
                            if (trigger.isTriggerSnapshot()) {
                                didIncrementSnapshotCounters = true;
                                btInfoResponseBuilder.setIsSnapshotRequired(true);
                                requestData.setSnapshotRequired(true);
                                requestData.setTrigger(trigger);
                                // Remember the counter version so the diagnostic session counter can be decremented on reset.
                                if (trigger.getDiagnosticSessionID() != null
                                    || trigger.getSnapshotPolicy()==SnapshotPolicy.CROSS_APP_POLICY)
                                {
                                    requestData.setDiagSessionreqCounterVersion(diagSessionReqCounter.getCurrentVersion());
                                }

                                BTInfoResponse btInfoResponse = requestData.buildAndSetBTInfoResponse(btInfoResponseBuilder);
                                return btInfoResponse;
                            }
                        }
                        else
                        {
                            assert btInfoRequest.hasCorrelation() : "How did we get a ctc marked as " +
                                "continuing with no correlation info!";
                            // Continuing transactions ask the agent to send a snapshot if the
                            // calling side is capturing one.
                            btInfoResponseBuilder.setSendSnapshotIfContinuing(true);

                        }
                        // Slow and very slow thresholds are withheld once the BT reached its
                        // slow-request limit; the stall threshold has no such check.
                        if (currentSlowThreshold != -1 && !slowRequestCounter.isLimitReachedForId(btID))
                        {
                            btInfoResponseBuilder.setCurrentSlowThreshold(currentSlowThreshold);
                        }
                        if (currentVerySlowThreshold != -1 && !slowRequestCounter.isLimitReachedForId(btID))
                        {
                            btInfoResponseBuilder.setCurrentVerySlowThreshold(currentVerySlowThreshold);
                        }
                        if (currentStallThreshold != -1)
                        {
                            btInfoResponseBuilder.setCurrentStallThreshold(currentStallThreshold);
                        }
                        // Error snapshots are requested only while the BT is under its
                        // error-request limit.
                        if (!errorRequestCounter.isLimitReachedForId(btID))
                        {
                            btInfoResponseBuilder.setSendSnapshotIfError(true);
                        }
                        BTInfoResponse btInfoResponse = requestData.buildAndSetBTInfoResponse(btInfoResponseBuilder);
                        return btInfoResponse;
                    }
                }
            }

            catch (Exception ex)
            {
                //If an exception occurs after incrementing the diagnosticsession request counters.
                logger.error(ex.getMessage(), ex);
                // Rolls back counters raised by a fired trigger, and falls back to an uncached
                // baseline response.
                if (didIncrementSnapshotCounters)
                {
                    resetOldBTInfo(requestID, requestData);
                }
                return makeNoSnapshotRequiredBTInfoResponse(messageID, requestID).build();
            }
            finally
            {
                resetCTC(ctc);
            }
        }
        finally
        {
            ProxyHealthDataHolder.captureEnd(ProxyHealthDataHolder.METRIC.BTINFOREQUEST5);
        }
    }

    private String getRequestIDLock(long requestID)
    {
        // putIfAbsent returns the string already mapped, so every caller with the same ID locks
        // the same object. For example, two threads with request 42: the first inserts its own
        // "42" and gets it back; the second gets the first thread's instance.
        String key = String.valueOf(requestID);
        String requestIDLock = (String) requestIDMap.putIfAbsent(key, key);
        if (requestIDLock == null)
        {
            return key;
        }else
        {
            return requestIDLock;
        }

    }

    private void resetOldBTInfo(long requestID, RequestCache.RequestData requestData)
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("Reset of previous bt info update received for request:" + requestID);
        }
        //if requestData found is null dont reset. otherwise reset the old request data objects
        if (requestData == null)
        {
            if (logger.isDebugEnabled())
            {
                logger.debug("Attempted to reset old bt info of null request data, aborting.");
            }
            return;
        }
        // Counters are rolled back in RequestCache first; the diagnostic counter is decremented
        // only if a version was recorded when the trigger fired.
        RequestCache.decrementCounters(requestData);
        //Also decrement the diagSessionReqCounter
        if (requestData.getDiagSessionreqCounterVersion() > 0)
        {
            // Overflow requests decrement against the overflow BT's ID. For example, overflow BT 7
            // for a request cached with BT 12 decrements BT 7.
            long btID = requestData.isOverflow()
                ? requestData.getOverflowBTId()
                : requestData.getBtID();
            diagSessionReqCounter.decrement(btID, requestData.getDiagSessionreqCounterVersion());
        }

        // Clearing the trigger, snapshot flag, version and overflow fields means a second reset of
        // the same entry does not decrement the diagnostic counter again.
        requestData.setTrigger(SnapshotTrigger.EMPTY_TRIGGER);
        requestData.setSnapshotRequired(false);
        requestData.setDiagSessionreqCounterVersion(0);
        requestData.setOverflow(false);
        requestData.setOverflowBTId(-1);

    }

    private void reportDownstreamCACCall(CrossAppCorrelation crossAppCorrelation)
    {
        // Builds an inter-account, synchronous breadcrumb whose exit subtype is the exit point
        // enum's name and whose target is this component's own ID.
        if (TransactionMonitoringService.isSupportCrossAppCorrelation()) {
            String fromAccountGuid = crossAppCorrelation.getFromAccountGuid();
            String fromAppId = crossAppCorrelation.getFromAppId();
            String btId = crossAppCorrelation.getBtId();
            CrossAppBreadCrumb.CallType callType = CrossAppBreadCrumb.CallType.SYNC;
            TransactionExitPointType exitPointType = EnumHelper.getEnum(TransactionExitPointType.class, crossAppCorrelation.getExitPointType());
            String exitSubType = exitPointType.name();
            String fromComponent = crossAppCorrelation.getFromComponentID();
            String toComponent = txMonitor.getConfigChannel().getComponentIDString();
            // The backend ID travels as a string inside the breadcrumb.
            String backendId = Long.toString(crossAppCorrelation.getBackendId()); //TODO: use long?
            CrossAppBreadCrumb.CrossAppCorrelationType crossAppCorrelationType =  CrossAppBreadCrumb.CrossAppCorrelationType.INTER_ACCOUNT;
            CrossAppBreadCrumb crossAppBreadCrumb = new CrossAppBreadCrumb(crossAppCorrelationType,  fromAccountGuid, fromAppId, backendId, exitPointType,exitSubType, fromComponent, btId, toComponent, callType);
            txMonitor.getBTContext().setCrossAppBreadCrumb(crossAppBreadCrumb);
            if (logger.isDebugEnabled())
            {
                logger.debug("Reporting Cross-app call for fromAccountGuid: " + fromAccountGuid + " and " +
                    "fromAppId: " + fromAppId + " and backendId: " + backendId + " and toComponent: " + toComponent + " and btid: " + btId);
            }
        }
        else {
            logger.debug("Not reporting Cross-app call because the TransactionMonitoringService" +
                "does not support it");
        }

    }
    private void reportDownstreamCACCallEnded(long timeTaken)
    {
        // Uses whatever breadcrumb the BT context holds, set by reportDownstreamCACCall or by a
        // caller of this class.
        CrossAppBreadCrumb crossAppBreadCrumb = txMonitor.getBTContext().getCrossAppBreadCrumb();
        if (crossAppBreadCrumb != null)
        {

            String fromAccountGuid = crossAppBreadCrumb.getFromAccountGuid();
            CrossAppBreadCrumb.CrossAppCorrelationType crossAppCorrelationType = crossAppBreadCrumb.getCrossAppCorrelationType();
            String fromAppId = crossAppBreadCrumb.getFromAppId();
            String backendId = crossAppBreadCrumb.getBackendId();
            TransactionExitPointType exitType = crossAppBreadCrumb.getExitType();
            String exitSubType = crossAppBreadCrumb.getExitSubType();
            String fromComponent = crossAppBreadCrumb.getFromComponent();
            String btid = crossAppBreadCrumb.getBtid();
            String toComponent = crossAppBreadCrumb.getToComponent();
            CrossAppBreadCrumb.CallType callType = crossAppBreadCrumb.getCallType();
            String  downstreamBTid=crossAppBreadCrumb.getDownstreamBTid();

            // Two metrics are reported per cross-app call: average response time with timeTaken,
            // and calls per minute without it.
            txMonitor.getCrossAppMetricReporter().reportDownstreamCrossAppExitCall(
                fromAccountGuid, fromAppId, backendId, exitType,exitSubType,
                BTPerformanceCounterType.AVERAGE_RESPONSE_TIME,
                fromComponent, btid, toComponent, downstreamBTid, callType, crossAppCorrelationType, timeTaken);

            txMonitor.getCrossAppMetricReporter().reportDownstreamCrossAppExitCall(
                fromAccountGuid, fromAppId,  backendId, exitType, exitSubType,
                BTPerformanceCounterType.CALLS_PER_MIN,
                fromComponent, btid, toComponent,downstreamBTid, callType, crossAppCorrelationType);

            //Remove the crossAppBreadCrumb from the BTContext once the call is reported
            txMonitor.getBTContext().setCrossAppBreadCrumb(null);
        }
    }
    private void setBtIdInCrossAppBreadCrumb(long btid){
        CrossAppBreadCrumb breadCrumb = txMonitor.getBTContext().getCrossAppBreadCrumb();
        // Only a positive BT ID is recorded as the downstream BT on an existing breadcrumb.
        if(breadCrumb!=null && btid > 0)
        {
            breadCrumb.setDownstreamBTid(Long.toString(btid));
        }
    }


    private final String processSnapshotGUIDsToString(PHPAgentProtobufs.Snapshot snapshot)
    {
         // Returns null for no process snapshot GUIDs, otherwise joins them with commas, e.g.
         // GUIDs a and b give "a,b".
         int nProcSnapshots = snapshot.getProcessSnapshotGUIDsCount();
         if (nProcSnapshots <= 0)
         {
              return  null;
         }
         StringBuilder builder = new StringBuilder();
         for (int i = 0 ; i < nProcSnapshots; ++i)
         {
              if (i != 0)
              {
                   builder.append(",");
              }
              builder.append(snapshot.getProcessSnapshotGUIDs(i));
         }
         return builder.toString();
    }

    private void processSnapshot(long requestID, RequestCache.RequestData requestdata, SnapshotInfo pSnapshotInfo, AgentBusinessTransaction agentBT, ICurrentTransactionContext context)
    {

        try
        {
            PHPAgentProtobufs.Snapshot pSnapshot = pSnapshotInfo.getSnapshot();
            // assuming there is one bt per request to avoid mismatch here.
            long btID = agentBT.getId();

            // Error and exception info are reported before the trigger check, so they are recorded
            // even when the snapshot itself is skipped.
            if (pSnapshot.hasErrorInfo())
            {
                processErrorInfo(pSnapshot.getErrorInfo());
            }

            if (pSnapshot.hasExceptionInfo())
            {
                processExceptionInfo(pSnapshot.getExceptionInfo());
            }

            SnapshotInfo.Trigger pTrigger = pSnapshotInfo.getTrigger();
            // A REQUIRED trigger was already decided and counted by processBTInfoRequest. Every
            // other trigger is decided here against the global limit and the per-BT error and slow
            // counters.
            if (pTrigger != SnapshotInfo.Trigger.REQUIRED)
            {
                boolean isWithinGlobalLimits = txMonitor.getSnapshotService().isWithinGlobalSnapshotLimits(context);
                if (!isWithinGlobalLimits)
                {
                    logger.info("Skipping the snapshot for request:" + requestID + " of bt:" + btID + " since the global snapshot limits have been hit");
                    return;
                }
                SnapshotTrigger trigger = SnapshotTrigger.EMPTY_TRIGGER;
                switch (pTrigger)
                {
                    case CONTINUING:
                        trigger = ProxySnapshotTriggers.getContinuingTrigger();
                        break;
                    case ERROR:
                            // An error snapshot needs both an error in this transaction and room
                            // in the BT's error counter, which is incremented only when a snapshot
                            // may start.
                            if (context.isErrorInTransaction()
                                && errorRequestCounter.canStartThenIncrement(context.getTransaction().getId()))
                            {
                                trigger = new SnapshotTrigger(true, context.getErrorDetail(), SnapshotPolicy.ERROR_SAMPLING, null, null);
                            }

                        break;
                    case SLOW:
                        // A slow snapshot, when the counter allows it, also marks the context as
                        // slow with the threshold comparison's message.
                        if (slowRequestCounter.canStartThenIncrement(context.getTransaction().getId()))
                        {
                            context.setSlowInflightRequestMessage(context.getThresholdCompareResult().getMessage());
                            context.setMarkedSlowByInflightChecker(true);
                            trigger = new SnapshotTrigger(true, context.getThresholdCompareResult().getMessage(), SnapshotPolicy.INFLIGHT_SLOW_SESSION, null, null);
                        }
                        break;
                    default:
                        break;
                }
                // CONTINUING trigger and unknown triggers yield EMPTY_TRIGGER, except CONTINUING's
                // own trigger, so only a refused or unknown trigger reaches this skip.
                if (!trigger.isTriggerSnapshot())
                {
                    if (logger.isInfoEnabled())
                    {
                        logger.info("Skipping the snapshot for request:" + requestID + " of bt:" + btID + " since the limit for " + pTrigger.toString() + " snapshots has been reached.");
                    }
                    return;
                }

                // A snapshot started here clears the request data's snapshot-required flag and
                // stores the locally chosen trigger.
                txMonitor.getSnapshotService().proxyStartSnapshot(context);
                requestdata.setSnapshotRequired(false);
                requestdata.setTrigger(trigger);
            }
            context.setSnapshotEnabled(true);
            // The request ID doubles as the snapshot cache ID, and the snapshot GUID becomes the
            // request GUID.
            context.setSnapshotCacheId(requestID);
            context.setRequestGuid(pSnapshot.getSnapshotGUID());

            // The upstream snapshot and exit-call GUIDs are recorded on the breadcrumb only if one
            // exists.
            CrossAppBreadCrumb crumb = txMonitor.getBTContext().getCrossAppBreadCrumb();
            if (crumb != null && pSnapshot.hasUpstreamCrossAppSnapshotGUID()) {
                crumb.setParentTranGUID(pSnapshot.getUpstreamCrossAppSnapshotGUID());
            }
            if (crumb != null && pSnapshot.hasUpstreamCrossAppExitCallSequence()) {
                crumb.setParentExitGUID(pSnapshot.getUpstreamCrossAppExitCallSequence());
            }

            if (logger.isDebugEnabled()) {
                StringBuilder sb = new StringBuilder();
                sb.append("Snapshot info: ");
                sb.append("btId:[").append(btID).append("], ");
                sb.append("request id:[").append(requestID).append("], ");
                sb.append("timestamp:[").append(pSnapshot.getTimestamp()).append("], ");
                sb.append("Crumb object is");
                if (crumb != null) {
                    sb.append(" <not null>, ");
                    sb.append("Parent Transaction Guid:[").append(crumb.getParentTranGUID()).append("], ");
                    sb.append("Parent Exit Guid:[").append(crumb.getParentExitGUID()).append("]");
                } else {
                    sb.append(" <null>");
                }
                logger.debug(sb.toString());
            }

            CallGraph cg = null;
            List<PHPAgentProtobufs.CallElement> pCallElements = pSnapshot.getCallGraph().getCallElementsList();
            SnapshotHelper helper = new SnapshotHelper(pCallElements, context, txMonitor.getSnapshotService());
            // The call graph stays null when the agent sent no call elements; otherwise the first
            // element of the helper's list is the root.
            if (!pCallElements.isEmpty())
            {
                ILinkedList<CallElement> elementList = helper.addCallElements(false);
                cg = new com.fenvetra.ee.controller.api.dto.transactionmonitor.CallGraph();
                cg.setCpuTimeEnabled(false);
                cg.setTotalElementCount(pCallElements.size());
                cg.setRoot(elementList.get(0));
                cg.setCallElementQueue(elementList);
            }

            HTTPRequestData httpRequestData = pSnapshot.getHttpRequestData();
            final String url = httpRequestData.getUrl().toStringUtf8();
            final String sessionId =httpRequestData.getSessionID().toStringUtf8();
            List<Common.NameValuePair> httpParams = httpRequestData.getHttpParamsList();
            List<Common.NameValuePair> headers = httpRequestData.getHeadersList();
            List<Common.NameValuePair> sessionEntries = httpRequestData.getSessionEntriesList();
            final List<NameValuePair> mergedParamsHeadersSession = new ArrayList<NameValuePair>(httpParams.size() + headers.size() + sessionEntries.size());
            NameValuePair pair;
            for (Common.NameValuePair src : httpParams)
            {
                String name = src.getName();
                // Parameter names starting with "HTTP-" in any case get a "Param-" prefix so they
                // cannot be confused with the HTTP-request-method and HTTP-response-code entries
                // appended below. For example, "http-x" becomes "Param-http-x".
                if (name.toUpperCase().startsWith("HTTP-"))
                {
                    name = "Param-" + name;
                }
                pair = new NameValuePair(name, src.getValue());
                mergedParamsHeadersSession.add(pair);
            }
            for (Common.NameValuePair src : headers)
            {
                final String unicodeValue = src.getValue();
                pair = new NameValuePair("Header-" + src.getName(), unicodeValue);
                mergedParamsHeadersSession.add(pair);
            }
            for (Common.NameValuePair src : sessionEntries)
            {
                final String unicodeValue = src.getValue();
                pair = new NameValuePair("SessionKey-" + src.getName(), unicodeValue);
                mergedParamsHeadersSession.add(pair);
            }
            pair = new NameValuePair("HTTP-request-method", httpRequestData.getRequestMethod());
            mergedParamsHeadersSession.add(pair);
            pair = new NameValuePair("HTTP-response-code", httpRequestData.getResponseCode());
            mergedParamsHeadersSession.add(pair);
            final TransactionDataHandler dataHandler = context.getDataHandler();

            // Callback that copies the captured HTTP data into the segment data. It marks a
            // partial call graph, copies URL, session ID, cookies and merged parameters into the
            // RSD, and copies method invocation data into the CSD.
            IRequestDataGatherer protobufDataGatherer = new IRequestDataGatherer()
            {
                @Override
                public void fillRsd(CurrentSegmentData csd, RequestSegmentData rsd)
                {
                    markPartialCallGraphIfDelayed(rsd, dataHandler, pSnapshot);
                    rsd.setURL(url);
                    rsd.setHttpSessionID(sessionId);
                    rsd.setCookies(ProtoConversionUtil.constructNameValuePairs(httpRequestData.getCookiesList()));
                    rsd.setHttpParameters(mergedParamsHeadersSession.toArray(new
                        NameValuePair[mergedParamsHeadersSession.size()]));
                    csd.setUserData(ProtoConversionUtil.constructProps(pSnapshot.getMethodInvocationDataList()));
                }
            };


            // Exit calls are added to the helper before its exit-call summary is read for the
            // hand-off below.
            helper.addExitCalls(pSnapshot);

            context.setTransactionIdentifier(pSnapshot.getSnapshotGUID());

            String eumGUID = pSnapshot.hasEumGUID() ? pSnapshot.getEumGUID() : null;
            String processSnapGUIDs = processSnapshotGUIDsToString(pSnapshot);
            String parentSnapshotGUID = pSnapshot.getUpstreamCrossAppSnapshotGUID();
            String parentSnapshotExitGUID = pSnapshot.getUpstreamCrossAppExitCallSequence();

            if (logger.isDebugEnabled()) {
                logger.debug("Will process Incoming CrossApp Snapshot Details. parentSnapshotGUID: " + parentSnapshotGUID + " and parentSnapshotExitGUID: " + parentSnapshotExitGUID);
            }

            // The request data receives everything gathered here, including the callback above and
            // the agent's total time.
            requestdata.processSnapshot(context, cg, helper.getExitCallSummary(), String.valueOf(pSnapshot.getProcessID()), eumGUID, processSnapGUIDs,
                parentSnapshotGUID, parentSnapshotExitGUID,
                protobufDataGatherer,pSnapshot.getTotalTimeMS());

        }
        catch (Exception ex)
        {
            logger.error("Error while processing Snapshot for id:" + requestID, ex);

        }
        finally
        {
            if (logger.isDebugEnabled())
            {
                logger.debug("Snapshot received for request:" + requestID);
            }
        }
    }

    public static void markPartialCallGraphIfDelayed(
        RequestSegmentData rsd,
        TransactionDataHandler dataHandler,
        PHPAgentProtobufs.Snapshot snapshot)
    {
        long btStartTime = dataHandler.getStartTime();
        long snapshotStartTime = snapshot.getTimestamp();
        // A delay is recorded only if a call graph exists and the snapshot began after the BT. For
        // example, BT start 1000 and snapshot 1250 set a delayed deep dive with offset 250 ms.
        if (snapshot.hasCallGraph() && snapshotStartTime > btStartTime)
        {
            // cap the integer
            // its not likely to be beyond the 24 day limit on a single request BT.
            int snapshotDelay = (int)Math.min(snapshotStartTime - btStartTime, Integer.MAX_VALUE);
            rsd.setDelayedDeepDive(true);
            rsd.setDelayedDeepDiveOffSet(snapshotDelay);
        }
    }

    public static TransactionMatchPointConfig getTransactionConfig(String entryPointType)
    {
        // The cast assumes the delegate for this entry point type extends AEntryPointDelegate.
        AEntryPointDelegate entryPointDelegate = (AEntryPointDelegate)TransactionMonitoringService.getEntryPointDelegate(
            entryPointType);

        return entryPointDelegate.getTransactionConfig();
    }

    private ProxyAgentBusinessTransaction getOrCreateTransaction(BTInfoRequest btInfoRequest,boolean resolveComponent, boolean createIfNotExists)
    {
        BTIdentifier btIdentifier = btInfoRequest.getBtIdentifier();
        // REGISTERED ignores both flags; the other three identifier types honour them, and an
        // unmatched type yields null.
        switch (btIdentifier.getType())
        {
            case REGISTERED:
                return getRegisteredTransaction(btInfoRequest);
            case REMOTE_REGISTERED:
                return getRemoteRegisteredTransaction(btInfoRequest, resolveComponent, createIfNotExists);
            case UNREGISTERED:
                return getTransaction(btInfoRequest, createIfNotExists);
            case REMOTE_UNREGISTERED:
                return getRemoteUnRegisteredTransaction(btInfoRequest, resolveComponent, createIfNotExists);
        }
        return null;
    }

    private ProxyAgentBusinessTransaction getRemoteRegisteredTransaction(BTInfoRequest btInfoRequest,boolean resolveComponentIfNeeded,
        boolean createIfNotExists)
    {
        Correlation correlation = btInfoRequest.getCorrelation();
        try {
            // Component links come from the correlation and are both self-resolved, when
            // requested, and used as part of the registry key.
            ADImmutableObjectList<ComponentLink> componentLinks = ProtoConversionUtil.getComponentLinks(correlation);
            if (resolveComponentIfNeeded)
            {
                txMonitor.handleBackendSelfResolution(componentLinks);
            }
            long btID = btInfoRequest.getBtIdentifier().getBtID();
            AgentBusinessTransaction remoteRegisteredAgentBT = btRegistry.getRemoteRegistereredTransaction(btID, componentLinks);
            if (remoteRegisteredAgentBT == null && createIfNotExists) {
                remoteRegisteredAgentBT = btRegistry.reportRemoteRegisteredTransaction(btID, componentLinks);
            }
            if (remoteRegisteredAgentBT == null) {
                return null;
            }
            return new ProxyAgentBusinessTransaction(remoteRegisteredAgentBT, componentLinks);
        }catch (IllegalArgumentException e){
            return null;
        }
    }


    private ProxyAgentBusinessTransaction getRemoteUnRegisteredTransaction(BTInfoRequest btInfoRequest, boolean resolveComponentIfNeeded,
        boolean createIfNotExists)
    {

        try {
            Correlation correlation = btInfoRequest.getCorrelation();
            ADImmutableObjectList<ComponentLink> componentLinks = ProtoConversionUtil.getComponentLinks(correlation);
            if (resolveComponentIfNeeded) {
                txMonitor.handleBackendSelfResolution(componentLinks);
            }
            UnRegisteredRemoteBT unRegisteredRemoteBT = btInfoRequest.getBtIdentifier().getUnregisteredRemoteBT();
            final boolean isDiscovered = unRegisteredRemoteBT.getMatchCriteriaType() == UnRegisteredRemoteBT.MatchCriteriaType.DISCOVERED;
            String btName = BTNameUtils.trimBusinessTransactionName(unRegisteredRemoteBT.getBtName().toStringUtf8());
            String entryPointType = unRegisteredRemoteBT.getEntryPointType();
            //Query from the registry for any existing transaction
            AgentBusinessTransaction remoteRegisteredAgentBT = btRegistry.getRegisteredTransaction(btName, entryPointType, null);
            if (remoteRegisteredAgentBT == null && !createIfNotExists) {
                return null;
            }
            if (remoteRegisteredAgentBT != null) {
                return new ProxyAgentBusinessTransaction(remoteRegisteredAgentBT, componentLinks);
            }
            //If not already registered, then try registering a new one
            if (!createIfNotExists) {
                return null;
            }
            // The originating component is the correlation's incoming backend ID.
            long originatingComponentID = correlation.getIncomingBackendId();
            // Discovered BTs are reported with a naming config built from the agent's scheme, and
            // custom ones with a null naming config.
            if (isDiscovered) {
                String namingScheme = unRegisteredRemoteBT.getNamingSchemeType();
                DiscoveryNamingConfig namingConfig = new DiscoveryNamingConfig(namingScheme);
                AgentBusinessTransaction remoteUnRegisteredDiscoveredAgentBT = btRegistry.reportRemoteDiscoveredTransaction(btName, namingConfig, entryPointType, originatingComponentID, componentLinks);
                if (remoteUnRegisteredDiscoveredAgentBT == null) {
                    logger.warn("No AgentBusinessTransaction exists/created for " + btName);
                    return null;
                }
                return new ProxyAgentBusinessTransaction(remoteUnRegisteredDiscoveredAgentBT, componentLinks);
            } else {
                AgentBusinessTransaction remoteUnRegisteredCustomAgentBT = btRegistry.reportRemoteDiscoveredTransaction(btName, null, entryPointType, originatingComponentID, componentLinks);
                if (remoteUnRegisteredCustomAgentBT == null) {
                    logger.warn("No AgentBusinessTransaction exists/created for " + btName);
                    return null;
                }
                return new ProxyAgentBusinessTransaction(remoteUnRegisteredCustomAgentBT, componentLinks);
            }
        }
        catch (IllegalArgumentException e){
            // Guard against invalid remote EPID specified by remote agent.
            return null;
        }
    }


    private ProxyAgentBusinessTransaction getRegisteredTransaction(BTInfoRequest btInfoRequest)
    {
        AgentBusinessTransaction registeredAgentBT = btRegistry.getBusinessTransactionForID(btInfoRequest.getBtIdentifier().getBtID());

        if (registeredAgentBT == null)
        {
            return null;
        }
        return new ProxyAgentBusinessTransaction(registeredAgentBT);
    }

    private ProxyAgentBusinessTransaction getTransaction(BTInfoRequest btInfoRequest,boolean createIfNotExists)
    {
        UnRegisteredBT unregisteredBT = btInfoRequest.getBtIdentifier().getUnregisteredBT();
        BTInfo btInfo = unregisteredBT.getBtInfo();
        EPType.EntryPointType phpEntryPointType = btInfo.getEntryPointType();
        String btName = BTNameUtils.trimBusinessTransactionName(btInfo.getInternalName().toStringUtf8());
        String entryPointType = ProtoConversionUtil.getTransactionEntryType(phpEntryPointType);

        // A BT counts as custom only when the agent sent a custom match point definition ID;
        // custom BTs use no discovery naming config.
        boolean isCustom = unregisteredBT.hasCustomMatchPointDefinitionId();

        TransactionMatchPointConfig txConfig = getTransactionConfig(entryPointType);
        // Without a transaction or discovery config for the entry type, the BT cannot be resolved,
        // and null is returned.
        if (txConfig == null || txConfig.getDiscoveryConfig() == null)
        {
            logger.fatal("No transaction config found for bt type:" + entryPointType);
            return null;
        }
        DiscoveryNamingConfig discoveryConfig = isCustom ? null : txConfig.getDiscoveryConfig().getNamingConfig();


        boolean findOnly = false;

        ITransactionAcceptor txAcceptor = TransactionMonitoringService.getEntryPointDelegate(entryPointType).getTransactionAcceptor();
        if (createIfNotExists)
        {
            // The acceptor finds or creates the BT, because findOnly is false here.
            AgentBusinessTransaction agentBT = txAcceptor.getOrCreateTransaction(btName, discoveryConfig, findOnly);
            if (agentBT == null)
            {
                logger.warn("No AgentBusinessTransaction exists/created for " + btName);
                return null;
            }
            //Overflow transactions are returned as is, without setting the custom match rule id.
            if (agentBT.isOverflowTransaction())
            {
                return new ProxyAgentBusinessTransaction(agentBT);
            }

            //if bt is a custom rule, set its match rule id here.
            if (isCustom)
            {
                MatchCriteria matchCriteria = agentBT.getMatchCriteria();
                if (matchCriteria != null && matchCriteria.getMatchRule() != null)
                {
                    // The agent's custom definition ID is written onto the BT's match rule when
                    // one exists.
                    matchCriteria.getMatchRule().setId(unregisteredBT.getCustomMatchPointDefinitionId());

                }
            }
            return new ProxyAgentBusinessTransaction(agentBT);
        }
        else
        {
            AgentBusinessTransaction agentBT = btRegistry.getRegisteredTransaction(btName, entryPointType, discoveryConfig);

            if (agentBT == null)
            {
                return null;
            }
            return new ProxyAgentBusinessTransaction(agentBT);
        }
    }


    private ICurrentTransactionContext getCTC(ProxyAgentBusinessTransaction proxyAgentBT, BTInfoRequest btInfoRequest)
    {

        AgentBusinessTransaction agentBT = proxyAgentBT.agentBusinessTransaction;
        // A request counts as continuing exactly when it carries correlation, which should
        // coincide with having component links.
        boolean isContinuing = btInfoRequest.hasCorrelation();
        assert isContinuing == !proxyAgentBT.componentLinks.isEmpty();

        ICurrentTransactionContext currentTxContext = new CurrentTransactionContext(agentBT);
        List<ComponentLink> componentLinks = proxyAgentBT.componentLinks;
        currentTxContext.setCallerComponentList(componentLinks);
        if (isContinuing)
        {
            currentTxContext.setCorrelatedSequenceString(btInfoRequest.getCorrelation().getExitCallSequence());
        }
        currentTxContext.setContinuingTransaction(isContinuing);
        // Adding the context to the transaction holder makes it current for the monitor's calls;
        // every getCTC must be followed by resetCTC.
        TransactionMonitoringService.getTransactionMonitor().addToTransactionHolder(currentTxContext);
        return currentTxContext;
    }

    private void resetCTC(ICurrentTransactionContext context)
    {
        // The holder's transaction is removed even for a null context; the ID manager is cleared
        // only when there is one.
        TransactionMonitoringService.getTransactionMonitor().removeTransaction();
        if (context!=null)
        {
            TransactionMonitoringService.getTransactionIdManager().removeTransaction(context);
        }
    }

    private void reportInfoPointMetrics(List<InformationPointMetrics> infoPointMetricsList)
    {
        // The info point context map comes from the config currently held by ConfigHandler;
        // entries whose ID is not in it are skipped.
        final BoundedHashMap<Long, InformationPointRuleContext> infoPointContextMap = ((ConfigHandler.Config) ConfigHandler.getConfigReference().get()).getInfoPointContextMap();
        if (infoPointContextMap != null)
        {
            InfoPointMetricReporter infoPointMetricReporter = TransactionMonitoringService.getTransactionMonitor().getInfoPointMetricReporter();
            for (InformationPointMetrics m : infoPointMetricsList)
            {
                InformationPointRuleContext infoPointContext = infoPointContextMap.get((long) m.getInfoPointID());
                if (infoPointContext == null)
                {
                    continue;
                }
                infoPointMetricReporter.addToLoadOccurrence(m.getTimeTaken(), m.getNumOfCalls(), m.getNumOfErrors(), infoPointContext.getInformationPointID(), infoPointContext);

                for (InformationPointMetrics.Custom custom : m.getCustomMetricsList())
                {
                    // SUM rollups go to the sum reporter. Other rollups go to an average
                    // aggregator with value, call count, min and max, each value cast to long, so
                    // fractions are truncated.
                    if (custom.getRollup() == Instrumentation.CustomMetricDefinition.Rollup.SUM)
                    {
                        infoPointMetricReporter.reportSumCustomMetric(custom.getName(), (long) custom.getValue(), infoPointContext.getInformationPointID(), infoPointContext);
                    }
                    else
                    {
                        // Note that this is for Custom Metrics reporter under Information Point
                        IMetricAggregator avgAggregator = infoPointMetricReporter.getAverageCustomMetricAggregator(custom.getName(), infoPointContext.getInformationPointID(), infoPointContext);
                        avgAggregator.report((long) custom.getValue(), custom.getNumOfCalls(), (long) custom.getMinValue(), (long) custom.getMaxValue());
                    }
                }
            }
        } else {
            logger.warn("empty info point context map");
        }
    }

    private void reportBTErrors(BTErrors btErrors)
    {
        ProxyHealthDataHolder.captureStart();
        try
        {
            // Exception info is reported before error info here, whereas processSnapshot reports
            // error info first.
            if (btErrors.hasExceptionInfo())
            {
                processExceptionInfo(btErrors.getExceptionInfo());
            }
            if (btErrors.hasErrorInfo())
            {
                processErrorInfo(btErrors.getErrorInfo());
            }
        }
        finally
        {
            ProxyHealthDataHolder.captureEnd(ProxyHealthDataHolder.METRIC.ERRORS);
        }
    }

    private void reportAppException(ExceptionInfo exceptionInfo)
    {
        ProxyHealthDataHolder.captureStart();
        try
        {
            processExceptionInfo(exceptionInfo);
        }
        finally
        {
            ProxyHealthDataHolder.captureEnd(ProxyHealthDataHolder.METRIC.ERRORS);
        }
    }

    private void processExceptionInfo(ExceptionInfo exceptionInfo)
    {
        List<PHPThrowable> throwableList = ProtoConversionUtil.constructThrowables(exceptionInfo);
        for (PHPThrowable throwable : throwableList)
        {
            // Each converted throwable is reported once, carrying its own occurrence count.
            IErrorObject errorObject = getPHPErrorObject(throwable, null, throwable.getCount());
            TransactionMonitoringService.getTransactionMonitor().getErrorMonitor().reportError(errorObject);
        }
    }

    private static IErrorObject getPHPErrorObject(PHPThrowable phpThrowable, String context, int count)
    {
        ITransactionMonitor txMonitor = TransactionMonitoringService.getTransactionMonitor();
        ProxyErrorObject proxy = new ProxyErrorObject(new PHPThrowableErrorObject(phpThrowable, context, count), null);
        ICurrentTransactionContext ctc = txMonitor.getCurrentTransaction();
        // With no current transaction on the monitor, the error is flagged as an application error
        // event rather than a BT error.
        if (ctc == null)
        {
            proxy.setApplicationErrorEvent(true);
        }
        return proxy;
    }

    private void processErrorInfo(ErrorInfo pErrorInfo)
    {

        for(PHPAgentProtobufs.Error pError : pErrorInfo.getErrorsList())
        {
            btErrorMsgHandler.reportBTError(pError);
        }

    }

    private static void reportBackendExitCallMetrics(AgentBusinessTransaction agentBT, List<BackendMetric> metrics)
    {
        for(BackendMetric metric : metrics)
        {

            try
            {
                BackendIdentifier backendIdentifier = metric.getBackendIdentifier();
                // Unregistered backends need an ExitCallInfo built from the message; for
                // registered ones it stays null.
                final boolean isRegistered = backendIdentifier.getType() == BackendIdentifier.Type.REGISTERED;
                ExitCallInfo exitCallInfo = null;
                if (!isRegistered)
                {
                    exitCallInfo = ProtoConversionUtil.constructExitCallInfo(backendIdentifier.getUnregisteredBackend().getExitCallInfo());
                }
                final TransactionExitPointType exitPointType = ProtoConversionUtil.getExitPointType(backendIdentifier);
                // Without an explicit subtype, the exit point type's name is used.
                final String exitPointSubtype = backendIdentifier.hasExitPointSubtype() ?
                        backendIdentifier.getExitPointSubtype() : exitPointType.name();
                ProxyExitComponent backendCallID = resolveBackend(isRegistered, backendIdentifier, true, exitCallInfo);
                boolean componentIsForeignAppId = backendCallID != null && backendCallID.componentIsForeignAppId;

                // Overflow backends are skipped until registered. After that they report under the
                // registered backend ID and a component ID generated from the overflow backend,
                // not the resolved one.
                if (exitCallInfo != null && exitCallInfo.isOverflowBackend())
                {
                    if(!exitCallInfo.isOverflowBackendRegistered()){
                        continue;
                    }
                    //If overflow then don't send metrics using registered bt id. Use the fake component id.
                    RegisteredBackend registeredBackend = backendIdentifier.getRegisteredBackend();
                    long registeredBackendId = registeredBackend.getBackendID();
                    String overflowComponentId =
                        UnresolvedComponentUtil.generateBackendCallInfo(exitCallInfo.getOverflowBackend());
                    backendCallID = new ProxyExitComponent(registeredBackendId, overflowComponentId, false);
                }

                int calls = metric.getNumOfCalls();

                // Entries with zero or negative call counts are logged and skipped.
                if (calls <= 0)
                {
                    logger.error("backend call count for backend" + backendCallID + " is null. Not reporting metric");
                    continue;
                }
                assert calls > 0 : "PHP Agent should not report a backend call with zero or negative count";

                // A category sends registered backends to both the component holder and the BT
                // handler. Without a category they go to the BT handler and the component
                // exit-call reporter. Unresolved backends use the unregistered path in either
                // case.
                PHPExitCallCustomMetricName category = getCategoryMetricName(metric);
                BTExitCallCustomMetricDataHandler dataHandler =
                        (BTExitCallCustomMetricDataHandler)agentBT.getPerformanceDataHolder();

                //Send the metric to the additional data handled bt data Holder
                if (category != null)
                {
                    if (backendCallID != null)
                    {
                        componentExitCallMethodDataHolder.reportRegExitCallCustomMetricData(backendCallID.registeredBackendId, backendCallID.componentId, componentIsForeignAppId,
                            exitPointType, exitPointSubtype, metric.getTimeTaken(),
                            metric.getNumOfCalls(), metric.getNumOfErrors(), false, category, metric.getMinCallTime(), metric.getMaxCallTime());

                        dataHandler.reportRegExitCallMethodData(backendCallID.registeredBackendId, backendCallID.componentId, componentIsForeignAppId,
                            exitPointType, exitPointSubtype, metric.getTimeTaken(),
                            metric.getNumOfCalls(), metric.getNumOfErrors(), false, category, metric.getMinCallTime(), metric.getMaxCallTime(),
                            agentBT.getCallerChain());
                    }
                    else
                    {
                        dataHandler.reportUnRegExitCallMethodData(agentBT, exitCallInfo, exitPointType, exitPointSubtype,
                            metric.getTimeTaken(), metric.getNumOfCalls(),
                            metric.getNumOfErrors(), false, category, metric.getMinCallTime(), metric.getMaxCallTime());
                    }
                }
                else
                {
                    //Send the metric to the mainDatahandled bt data holder
                    if (backendCallID != null)
                    {
                        dataHandler.reportRegExitCallMethodData(backendCallID.registeredBackendId, backendCallID.componentId, componentIsForeignAppId,
                            exitPointType, exitPointSubtype, metric.getTimeTaken(),
                            metric.getNumOfCalls(), metric.getNumOfErrors(), false, category,  metric.getMinCallTime(), metric.getMaxCallTime(),
                            agentBT.getCallerChain());
                        TransactionMonitoringService.getTransactionMonitor().getComponentMetricReporter().
                        addToComponentExitCallOccurrence(agentBT.getCallerChain(),
                            exitPointType, exitPointSubtype, backendCallID.registeredBackendId,
                            backendCallID.componentId, componentIsForeignAppId,
                            metric.getTimeTaken(), metric.getNumOfErrors() > 0, true,
                            calls, metric.getNumOfErrors(), metric.getMinCallTime(), metric.getMaxCallTime());
                    }
                    else
                    {
                        dataHandler.reportUnRegExitCallMethodData(agentBT, exitCallInfo, exitPointType, exitPointSubtype,
                            metric.getTimeTaken(), metric.getNumOfCalls(),
                            metric.getNumOfErrors(), false, category, metric.getMinCallTime(), metric.getMaxCallTime());
                    }
                }
                // Calls to a component in another application are also reported to the cross-app
                // reporter, keyed by that application ID.
                if(componentIsForeignAppId) {
                    String foreignAppId = backendCallID.componentId;
                    //Report cross-app call separately.
                    txMonitor.getCrossAppMetricReporter().reportRegisteredExitCallData(backendCallID.registeredBackendId, foreignAppId, exitPointType,
                        exitPointSubtype, false, metric.getTimeTaken(), metric.getNumOfCalls(), metric.getNumOfErrors(), false,
                        metric.getMinCallTime(), metric.getMaxCallTime());
                }
            }
            catch (MetricReporterTypeMismatchException ex)
            {
                logger.error("Invalid Metric reported");
            }
            catch (MetricOverflowException ex)
            {
                // An overflow stops processing of all remaining metrics in the list, while a type
                // mismatch skips only the current one.
                logger.error("Metric Overflow reported. Discarding the remaining metrics since overflow is reported.");
                return;
            }
        }
    }

    /**
     * Immutable result of resolveBackend: the backend ID, the component ID string and whether that
     * ID names another application. The private constructor means only this class creates
     * instances.
     */
    public static final class ProxyExitComponent
    {
        public final String componentId;
        public final long registeredBackendId;
        public final boolean componentIsForeignAppId;

        private ProxyExitComponent(long registeredBackendId, String componentId, boolean componentIsForeignAppId)
        {
            this.componentId = componentId;
            this.componentIsForeignAppId = componentIsForeignAppId;
            this.registeredBackendId = registeredBackendId;
        }

        public String getComponentIDForSnapshotExitCall() {
            // A foreign application ID is prefixed for snapshot exit calls, e.g. component "17"
            // becomes "App:17"; local IDs pass through unchanged.
            if (!componentIsForeignAppId) {
                return componentId;
            } else {
                return String.format("%s:%s", "App", componentId);
            }
        }

        public long getRegisteredBackendId()
        {
            return registeredBackendId;
        }

        @Override
        public String toString()
        {
            return "ProxyExitComponent{" +
                "componentId=" + componentId +
                ", registeredBackendId=" + registeredBackendId +
                ", componentIsForeignAppId=" + componentIsForeignAppId +
                '}';
        }
    }


    public static ProxyExitComponent resolveBackend(boolean isRegistered, BackendIdentifier backendIdentifier, boolean register, ExitCallInfo exitCallInfo)
    {
        if (isRegistered)
        {
            RegisteredBackend registeredBackend = backendIdentifier.getRegisteredBackend();
            long componentId = registeredBackend.getComponentID();
            long registeredBackendId = registeredBackend.getBackendID();
            // Component ID 0 means the backend has not resolved to a component, so an unresolved
            // component ID is generated from the backend ID. For example, backend 55 gives (55,
            // generated from "55", false).
            if (componentId == 0)
            {
                String unresolvedComponentId = UnresolvedComponentUtil.generateBackendCallInfo(String.valueOf(registeredBackend.getBackendID()));
                return new ProxyExitComponent(registeredBackendId, unresolvedComponentId, false);
            }
            else
            {
                boolean componentIdIsForeignAppId = registeredBackend.hasComponentIsForeignAppID() &&
                    registeredBackend.getComponentIsForeignAppID();
                return new ProxyExitComponent(registeredBackendId, String.valueOf(componentId), componentIdIsForeignAppId);
            }
        }
        else
        {
            assert exitCallInfo != null : "exitCallInfo cannot be null if the backend is unregistered";
            ExitCallRegistry registry = TransactionMonitoringService.getTransactionMonitor().
                getTransactionRegistry().getExitCallRegistry();
            // Lookup order is the unresolved backend map, then the resolved component map, keyed
            // by the same ExitCallInfo.
            AExitComponent unresolvedBackend = registry.getUnresolvedBackendMap().get(exitCallInfo);
            if (unresolvedBackend != null)
            {
                long registeredBackendId = unresolvedBackend.getBackendId().get();
                String unresolvedComponentId = UnresolvedComponentUtil.generateBackendCallInfo(unresolvedBackend.getBackendIdString());
                return new ProxyExitComponent(registeredBackendId, unresolvedComponentId, false);
            }
            else
            {
                AExitComponent resolvedBackend = registry.getResolvedComponentMap().get(exitCallInfo);
                if (resolvedBackend != null)
                {
                    // sometimes the agent sends us data using the unregistered backend
                    // id when the backend is available.
                    long registeredBackendId = resolvedBackend.getBackendId().get();
                    boolean componentIdIsForeignAppId = resolvedBackend.isComponentIsAForeignAppId();
                    return new ProxyExitComponent(registeredBackendId, resolvedBackend.getComponentIdString(), componentIdIsForeignAppId);
                }
                else
                {
                    // With register false, an unknown backend returns null without being reported.
                    if (!register)
                    {
                        return null;
                    }
                    // not registered yet. report to the controller.
                    if (!registry.getUnregisteredBackendMap().contains(exitCallInfo))
                    {
                        registry.checkOverflowAndReportDiscoveredBackend(exitCallInfo, exitCallInfo.toString());
                    }
                    return null;
                }
            }
        }
    }

    private static PHPExitCallCustomMetricName getCategoryMetricName(BackendMetric metric)
    {
        String category = metric.getCategory();
        // Missing or empty categories return null. Names match the enum case-insensitively, e.g.
        // "read_write" gives READ_WRITE, and any other name is logged and returns null.
        if (!metric.hasCategory() || StringOperations.isEmpty(category))
        {
            return null;
        }
        assert category != null : "Protobuf string fields should never be null!";
        if (category.equalsIgnoreCase(PHPExitCallCustomMetricName.READ.name()))
        {
            return PHPExitCallCustomMetricName.READ;
        }
        else if (category.equalsIgnoreCase(PHPExitCallCustomMetricName.WRITE.name()))
        {
            return PHPExitCallCustomMetricName.WRITE;
        }
        else if (category.equalsIgnoreCase(PHPExitCallCustomMetricName.READ_WRITE.name()))
        {
            return PHPExitCallCustomMetricName.READ_WRITE;
        }
        else if (category.equalsIgnoreCase(PHPExitCallCustomMetricName.MISC.name()))
        {
            return PHPExitCallCustomMetricName.MISC;
        }
        else
        {
            logger.error("Invalid Category name specified by agent." + category);
        }
        return null;
    }

    protected boolean isResponseTimeAndErrorReporter()
    {
        return true;
    }

}
