package com.fenvetra.ee.agent.appagent.services.snapshot.rsd;

import com.fenvetra.ee.agent.appagent.kernel.spi.IServicePropertyListener;
import com.fenvetra.ee.agent.appagent.services.snapshot.Snapshot;
import com.fenvetra.ee.agent.configuration.spi.IAgentSchedulerManager;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.ProcessSnapshotData;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.RequestSegmentData;
import com.fenvetra.ee.util.javaspecific.threads.IAgentRunnable;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.string.StringOperations;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Takes finished snapshots, stall segments and process snapshots and puts them in the request
 * segment data queue, which it has send to the controller every REPORT_INTERVAL_SECONDS (and at
 * once when the controller asks for snapshot data through the "snapshot-data-request" property).
 * While disabled, submissions are dropped.
 */
@Singleton
public class RequestSegmentDataReporter implements IServicePropertyListener, IAgentRunnable
{
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.snapshot.RequestSegmentDataReporter");

    public static final int REPORT_INTERVAL_SECONDS = 10;

    private final RequestSegmentDataQueue queue;
    /**
     * This is separate from the queue's own flag. A submission needs both to be on.
     */
    private volatile boolean enabled = true;

    @Inject
    public RequestSegmentDataReporter(RequestSegmentDataQueue queue, IAgentSchedulerManager schedulerManager)
    {
        this.queue = queue;
        // Without a scheduler, data is only sent on the controller's request or at shutdown.
        if (schedulerManager != null && schedulerManager.getAgentGlobalScheduler() != null)
        {
            // The first run is after 10 seconds, then 10 seconds after each run ends.
            schedulerManager.getAgentGlobalScheduler().scheduleWithFixedDelay(this, REPORT_INTERVAL_SECONDS,
                    REPORT_INTERVAL_SECONDS, AgentTimeUnit.SECONDS);
        }
    }

    public boolean isQueueLimitReached()
    {
        return queue.isFull();
    }

    public void enable()
    {
        enabled = true;
    }

    public void disable()
    {
        // Unlike disabling the queue, this keeps what is queued, and later runs still send it.
        enabled = false;
    }

    public boolean submit(Snapshot snapshot)
    {
        if (!enabled)
        {
            return false;
        }
        boolean queued = queue.add(snapshot);
        if (!queued)
        {
            logger.debugParams("Snapshot {} dropped, the queue is full or disabled", new Object[]{snapshot});
        }
        return queued;
    }

    public boolean submit(RequestSegmentData rsd)
    {
        return enabled && queue.add(rsd);
    }

    public boolean submit(ProcessSnapshotData processSnapshotData)
    {
        return enabled && queue.add(processSnapshotData);
    }

    @Override
    public void run()
    {
        // Errors are logged here rather than thrown to the scheduler.
        try
        {
            queue.sendPending();
        }
        catch (Throwable t)
        {
            logger.error("Error reporting snapshots", t);
        }
    }

    /**
     * Sends what is queued now (at shutdown).
     */
    public void processRemainingSnapshotsAndSend()
    {
        // This ignores this reporter's flag. Only the queue's own checks apply.
        run();
    }

    @Override
    public void servicePropertyChanged(String serviceName, String propertyName, String newPropertyValue)
    {
        // Only a value that parses as true sends. The property name is not checked. This run can
        // overlap the scheduled one, but each batch is taken under the queue's lock, so no entry
        // is sent twice.
        if (StringOperations.safeParseBoolean(newPropertyValue, false))
        {
            logger.info("Controller requested snapshot data, sending " + queue.size() + " queued item(s)");
            run();
        }
    }
}
