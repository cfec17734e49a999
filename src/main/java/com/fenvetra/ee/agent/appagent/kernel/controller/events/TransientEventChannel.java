/*
 * Exchanges transient-operation traffic with the controller by overriding two hooks of
 * ATransientEventChannel. getOperationsFromController polls for pending operations, and
 * sendEventsToController posts operation results. Both build an ITransientEventDataRequest for the
 * configured host, port and machine ID. Both stamp it with the skew-adjusted current time and the
 * node ID, send it, and then parse the response. Failures are logged rather than thrown, and an
 * empty list is returned. sendEventsToController returns an empty list on every path.
 */
package com.fenvetra.ee.agent.appagent.kernel.controller.events;

import com.fenvetra.ee.agent.appagent.kernel.AgentRestRequestFactory;
import com.fenvetra.ee.agent.appagent.kernel.config.AgentRequestLogger;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.commonservices.timeskewhandling.spi.ControllerTimeSkewSnapshot;
import com.fenvetra.ee.agent.commonservices.timeskewhandling.spi.IControllerTimeSkewHandler;
import com.fenvetra.ee.agent.commonservices.transientoperations.ATransientEventChannel;
import com.fenvetra.ee.agent.commonservices.transientoperations.ITransientEventChannel;
import com.fenvetra.ee.agent.commonservices.transientoperations.ITransientSessionOperationsHandler;
import com.fenvetra.ee.agent.util.collection.AgentCollectionHelper;
import com.fenvetra.ee.controller.api.constants.TransientOperationConstants;
import com.fenvetra.ee.controller.api.dto.transientoperations.ITransientOperationResult;
import com.fenvetra.ee.events.ITransientOperationInfo;
import com.fenvetra.ee.events.TransientEventData;
import com.fenvetra.ee.rest.ResponseReadException;
import com.fenvetra.ee.rest.controller.request.spi.ITransientEventDataRequest;
import com.fenvetra.ee.util.clock.ClockUtils;
import com.fenvetra.ee.util.clock.ClockUtilsHelper;
import com.fenvetra.ee.util.collections.CollectionHelper;
import com.fenvetra.ee.util.logging.ILogger;
import com.fenvetra.ee.util.spi.IAgentScheduledExecutorService;
import com.fenvetra.ee.util.spi.IHttpExecutionResponse;

import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Transmits transient operation events to the controller.
 *
 */
public class TransientEventChannel extends ATransientEventChannel implements ITransientEventChannel
{
    /**
     * Supplies the host, port, machine ID, node ID and initialization state used for every
     * request.
     */
    private IConfigurationChannel configChannel;
    
    protected TransientEventChannel(ILogger logger, IControllerTimeSkewHandler timeSkewHandler, Map<TransientOperationConstants.SESSION_TYPE, ITransientSessionOperationsHandler> transientSessionHandlers, IConfigurationChannel configChannel, IAgentScheduledExecutorService scheduler) 
    {
        // The base class keeps the skew handler as timeSkewHandler, which both methods read.
        super(logger, timeSkewHandler, transientSessionHandlers, scheduler);
        this.configChannel = configChannel;
    }

    @Override
    protected List<ITransientOperationInfo> getOperationsFromController(ILogger logger) throws Exception 
    {
        // Until the configuration channel is initialized, no request is sent and polling yields
        // nothing.
        if (!configChannel.isInitialized()) {
            return AgentCollectionHelper.<ITransientOperationInfo>emptyList();
        }
        
        ITransientEventDataRequest request = AgentRestRequestFactory.getAgentRESTRequestFactory().getTransientEventDataRequest(configChannel.getControllerHost(),
                configChannel.getControllerPort(), configChannel.getMachineID(), logger);
        ControllerTimeSkewSnapshot timeSkewSnapshot = timeSkewHandler.getTimeSkewSnapshot();
        // Converts local time to the controller's clock using the current skew snapshot, so the
        // controller sees a timestamp consistent with its own time.
        long sendTimestamp = timeSkewSnapshot.adjustForSkew(ClockUtils.getCurrentTime());
        request.setTimestamp(ClockUtilsHelper.getDateFromLong(sendTimestamp));
        request.setComponentNodeId(String.valueOf(configChannel.getNodeID()));

        // Send it
        IHttpExecutionResponse response = request.sendRequest();
        
        // On a transport failure the response is not parsed at all.
        if (response.isExceptionHappened()) 
        {
            // The warning is skipped while a connection limit is active, so a throttled connection
            // does not flood the log.
            if (!response.isConnectionLimitActive()) {
                logger.warn("Error sending event data to controller: " + response.getExceptionMessage());
            }
            return AgentCollectionHelper.<ITransientOperationInfo>emptyList();
        }
        
        // Read the response
        try {
            // Parsing can throw ResponseReadException, which is caught below and leads to the
            // empty-list result.
            ITransientEventDataRequest eventResponse = AgentRestRequestFactory.getAgentRESTRequestFactory().getTransientEventDataResponse(response, logger);
            // Request and response are logged together only when the controller's response enables
            // contextual logging.
            if (eventResponse.isContextualLoggingEnabled()) {
                AgentRequestLogger.log("TransientEventChannel", request, eventResponse);
            }

            // A controller-side failure logs its status message and falls through to the empty
            // list.
            if (!eventResponse.isStatusSuccess()) {
                logger.warn("Error in controller while processing event request " + eventResponse.getStatusMessage());
            } else {
                // A null or empty event list counts as "no operations"; only a non-empty list is
                // returned through CollectionHelper.getNewList.
                if (eventResponse.getEvents() != null && eventResponse.getEvents().size() > 0) 
                {
                    if (logger.isTraceEnabled()) {
                        logger.trace("Received [" + eventResponse.getEvents().size() + "] operations from controller.");
                    }
                    return CollectionHelper.<ITransientOperationInfo>getNewList(eventResponse.getEvents());
                } 
                else if (logger.isTraceEnabled()) 
                {
                    logger.trace("No operations received from controller.");
                }
            }
        } catch (ResponseReadException e) {
            logger.warn("Error in reading event data response", e);
        }
        
        // Every path except a successful response with at least one operation ends here.
        return AgentCollectionHelper.<ITransientOperationInfo>emptyList();
    }

    @Override
    protected List<ITransientOperationInfo> sendEventsToController(List<TransientEventData> events, ILogger logger) throws Exception 
    {
        // Small amount of debugging data.
        for (TransientEventData eventData : events)
        {
            // The result array may be null; the logging below prints "NULL" in that case instead
            // of failing.
            ITransientOperationResult[] data = eventData.getData();
            
            // For a three-element result this logs "Sending [3-element] result for operation
            // [...]", followed by the opId and "non-null".
            logger.info("Sending [" + ((null == data) ? "NULL" : Integer.toString(data.length) + "-element") + "]" +
                " result for operation [" + eventData.getOperation() + "]" + 
                ", opId [" + eventData.getOpId() + "], result [" + ((data == null) ? "NULL" : "non-null") + "]");
            
            if (logger.isDebugEnabled())
            {
                if (null != data)
                {
                    for (ITransientOperationResult r : data)
                    {
                        logger.debug("Result is [" + r + "]");
                    }
                }
                else
                {
                    logger.debug("Result is NULL");
                }
            }
        }
        
        // A fresh request is built on each call, and it is built after the logging loop.
        ITransientEventDataRequest request = AgentRestRequestFactory.getAgentRESTRequestFactory().getTransientEventDataRequest(configChannel.getControllerHost(),
                configChannel.getControllerPort(), configChannel.getMachineID(), logger);
        
        // Adjust the timestamps
        ControllerTimeSkewSnapshot timeSkewSnapshot = timeSkewHandler.getTimeSkewSnapshot();
        // This one skew-adjusted timestamp is reused for the request and for every event, so they
        // all carry the same time.
        long sendTimestamp = timeSkewSnapshot.adjustForSkew(ClockUtils.getCurrentTime());
        Date dateToSend = ClockUtilsHelper.getDateFromLong(sendTimestamp);

        request.setTimestamp(dateToSend);
        request.setComponentNodeId(String.valueOf(this.configChannel.getNodeID()));

        // Add the events
        for (TransientEventData eventData : events) 
        {
            // This changes the caller's event objects in place, overwriting any node ID or
            // timestamp they held.
            eventData.setNodeId(this.configChannel.getNodeID());
            eventData.setTimestamp(sendTimestamp);
        }
        request.addEvents(events);
        
        // Send it
        IHttpExecutionResponse response = request.sendRequest();
        // Unlike the polling method, a transport failure is logged without checking the connection
        // limit and without returning. The response is still passed to the reader, whose
        // ResponseReadException is caught below.
        if (response.isExceptionHappened()) 
        {
            logger.warn("Error sending event data to controller: " + response.getExceptionMessage());
        }
        
        // Read the response
        try {
            ITransientEventDataRequest eventResponse = AgentRestRequestFactory.getAgentRESTRequestFactory().getTransientEventDataResponse(response, logger);
            if (eventResponse.isContextualLoggingEnabled()) {
                AgentRequestLogger.log("TransientEventChannel", request, eventResponse);
            }

            // A failed controller status is only logged; the events are neither retried nor
            // reported back to the caller.
            if (!eventResponse.isStatusSuccess()) {
                logger.warn("Error in controller while processing event request " + eventResponse.getStatusMessage());
            }
        } catch (ResponseReadException e) {
            logger.warn("Error in reading event data response", e);
        }
        
        // The result is empty whether or not the send succeeded, so callers cannot tell success
        // from failure by the return value.
        return AgentCollectionHelper.<ITransientOperationInfo>emptyList();
    }
}
