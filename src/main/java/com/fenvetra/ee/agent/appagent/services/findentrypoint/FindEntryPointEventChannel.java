/*
 * Collects call graphs for uninstrumented traffic, counts how often each one recurs, and reports
 * them to the controller on each scheduled run. reportEvent wraps a graph in a counter, and
 * processContainer counts it in one of two self-keyed maps. On run, getData takes a snapshot and
 * resets the loads to zero, and sendEventsToController posts the snapshot.
 * processRegisteredCallGraphsFromController then moves any graph the controller gave an id into
 * the registered map. A cap of 100 unique graphs, and a limit flag set by the controller, bound
 * how many new graphs are tracked.
 */
package com.fenvetra.ee.agent.appagent.services.findentrypoint;

import com.google.common.annotations.VisibleForTesting;
import com.fenvetra.ee.agent.appagent.kernel.AgentRestRequestFactory;
import com.fenvetra.ee.agent.appagent.kernel.config.AgentRequestLogger;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.commonservices.timeskewhandling.spi.ControllerTimeSkewSnapshot;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.CallGraph;
import com.fenvetra.ee.controller.api.dto.transientoperations.UninstrumentedTrafficDiscoveryCounter;
import com.fenvetra.ee.events.FindEntryPointEventData;
import com.fenvetra.ee.rest.ResponseReadException;
import com.fenvetra.ee.rest.controller.request.spi.controller.IFindEntryPointEventControllerDataRequest;
import com.fenvetra.ee.util.clock.ClockUtils;
import com.fenvetra.ee.util.javaspecific.threads.IAgentRunnable;
import com.fenvetra.ee.util.spi.IHttpExecutionResponse;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Uninstrumented Traffic Discovery Module
 */
@Singleton
public class FindEntryPointEventChannel implements IAgentRunnable
{
    private static final IADLogger logger = ADLoggerFactory.getLogger(FindEntryPointEventChannel.class);

    /**
     * Cap on the two maps' combined size, checked only when a new unregistered graph would be
     * added; with 60 registered and 40 unregistered, a new graph is dropped. Entries that come
     * from the controller are put without this check.
     */
    private static final int MAX_UNIQUE_SAMPLES = 100;
    /**
     * Key in a response event's details; when present, it sets limitReached.
     */
    private static final String LIMIT_REACHED = "max-call-graph-limit-reached";
    /**
     * Static, so it is shared by every instance of this class; set from a controller response and
     * reset by clearMaps.
     */
    private static boolean limitReached = false;
    private final IConfigurationChannel configChannel;

    /**
     * Each counter maps to itself, so get() with an equal new counter returns the stored instance
     * whose load is bumped. Lookup depends on UninstrumentedTrafficDiscoveryCounter equality.
     */
    private final Map<UninstrumentedTrafficDiscoveryCounter, UninstrumentedTrafficDiscoveryCounter> unRegisteredCallGraphs =
        new ConcurrentHashMap<UninstrumentedTrafficDiscoveryCounter, UninstrumentedTrafficDiscoveryCounter>();
    /**
     * Keyed by the counter the controller returned; the value is a deep copy without root or stack
     * trace elements, and that copy carries the load.
     */
    private final Map<UninstrumentedTrafficDiscoveryCounter, UninstrumentedTrafficDiscoveryCounter> registeredCallGraphs =
        new ConcurrentHashMap<UninstrumentedTrafficDiscoveryCounter, UninstrumentedTrafficDiscoveryCounter>();

    @Inject
    public FindEntryPointEventChannel(IConfigManager configManager)
    {
        this.configChannel = configManager.getIConfigChannel();
    }

    @Override
    public void run()
    {
        List<FindEntryPointEventData> events = fetchEvents();
        if (events.isEmpty())
        {
            logger.info("No New Call Graphs to register. Returning");
            return;
        }
        sendEventsToController(events);
    }

    /**
     * Called under reportEvent's lock. A registered hit always counts, even after the limit is
     * reached. Otherwise nothing is counted once the limit is reached. An unregistered hit counts,
     * and a new graph is added with load 1 only while the maps hold fewer than 100 graphs in
     * total.
     */
    private void processContainer(UninstrumentedTrafficDiscoveryCounter newCounter)
    {
        UninstrumentedTrafficDiscoveryCounter registeredCounter = registeredCallGraphs.get(newCounter);
        if (registeredCounter != null)
        {
            registeredCounter.incrementLoad();
            return;
        }
        if (limitReached)
        {
            return;
        }
        // check if its in unRegisteredMap
        UninstrumentedTrafficDiscoveryCounter unRegisteredCounter = unRegisteredCallGraphs.get(newCounter);
        if (unRegisteredCounter == null)
        {
            // not in unregisteredMap
            if (unRegisteredCallGraphs.size() + registeredCallGraphs.size() >= MAX_UNIQUE_SAMPLES)
            {
                logger.debug("Reached max unique call graphs. Not adding new call graphs");
                return;
            }
            unRegisteredCallGraphs.put(newCounter, newCounter);
            unRegisteredCounter = newCounter;
        }
        unRegisteredCounter.incrementLoad();
    }

    private void sendEventsToController(List<FindEntryPointEventData> events)
    {
        // The request is built from the current controller host, port and machine id on every
        // send.
        IFindEntryPointEventControllerDataRequest request = AgentRestRequestFactory.getAgentRESTRequestFactory().getFindEntryPointEventControllerDataRequest(
            configChannel.getControllerHost(),
            configChannel.getControllerPort(),
            configChannel.getMachineID(),
            logger);

        // The controller-skew-adjusted time is stamped on every event in this send, overwriting
        // per-event timestamps.
        ControllerTimeSkewSnapshot timeSkewSnapshot = configChannel.getSkewHandler().getTimeSkewSnapshot();
        long sendTimestamp = timeSkewSnapshot.adjustForSkew(ClockUtils.getCurrentTime());

        request.setComponentNodeId(String.valueOf(configChannel.getNodeID()));
        if (events != null)
        {
            for (FindEntryPointEventData eventData : events)
            {
                eventData.setNodeId(configChannel.getNodeID());
                eventData.setTimestamp(sendTimestamp);
            }
            request.addFindEntryPointEvents(events);
        }

        // On a transport failure the method returns with the maps unchanged. getData has already
        // reset the loads, so counts from this interval are not added to the next send.
        IHttpExecutionResponse response = request.sendRequest();
        if (response.isExceptionHappened())
        {
            logger.warn("Error sending event data to controller: " + response.getExceptionMessage());
            return;
        }
        try
        {
            IFindEntryPointEventControllerDataRequest eventResponse =
                AgentRestRequestFactory.getAgentRESTRequestFactory().getFindEntryPointEventControllerDataResponse(response, logger);
            List<FindEntryPointEventData> registeredData = eventResponse.getFindEntryPointEvents();
            // Registrations are applied before the status check, so ids in a response are used
            // even when the status is not success.
            processRegisteredCallGraphsFromController(registeredData);
            if (eventResponse.isContextualLoggingEnabled())
            {
                AgentRequestLogger.log("Find Entry Point Channel", request, eventResponse);
            }
            if (!eventResponse.isStatusSuccess())
            {
                logger.warn("Error in controller while processing event request " + eventResponse.getStatusMessage());
            }
        }
        catch (ResponseReadException e)
        {
            logger.warn("Error in reading event data response", e);
        }
    }

    /**
     * Returns a list holding the single event from getData, or an empty list if it is null.
     */
    private List<FindEntryPointEventData> fetchEvents()
    {
        List<FindEntryPointEventData> eventsToSend = new ArrayList<FindEntryPointEventData>();
        FindEntryPointEventData pluginData = getData();
        if (pluginData != null)
        {
            eventsToSend.add(pluginData);
        }
        return eventsToSend;
    }

    /**
     * Builds one event. Registered entries with an id above 0 and a load above 0 are deep-copied;
     * every unregistered entry is copied as well, so it is resent each interval until registered.
     * For example, registered A (id 7, load 3), registered B (id 8, load 0) and unregistered C
     * (load 2) give data [A, C], and all three loads end at 0. It never returns null.
     */
    public synchronized FindEntryPointEventData getData()
    {
        List<UninstrumentedTrafficDiscoveryCounter> uniqueCallGraphs = new ArrayList<UninstrumentedTrafficDiscoveryCounter>();
        for (Map.Entry<UninstrumentedTrafficDiscoveryCounter, UninstrumentedTrafficDiscoveryCounter> callStack : registeredCallGraphs.entrySet())
        {
            UninstrumentedTrafficDiscoveryCounter value = callStack.getValue();
            if (value.getCallGraphRegisteredId() > 0 && value.getLoad() > 0)
            {
                if (logger.isDebugEnabled())
                {
                    logger.debugParams("Sending Performance Call graph registered ID: {} , load: {}",
                        new Object[]{value.getCallGraphRegisteredId(), value.getLoad()});
                }
                uniqueCallGraphs.add(value.deepCopyCallElement());
            }
            // The reset is outside the if, so skipped entries also restart from zero.
            value.setLoad(0);
        }
        logger.info("Sending Performance metric for Registered CallGraphs : " + uniqueCallGraphs.size());


        for (Map.Entry<UninstrumentedTrafficDiscoveryCounter, UninstrumentedTrafficDiscoveryCounter> callStack : unRegisteredCallGraphs.entrySet())
        {
            UninstrumentedTrafficDiscoveryCounter value = callStack.getValue();
            uniqueCallGraphs.add(value.deepCopyCallElement());
            value.setLoad(0);
        }
        logger.info("Sending new Call Graphs to register: " + unRegisteredCallGraphs.size());
        // Loads were reset after copying, so the copies keep the counts for this interval.
        UninstrumentedTrafficDiscoveryCounter[] result = uniqueCallGraphs.toArray(new UninstrumentedTrafficDiscoveryCounter[]{});
        FindEntryPointEventData findEntryPointEventData = new FindEntryPointEventData();
        findEntryPointEventData.setNodeId(configChannel.getNodeID());
        findEntryPointEventData.setData(result);
        return findEntryPointEventData;
    }

    /**
     * For each response event, counters with an id above 0 move from unregistered to registered.
     * Counters with an id of 0 or below are only logged. A null list, or an event with null data,
     * is skipped.
     */
    public synchronized void processRegisteredCallGraphsFromController(List<FindEntryPointEventData> registeredData)
    {
        if (registeredData == null)
        {
            return;
        }
        for (FindEntryPointEventData responseEvent : registeredData)
        {
            UninstrumentedTrafficDiscoveryCounter[] data = responseEvent.getData();
            if (data == null)
            {
                continue;
            }
            logger.info("Received registered Call Graph from controller: " + data.length);

            for (UninstrumentedTrafficDiscoveryCounter counter : data)
            {
                if (counter.getCallGraphRegisteredId() <= 0)
                {
                    logger.debugParams("Invalid registered Call graph Id {}", new Object[]{counter});
                }
                else
                {
                    // reset load.
                    counter.setLoad(0);
                    // Put a deep copy of this counter in the performance map.
                    UninstrumentedTrafficDiscoveryCounter counterValue = counter.deepCopyCallElement();
                    // Remove elements to reduce send size to controller.
                    counterValue.getCallGraph().setRoot(null);
                    counterValue.getCallGraph().setStacktraceElements(null);

                    // The controller's counter is the key for both the put and the remove, so the
                    // move relies on it equalling the counter reported locally.
                    registeredCallGraphs.put(counter, counterValue);
                    unRegisteredCallGraphs.remove(counter);
                    logger.info("Registered Call Graph with id " + counter.getCallGraphRegisteredId());
                }
            }
            Map<String, String> eventDetails = responseEvent.getEventDetails();
            // Once the limit is reached, pending unregistered graphs are dropped and
            // processContainer stops adding new ones until clearMaps; registered graphs keep
            // counting.
            if (eventDetails.containsKey(LIMIT_REACHED))
            {
                limitReached = true;
                unRegisteredCallGraphs.clear();
                logger.info("Maximum call Graph limit reached on controller. No new CallGraphs will be registered.");
            }
        }
    }

    /**
     * Null input is ignored. Counting runs under this object's lock, so it cannot interleave with
     * getData's snapshot and reset.
     */
    public synchronized void reportEvent(CallGraph callGraph)
    {
        if (callGraph != null)
        {
            callGraph.populateStackTraceFromCallElement();
            UninstrumentedTrafficDiscoveryCounter uninstrumentedTrafficDiscoveryCounter = new UninstrumentedTrafficDiscoveryCounter();
            uninstrumentedTrafficDiscoveryCounter.setCallGraph(callGraph);
            processContainer(uninstrumentedTrafficDiscoveryCounter);
        }
    }
    
    /**
     * Called when a session stops; it also resets the static limit flag so the next session can
     * register graphs again.
     */
    public synchronized void clearMaps(){
        unRegisteredCallGraphs.clear();
        registeredCallGraphs.clear();
        limitReached = false;
    }

    /**
     * Returns the live map, not a copy.
     */
    @VisibleForTesting
    Map<UninstrumentedTrafficDiscoveryCounter, UninstrumentedTrafficDiscoveryCounter> getUnRegisteredCallGraphs()
    {
        return unRegisteredCallGraphs;
    }

    @VisibleForTesting
    Map<UninstrumentedTrafficDiscoveryCounter, UninstrumentedTrafficDiscoveryCounter> getRegisteredCallGraphs()
    {
        return registeredCallGraphs;
    }
    
}
