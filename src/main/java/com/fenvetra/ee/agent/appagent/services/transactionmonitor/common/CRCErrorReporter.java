/*
 * Collects orphaned CRC deletions and reports them as one warning agent event, sent about a minute
 * after the first deletion of each batch. Every deletion increments a counter and, while fewer
 * than fifty are held, stores a description string. The first deletion of a batch sets a deadline
 * and schedules this runnable on the global agent scheduler. run sends the event when the deadline
 * has passed, or reschedules otherwise, and sending resets all state so the next deletion opens a
 * new batch.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.kernel.AgentEventChannel;
import com.fenvetra.ee.agent.configuration.impl.AgentSchedulerManager;
import com.fenvetra.ee.controller.api.constants.EventType;
import com.fenvetra.ee.controller.api.constants.NotificationSeverity;
import com.fenvetra.ee.events.AgentEventData;
import com.fenvetra.ee.util.clock.ClockUtils;
import com.fenvetra.ee.util.enums.EnumHelper;
import com.fenvetra.ee.util.javaspecific.threads.IAgentRunnable;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.IAgentScheduledThreadPoolExecutor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CRCErrorReporter implements IAgentRunnable {
    //Every 1 minute, check if we have any errors
    private static final long ORPHANED_CRC_REPORT_FREQUENCY = 60000;
    /**
     * Further deletions are still counted but not described, so the event text can report more
     * deletions than it lists.
     */
    private static final int MAX_CRC_STRINGS_TO_KEEP = 50;

    /**
     * Zero means no report is pending; otherwise this is the absolute time at which the batch is
     * due.
     */
    private long timeOfNextErrorReport;

    private int numOrphanedCRCsDeleted;
    /**
     * True while a run is queued, so that a burst of deletions queues only one run.
     */
    private boolean scheduledToRun;

    private final List<String> purgedCRCStrings = new ArrayList<String>();

    CRCErrorReporter() {
    }

    /**
     * Synchronized with run, so a deletion cannot slip in between building the event and resetting
     * the counters.
     */
    synchronized void synchronizedCRCDeleted(CurrentRequestContext purgedCRC, CRCPurgeRequest purgeRequest, CurrentRequestContext.PurgeReason reason) {
        numOrphanedCRCsDeleted++;
        if (purgedCRCStrings.size() < MAX_CRC_STRINGS_TO_KEEP) {
            // The purge request's own description is preferred, and purgedCRC is only read when no
            // request is given.
            purgedCRCStrings.add("Reason: " + EnumHelper.getName(reason, reason) + "   CRC: " + (purgeRequest != null ? purgeRequest.getCrcToStringValue() : purgedCRC.toString()));
        }

        // Only the first deletion of a batch sets the deadline. For example, a first deletion at
        // 1000 makes it 61000, and later deletions leave it there.
        if (timeOfNextErrorReport == 0) {
            timeOfNextErrorReport = ClockUtils.getCurrentTime() + ORPHANED_CRC_REPORT_FREQUENCY;
        }
        scheduleIfNecessary();
    }

    public synchronized void run() {
        // Cleared first so scheduleIfNecessary can queue the next run.
        scheduledToRun = false;
        if (timeOfNextErrorReport != 0 && timeOfNextErrorReport <= ClockUtils.getCurrentTime()) {
            sendOrphanedCRCError();
        } else {
            scheduleIfNecessary();
        }
    }

    private synchronized void sendOrphanedCRCError() {
        // Keys run CRC1, CRC2 and so on in the order the deletions were recorded.
        Map<String, String> eventProperties = new HashMap<String, String>(purgedCRCStrings.size());
        int index = 0;
        for (String nextCRCString : purgedCRCStrings) {
            String key = "CRC" + Integer.toString(++index);
            eventProperties.put(key, nextCRCString);
        }
        //Prevent these from ever being reported again
        purgedCRCStrings.clear();

        //Now trigger the event
        AgentEventData eventData = new AgentEventData(ClockUtils.getCurrentTime(), NotificationSeverity.WARN, EventType.AGENT_EVENT, eventProperties, Integer.toString(numOrphanedCRCsDeleted) + " orphaned CRCs have been deleted");
        eventData.setSubType("Orphaned CRC Deleted");
        AgentEventChannel.sendAgentEvent(eventData);
        //Finally clean up our state.
        timeOfNextErrorReport = 0;
        numOrphanedCRCsDeleted = 0;
    }

    private synchronized void scheduleIfNecessary() {
        if (!scheduledToRun && timeOfNextErrorReport > 0) {
            IAgentScheduledThreadPoolExecutor schedulerManager = AgentSchedulerManager.getAgentGlobalScheduler();
            // Without a scheduler nothing is queued and scheduledToRun stays false, so the next
            // deletion tries again.
            if (schedulerManager != null) {
                long currentTime = ClockUtils.getCurrentTime();
                long delay = timeOfNextErrorReport - currentTime;
                // A deadline already in the past is clamped to zero, so the run is queued at once.
                if (delay < 0) {
                    delay = 0;
                }
                schedulerManager.schedule(this, delay, AgentTimeUnit.MILLISECONDS);
                scheduledToRun = true;
            }
        }
    }
}
