/*
 * Buffers application, business-transaction (BT) and machine events in three concurrent queues. On
 * a fixed-delay schedule, it bundles whatever has built up into one EventsForTimeslice, stamped
 * with the skew-adjusted current minute, and hands it to the subscriber. The capped add methods
 * share one total limit across all three queues, and BT events also carry a per-BT count in
 * btCounter that resets whenever the publisher drains the BT queue. A volatile flag lets
 * hotDisable block every add and empty the queues until hotEnable is called. Timeslices the
 * subscriber fails to accept stay in a retention queue of at most five and are retried oldest
 * first, so setEventSubscriber must be called before any delivery can succeed.
 */
package com.fenvetra.ee.agent.commonservices.eventgeneration;

import com.fenvetra.ee.agent.commonservices.eventgeneration.events.EventsForTimeslice;
import com.fenvetra.ee.agent.commonservices.eventgeneration.events.IEventSubscriber;
import com.fenvetra.ee.agent.commonservices.eventgeneration.events.InternalEventGenerator;
import com.fenvetra.ee.agent.commonservices.timeskewhandling.spi.ControllerTimeSkewSnapshot;
import com.fenvetra.ee.agent.commonservices.timeskewhandling.spi.IControllerTimeSkewHandler;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.events.AgentEventData;
import com.fenvetra.ee.events.BTEventData;
import com.fenvetra.ee.events.MachineEventData;
import com.fenvetra.ee.util.clock.ClockUtils;
import com.fenvetra.ee.util.clock.ClockUtilsHelper;
import com.fenvetra.ee.util.collections.CollectionHelper;
import com.fenvetra.ee.util.collections.ILinkedList;
import com.fenvetra.ee.util.collections.LinkedListImpl;
import com.fenvetra.ee.util.collections.bounded.SharedBoundedArrayList;
import com.fenvetra.ee.util.collections.bounded.SharedBoundedConcurrentLinkedQueue;
import com.fenvetra.ee.util.javaspecific.atomic.AgentAtomicIntegerImpl;
import com.fenvetra.ee.util.javaspecific.collections.ADConcurrentHashMap;
import com.fenvetra.ee.util.javaspecific.threads.IAgentRunnable;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.IAgentAtomicInteger;
import com.fenvetra.ee.util.spi.IAgentScheduledExecutorService;
import com.fenvetra.ee.util.spi.IAgentScheduledFuture;
import com.fenvetra.ee.util.system.SystemUtilsTranslateable;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

public class EventGenerationService implements IEventGenerationService {
    private final IADLogger logger;
    private final IADLogger infrequentLogger;

    /**
     * Fallback total cap, used only when the constructor gets a non-positive maxEventSize and the
     * system property lookup returns its default.
     */
    private static final int MAX_EVENT_SIZE_FOR_TIMESLICE = 100;
    /**
     * Per-BT cap assigned unconditionally by the constructor; only setMaxBTEventSize changes it
     * afterwards.
     */
    private static final int MAX_EVENT_SIZE_FOR_BT_FOR_TIMESLICE = 20;

    private static final String EVENT_CAP_REACHED_KEY = "eventLimitReached";

    private final ConcurrentLinkedQueue<AgentEventData> applicationEvents;
    /**
     * Count of events accepted through addBTEvent for each BT id since the BT queue was last
     * drained; getEventSizeForBT creates entries lazily.
     */
    private final ADConcurrentHashMap<Long, IAgentAtomicInteger> btCounter;
    private final ConcurrentLinkedQueue<BTEventData> btEvents;
    private final ConcurrentLinkedQueue<MachineEventData> machineEvents;

    /**
     * Compared with a strict greater-than, so the three queues together can reach maxEventSize + 1
     * entries before drops begin.
     */
    private int maxEventSize;
    private int maxBTEventSize;
    private final InternalEventGenerator internalEventGenerator;

    private IEventSubscriber eventSubscriber;
    private final IControllerTimeSkewHandler skewHandler;

    /**
     * Volatile so a hotDisable or hotEnable on one thread is seen by adders running on other
     * threads.
     */
    private volatile boolean blockEventGeneration;

    private static final int MAX_TIMESLICES_TO_RETAIN_AND_RETRY = 5;
    /**
     * FIFO of built timeslices not yet accepted by the subscriber; only EventPublisher.run reads
     * or changes it.
     */
    private final ILinkedList<EventsForTimeslice> retentionQueue;

    private final EventPublisher eventPublisher;
    private final IAgentScheduledFuture eventPublisherFuture;

    public EventGenerationService(IADLogger logger, int publishFrequency, IAgentScheduledExecutorService scheduler, IControllerTimeSkewHandler skewHandler) {
        this(logger, -1, publishFrequency, scheduler, skewHandler);
    }

    /**
     * A maxEventSize of zero or less, such as the -1 passed by the other constructor, is replaced
     * by the system integer property, which defaults to 100. Both the initial delay and the repeat
     * delay of publishing are publishFrequency milliseconds.
     */
    public EventGenerationService(IADLogger logger, int maxEventSize, int publishFrequency, IAgentScheduledExecutorService scheduler, IControllerTimeSkewHandler skewHandler) {
        this.applicationEvents = new SharedBoundedConcurrentLinkedQueue(500);
        this.btCounter = new ADConcurrentHashMap<Long, IAgentAtomicInteger>();
        this.btEvents = new SharedBoundedConcurrentLinkedQueue(500);
        this.machineEvents = new SharedBoundedConcurrentLinkedQueue(500);

        this.logger = logger;
        this.infrequentLogger = ADLoggerFactory.getRateLimitLogger(logger, 5, 60 * 1000L);
        this.skewHandler = skewHandler;

        this.maxEventSize = (maxEventSize <= 0) ? SystemUtilsTranslateable.getIntProperty("appdynamics.agent.maxEvents", MAX_EVENT_SIZE_FOR_TIMESLICE) : maxEventSize;
        this.maxBTEventSize = MAX_EVENT_SIZE_FOR_BT_FOR_TIMESLICE;
        this.eventPublisher = new EventPublisher(this);

        // From here the publisher runs on the scheduler's thread, first after publishFrequency ms,
        // then again publishFrequency ms after each run ends.
        eventPublisherFuture = scheduler.scheduleWithFixedDelay(eventPublisher, publishFrequency, publishFrequency, AgentTimeUnit.MILLISECONDS);

        this.internalEventGenerator = new InternalEventGenerator(this);

        this.retentionQueue = new LinkedListImpl();

        if (logger.isDebugEnabled()) {
            logger.debug("Started Event Service Publish Frequency [" + publishFrequency + "], and max event size [" + maxEventSize + "]");
        }
    }

    public void setEventSubscriber(IEventSubscriber eventSubscriber) {
        this.eventSubscriber = eventSubscriber;
    }

    public void hotDisable() {
        // The flag is set before clearing so that adds checking it afterwards return early instead
        // of refilling queues being emptied; an add already past its check can still land.
        blockEventGeneration = true;
        clearEventQueues();
    }

    public void hotEnable() {
        blockEventGeneration = false;
    }

    private void clearEventQueues() {
        btEvents.clear();
        machineEvents.clear();
        applicationEvents.clear();
        // Clearing the counters as well restarts every BT's budget once generation is re-enabled.
        btCounter.clear();
    }

    private int getTotalEventSize() {
        return CollectionHelper.queueSize(applicationEvents) + CollectionHelper.queueSize(btEvents) + CollectionHelper.queueSize(machineEvents);
    }

    public int getMaxEventSize() {
        return maxEventSize;
    }

    public void setMaxEventSize(int maxEventSize) {
        this.maxEventSize = maxEventSize;
    }

    public int getMaxBTEventSize() {
        return maxBTEventSize;
    }

    public void setMaxBTEventSize(int maxBTEventSize) {
        this.maxBTEventSize = maxBTEventSize;
    }

    public boolean isEventQueueLimitReached() {
        // Example with maxEventSize 100: a total of 100 gives false and a total of 101 gives true,
        // matching the point at which the capped adds start dropping.
        return getTotalEventSize() > maxEventSize;
    }

    /**
     * Looking up an unknown btID creates a zero counter as a side effect, which stays until the
     * next BT drain or hotDisable.
     */
    public boolean isBTEventQueueLimitReached(long btID) {
        return getEventSizeForBT(btID).get() > maxBTEventSize;
    }

    public InternalEventGenerator getInternalEventGenerator() {
        return internalEventGenerator;
    }

    /**
     * Returns the shared counter for the BT, putting a new zero counter on first lookup so callers
     * can increment it in place.
     */
    private IAgentAtomicInteger getEventSizeForBT(long btID) {
        IAgentAtomicInteger size = btCounter.get(btID);
        if (size == null) {
            size = new AgentAtomicIntegerImpl(0);
            btCounter.put(btID, size);
        }

        return size;
    }

    /**
     * Skips the total cap but still honours the disable flag; events added this way still count
     * toward the total checked by later capped adds.
     */
    public void addApplicationEventIgnoreLimits(AgentEventData agentEventData) {
        if (blockEventGeneration) {
            return;
        }

        applicationEvents.add(agentEventData);
    }

    public void addApplicationEvent(AgentEventData agentEventData) {
        if (blockEventGeneration) {
            return;
        }

        // Check-then-add: with a cap of 100 and 100 queued, this passes and the queue grows to
        // 101; the next capped add is dropped and tries to emit the cap-reached event.
        if (getTotalEventSize() > maxEventSize) {
            infrequentLogger.warn("Dropping event as size exceeded the max events size for the timeslice [" + maxEventSize + "]");
            throwEventCapReachedEvent();
            return;
        }

        applicationEvents.add(agentEventData);
    }

    /**
     * Neither cap is checked and btCounter is not incremented, so this event does not use up the
     * BT's per-timeslice budget.
     */
    public void addBTEventIgnoreLimits(long btID, BTEventData btEvent) {
        if (blockEventGeneration) {
            return;
        }

        btEvents.add(btEvent);
    }

    public void addBTEvent(long btID, BTEventData btEvent) {
        if (blockEventGeneration) {
            return;
        }

        // The total cap is checked first; an event dropped here leaves the BT counter unchanged.
        if (getTotalEventSize() > maxEventSize) {
            if (logger.isDebugEnabled())
                logger.debug("Dropping event as size exceeded the max events size for the timeslice [" + maxEventSize + "]");
            throwEventCapReachedEvent();
            return;
        }

        IAgentAtomicInteger eventSize = getEventSizeForBT(btID);
        // With maxBTEventSize 20, a counter of 20 passes and is raised to 21; the next event for
        // that BT sees 21 > 20 and is dropped without a cap-reached event.
        if (eventSize.get() > maxBTEventSize) {
            if (logger.isDebugEnabled())
                logger.debug("Dropping event as size exceeded the max events size for the BT in this timeslice [" + maxBTEventSize + "]");
            return;
        }

        eventSize.incrementAndGet();
        btEvents.add(btEvent);
    }

    public void addMachineEvent(MachineEventData machineEventData) {
        if (blockEventGeneration) {
            return;
        }

        // Machine events share the same combined total cap as application and BT events.
        if (getTotalEventSize() > maxEventSize) {
            infrequentLogger.warn("Dropping event as size exceeded the max events size for the timeslice [" + maxEventSize + "]");
            throwEventCapReachedEvent();
            return;
        }

        machineEvents.add(machineEventData);
    }

    public void throwEventCapReachedEvent() {
        // Emits only when InternalEventGenerator reports that the last event for this key has
        // timed out, so repeated drops do not each produce a new internal event.
        if (internalEventGenerator.lastEventTimedOut(EVENT_CAP_REACHED_KEY)) {
            String EVENT_CAP_REACHED = "The limit of [" + maxEventSize + "] events/min for processing/sending events has been reached on this node.";
            logger.info("Sending event-cap-reached event as size exceeded the max events size for the timeslice [" + maxEventSize + "]");
            internalEventGenerator.throwCappedInternalEvent(EVENT_CAP_REACHED_KEY, EVENT_CAP_REACHED, null);
        }
    }

    /**
     * With pending events, the scheduled task is cancelled and run is called once on the calling
     * thread; if cancel reports failure, nothing is published. Only the three live queues are
     * counted, so retained timeslices alone lead to a plain cancel without a final run.
     */
    public void flush() {
        if (this.getTotalEventSize() > 0) {
            // Cancel the scheduled publisher, then publish the pending events directly
            logger.info("Cancelling event publishing future before shutdown.");
            if (eventPublisherFuture.cancel(2000)) {
                logger.info("Flushing events");
                eventPublisher.run();
            } else {
                logger.warn("Wasn't able to send events before shutting down");
            }
        } else {
            logger.info("No events to flush.");
            eventPublisherFuture.cancel(false);
        }
    }

    /**
     * Static nested runnable that reaches all service state through egs; each run builds one
     * timeslice and then retries delivery of the retention queue.
     */
    static class EventPublisher implements IAgentRunnable {
        private final EventGenerationService egs;

        EventPublisher(EventGenerationService egs) {
            this.egs = egs;
        }

        public void run() {
            try {
                // One snapshot serves both the timeslice stamp and every event adjustment, so both
                // use the same skew.
                ControllerTimeSkewSnapshot timeSkewSnapshot = egs.skewHandler.getTimeSkewSnapshot();
                long timesliceEndTimestamp = timeSkewSnapshot.adjustForSkew(ClockUtils.getCurrentTime());
                // The timeslice is identified by the skew-adjusted current time rounded to the
                // minute.
                Date timestamp = ClockUtilsHelper.getDateRoundedToMinute(timesliceEndTimestamp);
                
    			if (egs.logger.isTraceEnabled()) {
    				egs.logger.trace("Publishing " + egs.getTotalEventSize() + " events for the timeslice.");
    			}

                EventsForTimeslice eventsForTimeslice = new EventsForTimeslice(timestamp);

                if (!egs.applicationEvents.isEmpty()) {
                    // Events are copied into a new list before the live queue is cleared; the
                    // timeslice holds the copy.
                    ArrayList<AgentEventData> appEvents = new SharedBoundedArrayList(500);

                    EventGenerationServiceHelper.addToList(appEvents, egs.applicationEvents);
                    if (egs.logger.isDebugEnabled()) {
                        egs.logger.debug("Publishing " + appEvents.size() + " Application events for the timeslice.");
                    }
                    adjustEventDataTimeStampWithSkew(appEvents, timeSkewSnapshot);
                    eventsForTimeslice.setApplicationEvents(appEvents);
                    egs.applicationEvents.clear();
                }

                if (!egs.btEvents.isEmpty()) {
                    ArrayList<BTEventData> btEventList = new SharedBoundedArrayList(500);

                    EventGenerationServiceHelper.addToList(btEventList, egs.btEvents);
                    if (egs.logger.isDebugEnabled()) {
                        egs.logger.debug("Publishing " + btEventList.size() + " BT events for the timeslice.");
                    }
                    adjustEventDataTimeStampWithSkew(btEventList, timeSkewSnapshot);
                    eventsForTimeslice.setBtEvents(btEventList);
                    egs.btEvents.clear();
                    // Per-BT budgets reset only on runs where the BT queue had events.
                    egs.btCounter.clear();
                }

                if (!egs.machineEvents.isEmpty()) {
                    ArrayList<MachineEventData> machineEventList = new SharedBoundedArrayList(500);

                    EventGenerationServiceHelper.addToList(machineEventList, egs.machineEvents);
                    if (egs.logger.isDebugEnabled()) {
                        egs.logger.debug("Publishing " + machineEventList.size() + " machine events for the timeslice.");
                    }
                    adjustEventDataTimeStampWithSkew(machineEventList, timeSkewSnapshot);
                    eventsForTimeslice.setMachineEvents(machineEventList);
                    egs.machineEvents.clear();
                }

                // Drop the oldest if this is about to exceed the retention limit
                if (egs.retentionQueue.size() >= MAX_TIMESLICES_TO_RETAIN_AND_RETRY) {
                    // Example: with five timeslices retained, the oldest is polled and discarded,
                    // and the new one is then offered, so the size stays at five.
                    EventsForTimeslice evts = egs.retentionQueue.poll();
                    egs.logger.warn("The retention queue is at full capacity [" + MAX_TIMESLICES_TO_RETAIN_AND_RETRY + "]. Dropping events for timeslice ["
                            + evts.getTimesliceEndTimestamp() + "] to accomodate events for timeslice [" + eventsForTimeslice.getTimesliceEndTimestamp() + "]");
                }

                // Offered on every run, even when all three queues were empty, so a timeslice with
                // no events is still published.
                egs.retentionQueue.offer(eventsForTimeslice);

                // Peek at the head of the queue for sending, it will be deleted when sent successfully
                while (!egs.retentionQueue.isEmpty()) {
                    // Peeking leaves a failed head in place, so delivery always resumes with the
                    // oldest timeslice and order is kept.
                    EventsForTimeslice events = egs.retentionQueue.peek();

                    boolean success = egs.eventSubscriber.publish(events);
                    if (success) {
                        // Throw it away
                        egs.retentionQueue.poll();
                    } else {
                        // Either branch stops at the first failure; the warning is logged only
                        // when the subscriber reports ready, so failures while it is not ready
                        // pass silently.
                        if (egs.eventSubscriber.isReady()) {
                            egs.logger.warn("Failed to send events for timeslice [" + events.getTimesliceEndTimestamp()
                                    + "]. The agent will try to resend the events again during the next 1 min window.");
                            break;
                        }
                        break;
                    }
                }
            } catch (Throwable e) {
                // Any Throwable, including a NullPointerException from an unset subscriber, is
                // logged here instead of leaving run; a timeslice offered before the failure stays
                // queued for the next run.
                egs.logger.warn("Error publishing events", e);
            }
        }

        /**
         * Adjust the time stamp of the event with the agent-clock skew.
         *
         * @param allEventData
         * @param timeSkewSnapshot
         */
        private void adjustEventDataTimeStampWithSkew(List<? extends AgentEventData> allEventData, ControllerTimeSkewSnapshot timeSkewSnapshot) {
            // Events are changed in place, and only when the snapshot reports skew; otherwise
            // their timestamps stay as recorded.
            if (timeSkewSnapshot.isTimeSkewed) {
                for (AgentEventData eventData : allEventData) {
                    long skewAdjustedTimestamp = timeSkewSnapshot.adjustForSkew(eventData.getTimestamp());
                    eventData.setTimestamp(skewAdjustedTimestamp);

                    // Only a positive end time is shifted; zero or negative end times are kept as
                    // they are.
                    if (eventData.getEndTime() > 0) {
                        long skewAdjustedEndTime = timeSkewSnapshot.adjustForSkew(eventData.getEndTime());
                        eventData.setEndTime(skewAdjustedEndTime);
                    }
                }
            }
        }

    }
}
