/*
 * Sends the app agent's metrics to the controller by filling in the request-building and event
 * hooks of AMetricSubscriber. Registration and data requests are built through
 * AgentRestRequestFactory and stamped with the machine ID and node ID from the configuration
 * channel. Each registration and publish call is timed into self-monitoring aggregators, and each
 * publish also reports a running count of registered metrics. After every publish, a static error
 * count from MetricDataBinaryRequest can turn the data-channel disable flag on or off through the
 * disable manager. hotDisable drops the aggregators and resets the count, and hotEnable rebuilds
 * the aggregators before the base class is enabled again.
 */
package com.fenvetra.ee.agent.appagent.kernel.controller.metrics;

import com.fenvetra.ee.agent.appagent.kernel.AgentRestRequestFactory;
import com.fenvetra.ee.agent.appagent.kernel.config.AgentRequestLogger;
import com.fenvetra.ee.agent.appagent.kernel.config.IAgentDisableManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.appagent.kernel.spi.IDataLifecycleListener;
import com.fenvetra.ee.agent.commonservices.eventgeneration.IEventGenerationService;
import com.fenvetra.ee.agent.commonservices.metricgeneration.AMetricSubscriber;
import com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.IMetricAggregatorFactory;
import com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.boot.IMetricAggregator;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.MetricRegistrationException;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.MetricSendException;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.MetricsForTimeslice;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.AgentRawMetricData;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.AgentRawMetricIdentifier;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.IMetricReporterFactory;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricAggregatorType;
import com.fenvetra.ee.agent.debug.AgentDebugEventSender;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.ChattyLogger;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.constants.AgentType;
import com.fenvetra.ee.controller.api.constants.MetricClusterRollupType;
import com.fenvetra.ee.controller.api.constants.MetricHoleHandlingType;
import com.fenvetra.ee.controller.api.constants.MetricTimeRollupType;
import com.fenvetra.ee.controller.api.dto.RawMetricIdentifier;
import com.fenvetra.ee.metrics.boot.CategoryNav;
import com.fenvetra.ee.metrics.boot.PerformanceCounter;
import com.fenvetra.ee.rest.ResponseReadException;
import com.fenvetra.ee.rest.controller.request.MetricDataBinaryRequest;
import com.fenvetra.ee.rest.controller.request.spi.IMetricDataRequest;
import com.fenvetra.ee.rest.controller.request.spi.IMetricRegistrationRequest;
import com.fenvetra.ee.util.clock.ClockUtils;
import com.fenvetra.ee.util.collections.CollectionHelper;
import com.fenvetra.ee.util.logging.ILogger;
import com.fenvetra.ee.util.spi.IHttpExecutionResponse;

import java.util.List;
import java.util.Map;
import java.util.Set;

public class AppAgentMetricSender extends AMetricSubscriber implements IDataLifecycleListener {

    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.METRICS.MetricSender");
    /**
     * Used only for building metric registration requests; data requests and response parsing use
     * the plain logger.
     */
    private static final ILogger registrationLogger = new ChattyLogger(logger);
    /**
     * Caps how many null-response warnings are logged in a row; any non-null data response resets
     * the run.
     */
    private static final int BAD_RESPONSE_MAX_WARNINGS = 5;

    private final IConfigurationChannel configChannel;
    private final IMetricReporterFactory metricAggregatorFactory;

    /**
     * Counts consecutive null data responses and keeps growing past the cap, so the cap only
     * limits logging.
     */
    private int numBadResponseWarningsIssued = 0;
    /**
     * Running total of metrics the controller accepted. onMetricRegistrationEndEvent adds to it,
     * publish reports it, and hotDisable resets it to zero.
     */
    private int registeredMetricCount = 0;

    /**
     * Each of these aggregators is null if creating it failed or after hotDisable, so every use
     * checks for null first.
     */
    private IMetricAggregator artMetricRegistrationAggregator;
    private IMetricAggregator artMetricReportingAggregator;
    private IMetricAggregator sumMetricRegistrationAggregator;
    private final IAgentDisableManager agentDisableManager;
    
    /**
     * publish sets the data-channel disable flag once the static error count is above this value,
     * which means 23 or more errors.
     */
    private static final int METRIC_DATA_REQUEST_ERROR_LIMIT_THRESHOLD = 22;
    
    public AppAgentMetricSender(IConfigurationChannel configChannel,
                                ILogger logger, int controllerPort, String controllerHost,
                                IEventGenerationService egs, IMetricReporterFactory metricAggregatorFactory, IAgentDisableManager agentDisableManager) {
        super(logger, controllerPort, controllerHost, egs);
        this.configChannel = configChannel;
        this.metricAggregatorFactory = metricAggregatorFactory;
        // Needs metricAggregatorFactory assigned on the line above, because the aggregators are
        // built from it. The disable manager is not used while they are built.
        createSenderMetrics();
        this.agentDisableManager = agentDisableManager;
    }

    /**
     * Builds the three self-monitoring metrics under the "Agent" category with the "Agent
     * Channels" link: two timings and one count.
     */
    private void createSenderMetrics() {
        artMetricRegistrationAggregator = this.getARTMetricAggregator(metricAggregatorFactory, "Metric Registration");
        artMetricReportingAggregator = this.getARTMetricAggregator(metricAggregatorFactory, "Metric Reporting");
        sumMetricRegistrationAggregator = this.getPlainMetricAggregator(metricAggregatorFactory, "Registered Metrics Count");
    }

    /**
     * Uses AVERAGE aggregation and time rollup with INDIVIDUAL cluster rollup, which suits
     * elapsed-time samples. Any exception is logged and turned into null, so the sender still runs
     * without this timing.
     */
    private IMetricAggregator getARTMetricAggregator(IMetricReporterFactory metricAggregatorFactory, String metricName) {
        CategoryNav metricPrefix = new CategoryNav("Agent");
        metricPrefix.addMetricLink("Agent Channels");
        PerformanceCounter counterString = new PerformanceCounter(metricPrefix, metricName);                
        AgentRawMetricIdentifier metricIdentifier = new AgentRawMetricIdentifier(counterString.getStringRepresentation(),
                                                    MetricAggregatorType.AVERAGE, MetricTimeRollupType.AVERAGE, 
                                                    MetricClusterRollupType.INDIVIDUAL, 
                                                    MetricHoleHandlingType.REGULAR_COUNTER);
        try {
            return (IMetricAggregator)metricAggregatorFactory.safeGetAggregator(metricIdentifier);
        } catch (Exception e) {
            logger.warn("Failed to create metric aggregator for BT Registration", e);
            return null;
        }
    }

    /**
     * Uses OBSERVATION aggregation with CURRENT time rollup, so the latest reported value stands
     * rather than an average, and COLLECTIVE cluster rollup. Returns null on any failure, the same
     * as the timing aggregators.
     */
    private IMetricAggregator getPlainMetricAggregator(IMetricReporterFactory metricAggregatorFactory, String metricName) {
        CategoryNav metricPrefix = new CategoryNav("Agent");
        metricPrefix.addMetricLink("Agent Channels");
        PerformanceCounter counterString = new PerformanceCounter(metricPrefix, metricName);                
        AgentRawMetricIdentifier metricIdentifier = new AgentRawMetricIdentifier(counterString.getStringRepresentation(),
                                                    MetricAggregatorType.OBSERVATION, MetricTimeRollupType.CURRENT, 
                                                    MetricClusterRollupType.COLLECTIVE, 
                                                    MetricHoleHandlingType.REGULAR_COUNTER);
        try {
            return (IMetricAggregator)metricAggregatorFactory.safeGetAggregator(metricIdentifier);
        } catch (Exception e) {
            logger.warn("Failed to create metric aggregator for " + metricName, e);
            return null;
        }
    }
    
    /**
     * Unlike data requests, registration requests get the chatty registration logger. The node ID
     * is set after the factory call because the factory only takes the host, port and machine ID.
     */
    protected IMetricRegistrationRequest getMetricRegistrationRequest() {
        IMetricRegistrationRequest metricRegistrationRequest = AgentRestRequestFactory.getAgentRESTRequestFactory()
                .getMetricRegistrationRequest(controllerHost,
                        controllerPort, configChannel.getMachineID(),
                        registrationLogger);
        metricRegistrationRequest.setComponentNodeId(configChannel.getNodeIDString());
        return metricRegistrationRequest;
    }

    /**
     * Parses the response body through the factory. The request/response pair is logged only when
     * the parsed response itself asks for contextual logging.
     */
    protected IMetricRegistrationRequest getMetricRegistrationResponse(IMetricRegistrationRequest metricRegistrationRequest, String responseBody) throws ResponseReadException {
        IMetricRegistrationRequest metricRegistrationResponse = AgentRestRequestFactory
                .getAgentRESTRequestFactory()
                .getMetricRegistrationResponse(responseBody, logger);
        if (metricRegistrationResponse.isContextualLoggingEnabled()) {
            AgentRequestLogger.log("MetricRegistration", metricRegistrationRequest, metricRegistrationResponse);
        }
        return metricRegistrationResponse;
    }

    protected IMetricDataRequest getMetricDataRequest() {
        IMetricDataRequest metricDataRequest = AgentRestRequestFactory
                .getAgentRESTRequestFactory().getMetricDataRequest(
                        controllerHost, controllerPort,
                        configChannel.getMachineID(), logger);
        metricDataRequest.setComponentNodeId(configChannel.getNodeIDString());
        return metricDataRequest;
    }

    protected IMetricDataRequest getMetricDataResponse(IHttpExecutionResponse httpExecutionResponse) throws ResponseReadException {
        return AgentRestRequestFactory
                .getAgentRESTRequestFactory().getMetricDataResponse(
                        httpExecutionResponse, logger);
    }

    protected AgentType getAgentType() {
        return AgentType.APP_AGENT;
    }

    /**
     * @return The limit on the number of metrics we can send
     */
    protected int getMetricBlacklistLimit() {
        // Fixed cap for the app agent, handed to the base class through this hook.
        return 5000;
    }

    /**
     * Tells debug listeners about the failed batch first, then throws, so the failure still
     * reaches the caller of registerMetrics.
     */
    protected void handleRegistrationRequestError(List<AgentRawMetricData> unregisteredMetrics,
                                                  IHttpExecutionResponse httpExecutionResponse)
            throws MetricRegistrationException {
        if (AgentDebugEventSender.hasMetricListeners) {
            AgentDebugEventSender.getInstance().sendMetricRegistrationFailedEvent(unregisteredMetrics);
        }
        throw new MetricRegistrationException("Error registering metrics with controller " + httpExecutionResponse.getExceptionMessage());
    }

    protected void handleRegistrationFailed(List<AgentRawMetricData> unregisteredMetrics) {
        if (AgentDebugEventSender.hasMetricListeners) {
            AgentDebugEventSender.getInstance().sendMetricRegistrationFailedEvent(unregisteredMetrics);
        }
    }

    /**
     * Only the size of registeredMetrics moves the total. For example, a total of 100 plus 20
     * newly registered gives 120, which is logged. A batch with none registered changes nothing
     * and logs nothing.
     */
    protected void onMetricRegistrationEndEvent(List<RawMetricIdentifier> metricIDList, Map<String, String> registeredMetrics,
                                                List<AgentRawMetricData> unregisteredMetrics, Set<String> invalidMetricNameSet) {

        int countIncrement = registeredMetrics.size();
        if (countIncrement > 0) {
            registeredMetricCount += countIncrement;
            logger.info("Number of registered metrics has reached " + registeredMetricCount);
        }

        if (AgentDebugEventSender.hasMetricListeners) {
            AgentDebugEventSender.getInstance().sendMetricRegistrationEvent(unregisteredMetrics);
            AgentDebugEventSender.getInstance().sendInvalidMetricsEvent(invalidMetricNameSet);
            AgentDebugEventSender.getInstance().sendRegisteredMetricsEvent(registeredMetrics, metricIDList);
        }
    }

    /**
     * Empty data requests are ignored on purpose for this agent type.
     */
    @Override
    protected void handleEmptyMetricDataRequest(IMetricDataRequest request) {
        // nop
    }

    protected void handleMetricSendFailureEvent(MetricsForTimeslice metrics) {
        if (AgentDebugEventSender.hasMetricListeners) {
            AgentDebugEventSender.getInstance().sendMetricSendFailureEvent(metrics);
        }
    }

    /**
     * A null response counts as a bad response, and the metrics are still passed to debug
     * listeners either way.
     */
    protected void handleMetricDataResponse(MetricsForTimeslice metrics, IMetricDataRequest request, IMetricDataRequest response) {
        // Reset the bad response warning count on a good response
        if (response != null) {
            numBadResponseWarningsIssued = 0;
            if (response.isContextualLoggingEnabled()) {
                AgentRequestLogger.log("MetricDataRequest", request, response);
            }
        } else {
            // Post-increment compares the old value, so counts 0 to 4 log a warning and end at 5.
            // From the sixth null response in a row, nothing is logged until a non-null response
            // sets the count back to 0.
            if(numBadResponseWarningsIssued++ < BAD_RESPONSE_MAX_WARNINGS) {
                logger.warn("Unable to get MetricDataResponse from controller");
            }
        }

        if (AgentDebugEventSender.hasMetricListeners) {
            AgentDebugEventSender.getInstance().sendMetricSendEvent(metrics);
        }
        if (logger.isDebugEnabled()) {
            // Prints "NULL RESPONSE" in place of a status message when no response was parsed.
            logger.debug("Reported metrics for TimeSlice [" + metrics.getTimesliceStartTimestamp() + "] " + (response != null ? response.getStatusMessage() : "NULL RESPONSE"));
        }

    }

    /**
     * The aggregators are dropped before the base class is disabled. registeredMetricCount
     * restarts at zero, because metrics must be registered again once the agent is re-enabled.
     */
    public void hotDisable() {
        artMetricRegistrationAggregator = null;
        artMetricReportingAggregator = null;
        sumMetricRegistrationAggregator = null;
        super.hotDisable();
        registeredMetricCount = 0;
    }

    /**
     * The aggregators are rebuilt before the base class is re-enabled, so the first calls after
     * enabling can report timings again.
     */
    public void hotEnable() {
        createSenderMetrics();
        super.hotEnable();
    }
    
    /**
     * When controller communication is inactive, nothing is sent and an empty list comes back.
     * Otherwise the elapsed time is reported in finally, so slow or failed registrations are also
     * timed.
     */
    public List<AgentRawMetricData> registerMetrics (List<AgentRawMetricData> unregisteredMetrics, 
                                     IMetricAggregatorFactory aggregatorFactory)
    throws MetricRegistrationException {
        if (canRegisterMetrics()) {
            long startTime = ClockUtils.getCurrentTime();
            try {
                return super.registerMetrics(unregisteredMetrics, aggregatorFactory);
            } finally {
                if (artMetricRegistrationAggregator != null) {
                    artMetricRegistrationAggregator.report((ClockUtils.getCurrentTime() - startTime));
                }
            }
        } else {
            return CollectionHelper.emptySerializableList();
        }
    }
    
    /**
     * The registered count is reported before the slice is sent, so it travels with the metrics of
     * a later slice.
     */
    public void publish(MetricsForTimeslice metrics) throws MetricSendException {
        if (sumMetricRegistrationAggregator != null) {
            sumMetricRegistrationAggregator.report(registeredMetricCount);
        }
        long startTime = ClockUtils.getCurrentTime();
        try {
            super.publish(metrics);
        } finally {
        	// This error count is read from a static on MetricDataBinaryRequest, not from this
        	// sender, and is checked whether super.publish succeeded or threw.
        	int errorCount = MetricDataBinaryRequest.getMetricDataRequestErrorCount();
        	// Counts from 1 to 22 change nothing. For example, 23 disables the agent only if it is
        	// currently enabled, and a later count of 0 re-enables it only if it is currently
        	// disabled, so the flag is not set again on every publish.
        	if(errorCount > METRIC_DATA_REQUEST_ERROR_LIMIT_THRESHOLD){
        		if(configChannel.isAgentEnabled()){
        			agentDisableManager.setAgentDisabledByDataChannel(true);
        		}
        		
        	}
        	// Re-enable the agent once the data channel reports no errors
        	else if(errorCount == 0  && !configChannel.isAgentEnabled()){
        		agentDisableManager.setAgentDisabledByDataChannel(false);
        	}
        	
            if (artMetricReportingAggregator != null) {
                // Elapsed time covers the send plus the error-count check above it.
                artMetricReportingAggregator.report((ClockUtils.getCurrentTime() - startTime));
            }
        }
    }
    
    /**
     * Returning true tells the base class to merge duplicate metrics for this agent.
     */
    @Override
    protected boolean isShouldMergeDuplicateMetrics() {
        return true; 
    }

    /**
     * Initialized means the configuration channel is registered and metric reporting has not been
     * disabled by the disable manager.
     */
    public boolean isInitialized()  {
        return configChannel.isRegistered() && !agentDisableManager.isAgentMetricReportingDisabled();
    }

    /**
     * Registration depends only on controller communication being active, not on isInitialized.
     */
    private boolean canRegisterMetrics() {
        return configChannel.isControllerCommunicationActive() ;
    }
}
