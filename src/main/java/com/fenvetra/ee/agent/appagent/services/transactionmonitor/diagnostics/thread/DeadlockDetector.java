package com.fenvetra.ee.agent.appagent.services.transactionmonitor.diagnostics.thread;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.diagnostics.thread.spi.IDeadlockDetector;
import com.fenvetra.ee.agent.commonservices.eventgeneration.IEventGenerationService;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.constants.EventType;
import com.fenvetra.ee.controller.api.constants.NotificationSeverity;
import com.fenvetra.ee.events.AgentEventData;
import com.fenvetra.ee.util.javaspecific.threads.IAgentRunnable;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.IAgentScheduledExecutorService;
import com.fenvetra.ee.util.spi.IAgentScheduledFuture;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Asks the JVM for deadlocked threads on a schedule and reports each new deadlock (a set of
 * threads not reported before) as an agent event naming the threads, the locks they wait for and
 * who holds them.
 */
public class DeadlockDetector implements IDeadlockDetector, IAgentRunnable
{
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.DeadlockDetector");

    public static final String EVENT_SUB_TYPE = "DEADLOCK";

    private final IEventGenerationService eventService;
    private final IConfigurationChannel configChannel;
    private final IAgentScheduledExecutorService scheduler;
    /**
     * Each deadlock is keyed by its set of thread ids, order ignored; a set that differs by one
     * thread counts as a new deadlock.
     */
    private final Set<Set<Long>> reported = new HashSet<Set<Long>>();
    private IAgentScheduledFuture<?> future;

    public DeadlockDetector(IEventGenerationService eventService, IConfigurationChannel configChannel,
                            IAgentScheduledExecutorService scheduler)
    {
        this.eventService = eventService;
        this.configChannel = configChannel;
        this.scheduler = scheduler;
    }

    @Override
    public synchronized void schedule(int intervalInSeconds)
    {
        if (future != null)
        {
            // cancel(false) lets a check already running finish.
            future.cancel(false);
            future = null;
        }
        if (intervalInSeconds > 0 && scheduler != null)
        {
            future = scheduler.scheduleWithFixedDelay(this, intervalInSeconds, intervalInSeconds, AgentTimeUnit.SECONDS);
        }
    }

    @Override
    public void run()
    {
        try
        {
            // Every Throwable is caught, so a failing check is logged and does not escape into the
            // scheduler.
            detect(ManagementFactory.getThreadMXBean());
        }
        catch (Throwable t)
        {
            logger.warn("Error while looking for deadlocks", t);
        }
    }

    /**
     * @return the number of new deadlocks reported
     */
    int detect(ThreadMXBean threadMXBean)
    {
        long[] ids = threadMXBean.findDeadlockedThreads();
        // The JVM gives null when no thread is deadlocked.
        if (ids == null || ids.length == 0)
        {
            return 0;
        }
        Set<Long> threads = new HashSet<Long>();
        for (long id : ids)
        {
            threads.add(id);
        }
        synchronized (reported)
        {
            // The set is recorded before the event is built, so a failure below still counts it as
            // reported and it is not reported again.
            if (!reported.add(threads))
            {
                return 0;
            }
        }
        // The count covers every deadlocked id, even threads whose info is missing below.
        StringBuilder summary = new StringBuilder("Deadlock detected between ").append(ids.length).append(" threads:");
        Map<String, String> details = new HashMap<String, String>();
        for (ThreadInfo info : threadMXBean.getThreadInfo(ids))
        {
            // A thread that ended since the check has no info and is left out of the names.
            if (info == null)
            {
                continue;
            }
            summary.append(' ').append(info.getThreadName());
            // Details are keyed by thread name, so threads sharing a name keep only the last
            // entry.
            details.put(info.getThreadName(), "waiting for " + info.getLockName() + " held by " + info.getLockOwnerName());
        }
        logger.warn(summary.toString());
        if (eventService != null)
        {
            AgentEventData event = new AgentEventData(System.currentTimeMillis(), NotificationSeverity.ERROR,
                    EventType.AGENT_DIAGNOSTICS, details, summary.toString());
            event.setSubType(EVENT_SUB_TYPE);
            eventService.addApplicationEvent(event);
        }
        // One check finds one set of deadlocked threads, so at most one new deadlock is reported.
        return 1;
    }
}
