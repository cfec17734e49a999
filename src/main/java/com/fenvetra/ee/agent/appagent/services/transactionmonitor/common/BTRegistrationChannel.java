/*
 * Sends the agent's business transaction registration to the controller and turns a parsed reply
 * into a BTRegistrationResponseObject, returning null whenever sending or parsing fails.
 * registerWithController reads the controller host, port, machine id and node id from the
 * configuration channel on each call. It builds the request and lets the backend delegate, and the
 * federation metadata delegate when present, add their data. When listeners are present, it
 * mirrors the request and reply to the debug helper. It also records the round-trip time in an
 * averaged metric, which hotDisable and hotEnable drop and rebuild.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.kernel.AgentRestRequestFactory;
import com.fenvetra.ee.agent.appagent.kernel.config.AgentRequestLogger;
import com.fenvetra.ee.agent.appagent.kernel.nonboot.spi.IMetricHandler;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.BackendRegistrationDelegate;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.federation.FederationMetadataRegistrationDelegate;
import com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.boot.IMetricAggregator;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.AgentRawMetricIdentifier;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.IMetricReporterFactory;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricAggregatorType;
import com.fenvetra.ee.agent.debug.AgentDebugEventSender;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.ChattyLogger;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.constants.MetricClusterRollupType;
import com.fenvetra.ee.controller.api.constants.MetricHoleHandlingType;
import com.fenvetra.ee.controller.api.constants.MetricTimeRollupType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.BusinessTransaction;
import com.fenvetra.ee.metrics.boot.CategoryNav;
import com.fenvetra.ee.metrics.boot.PerformanceCounter;
import com.fenvetra.ee.rest.ResponseReadException;
import com.fenvetra.ee.rest.controller.request.spi.IBTRegistrationRequest;
import com.fenvetra.ee.util.clock.ClockUtils;
import com.fenvetra.ee.util.collections.CollectionHelper;
import com.fenvetra.ee.util.logging.ILogger;
import com.fenvetra.ee.util.spi.IHttpExecutionResponse;
import com.fenvetra.ee.util.string.StringOperations;

import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class BTRegistrationChannel {

    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.BT.BTRegistrationChannel");
    private final IConfigurationChannel configChannel;
    /**
     * Chatty wrapper around the class logger, handed to both the request and the response parser
     * for their own logging.
     */
    private final ILogger btRESTRequestLogger;
    private final BTRegistrationChannelDebugHelper btRegistrationChannelDebugHelper;
    private final BackendRegistrationDelegate backendRegistrationDelegate;
    private final FederationMetadataRegistrationDelegate metadataRegistrationDelegate;
    private final IMetricReporterFactory metricReporterFactory;
    /**
     * Null when the factory failed to create it or after hotDisable, so every use checks for null
     * first.
     */
    private IMetricAggregator artMetricAggregator;
    private static final int BAD_RESPONSE_MAX_WARNINGS = 5;
    /**
     * Counts consecutive replies that could not be turned into a response object, capping their
     * warnings at BAD_RESPONSE_MAX_WARNINGS.
     */
    private int numBadResponseWarningsIssued = 0;

    @Inject
    BTRegistrationChannel(IConfigManager configManager,
                          IMetricHandler metricHandler,
                          BTRegistrationChannelDebugHelper btRegistrationChannelDebugHelper,
                          BackendRegistrationDelegate backendRegistrationDelegate,
                          FederationMetadataRegistrationDelegate metadataRegistrationDelegate) {
        this.backendRegistrationDelegate = backendRegistrationDelegate;
        this.metadataRegistrationDelegate = metadataRegistrationDelegate;
        configChannel = configManager.getIConfigChannel();
        btRESTRequestLogger = new ChattyLogger(logger);
        metricReporterFactory = metricHandler.getAggregatorFactory();
        this.btRegistrationChannelDebugHelper = btRegistrationChannelDebugHelper;
        artMetricAggregator = getARTMetricAggregator(metricReporterFactory);
    }

    /**
     * Builds the metric path Agent, Agent Channels, BT Registration, averaged over time and kept
     * per node. Any exception from the factory is logged and becomes null, so a failing factory
     * leaves the channel without the metric instead of throwing.
     */
    private IMetricAggregator getARTMetricAggregator(IMetricReporterFactory metricAggregatorFactory) {
        CategoryNav metricPrefix = new CategoryNav("Agent");
        metricPrefix.addMetricLink("Agent Channels");
        PerformanceCounter counterString = new PerformanceCounter(metricPrefix, "BT Registration");
        AgentRawMetricIdentifier metricIdentifier = new AgentRawMetricIdentifier(counterString.getStringRepresentation(),
                MetricAggregatorType.AVERAGE,
                MetricTimeRollupType.AVERAGE,
                MetricClusterRollupType.INDIVIDUAL,
                MetricHoleHandlingType.REGULAR_COUNTER);
        try {
            return metricAggregatorFactory.safeGetAggregator(metricIdentifier);
        } catch (Exception e) {
            logger.warn("Failed to create metric aggregator for BT Registration", e);
            return null;
        }
    }

    BTRegistrationResponseObject registerWithController(List<BusinessTransaction> transactionsToRegister, long[] eumCanEnableArray) {

        // Taken before the request is built, so the reported time also covers the delegates, the
        // send and the parse, not just the network call.
        long startTime = ClockUtils.getCurrentTime();
        //register our new set of BTs and tier name, get the response.
        IBTRegistrationRequest btRegistrationRequest = AgentRestRequestFactory.getAgentRESTRequestFactory()
                        .getBTRegistrationRequest(
                                configChannel.getControllerHost(), configChannel.getControllerPort(), configChannel.getMachineID(), btRESTRequestLogger);
        btRegistrationRequest.setComponentNodeId(configChannel.getNodeIDString());
        // An empty list sets no transactions, but the request is still sent and can carry only
        // delegate and EUM data.
        if (!transactionsToRegister.isEmpty()) {
            btRegistrationRequest.setTransactions(transactionsToRegister);
            logger.info("Sending transactions to register " + CollectionHelper.collectionToString(transactionsToRegister));
        }
        //Allow all delegates to add their BT metadata to the registration request
        backendRegistrationDelegate.updateRequest(btRegistrationRequest);
        // The federation delegate is optional and is skipped when null, while the backend delegate
        // is always called.
        if (metadataRegistrationDelegate != null) {
        	metadataRegistrationDelegate.updateRequest(btRegistrationRequest);
        }
        // A null or empty array leaves the EUM ids unset on the request.
        if (eumCanEnableArray != null && eumCanEnableArray.length > 0) {
            logger.info("Sending eum transactions to register " + StringOperations.convertToCommaSeparateString(eumCanEnableArray));
            btRegistrationRequest.setEumAutoEnablePossibleBtIds(eumCanEnableArray);
        }

        //Report event to ADS listeners if listeners are present
        if (AgentDebugEventSender.hasBTChannelListeners) {
        	btRegistrationChannelDebugHelper.handleBTRegsitrationRequest(btRegistrationRequest);
        }

        IHttpExecutionResponse httpResponse = null;

        httpResponse = btRegistrationRequest.sendRequest();

        // A reply is used only if no exception occurred and the status is OK; anything else logs
        // the exception message and returns null without reporting the metric.
        if ((!httpResponse.isExceptionHappened()) &&
                (!httpResponse.isStatusNotOk())) {

            IBTRegistrationRequest btRegistrationResponse = null;

            try {
                btRegistrationResponse = AgentRestRequestFactory.getAgentRESTRequestFactory().getBTRegistrationResponse(httpResponse, btRESTRequestLogger);
                if (btRegistrationResponse != null) {
                    // A usable reply resets the warning counter, so a later run of bad replies
                    // gets its full quota of warnings again.
                    numBadResponseWarningsIssued = 0;

                    if (btRegistrationResponse.isContextualLoggingEnabled()) {
                        AgentRequestLogger.log("BTRegistration", btRegistrationRequest, btRegistrationResponse);
                    }
                } else if (numBadResponseWarningsIssued++ < BAD_RESPONSE_MAX_WARNINGS) {
                    logger.warn("Unable to get BTRegistrationResponse from controller");
                }
            } catch (ResponseReadException e) {
                logger.warn( "Error in BT registration " + e);
                return null;
            }

            if (btRegistrationResponse == null) {
                return null;
            }
            //We have a successful configuration, return it.
            else {
                if (AgentDebugEventSender.hasBTChannelListeners) {
                    // No diagnostic data list is passed here, so the debug event carries only the
                    // two payloads.
                    btRegistrationChannelDebugHelper.handleBTRegistrationResponse(btRegistrationRequest, btRegistrationResponse, null);
                }

                if (null != artMetricAggregator) {
                    // Reported in the clock's units. For example, a start of 1000 and an end of
                    // 1250 report 250.
                    artMetricAggregator.report(ClockUtils.getCurrentTime() - startTime);
                }

                return new BTRegistrationResponseObject(btRegistrationResponse);
            }
        } else {
            logger.error("Could not register Business Transactions" + httpResponse.getExceptionMessage());
            return null;
        }
    }

    /**
     * Dropping the aggregator stops round-trip reporting until hotEnable builds a new one.
     */
    public void hotDisable() {
        artMetricAggregator = null;
    }

    /**
     * Only recreates when none is held, so repeated calls keep the existing aggregator.
     */
    public void hotEnable() {
        if (null == artMetricAggregator) {
            artMetricAggregator = getARTMetricAggregator(metricReporterFactory);
        }
    }
}
