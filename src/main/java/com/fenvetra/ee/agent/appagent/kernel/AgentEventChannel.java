package com.fenvetra.ee.agent.appagent.kernel;

import com.fenvetra.ee.agent.configuration.impl.AgentSchedulerManager;
import com.fenvetra.ee.agent.configuration.spi.IAgentSchedulerManager;
import com.fenvetra.ee.controller.api.constants.EventType;
import com.fenvetra.ee.controller.api.constants.NotificationSeverity;
import com.fenvetra.ee.events.AgentEventData;
import com.fenvetra.ee.util.clock.ClockUtils;
import com.fenvetra.ee.util.javaspecific.threads.IAgentRunnable;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.IAgentScheduledExecutorService;

import java.util.concurrent.ConcurrentHashMap;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * A channel for agent events that deduplicates error messages.
 * <p>
 * The agent events are sent by the caller for each invocation, without doing any aggregation or combination of events.
 * <p>
 * The error messages are deduplicated by keeping a resettable collection (a pool) of unique messages.
 * <p>
 * On a regular basis (the reporting period), the pool is reset in case any errors occurred later and a new error
 * report should be sent.
 */
@Singleton
public class AgentEventChannel implements IAgentRunnable
{
    /**
     * Every 60 seconds the pool is replaced, so a repeated message can be sent again at most once
     * per period.
     */
    private static final int REPORTING_PERIOD_SECONDS = 60;
    private static AgentEventChannel channel;

    private final IAgentScheduledExecutorService scheduler;
    /**
     * Replaced wholesale by reset() rather than cleared; a deDuplicate call racing a reset may add
     * to the old set, letting that message through once more after the reset.
     */
    private ConcurrentHashMap.KeySetView<String, Boolean> pool;

    /**
     * Sends an agent event.
     * @param event the agent event.
     */
    public static void sendAgentEvent(AgentEventData event)
    {
        // Static path for callers without an injected channel; it sends through the global
        // scheduler and never deduplicates.
        sendAgentEvent(event, AgentSchedulerManager.getAgentGlobalScheduler());
    }

    /**
     * Sends an agent event with the INFO severity, but only if the
     * message has not been sent already between resets.
     * @param message the agent event message.
     */
    public void deDuplicateAndSendAgentEvent(String message)
    {
        // A null message and a message already in the pool both come back as null, so neither is
        // sent.
        message = deDuplicate(message);
        if (message == null)
        {
            return;
        }

        AgentEventData agentEvent = new AgentEventData(ClockUtils.getCurrentTime(),
                NotificationSeverity.INFO, EventType.AGENT_EVENT, null, message);
        sendAgentEventData(agentEvent);
    }

    /**
     * Sends the agent event.
     * @param agentEvent the agent event.
     */
    protected void sendAgentEventData(AgentEventData agentEvent)
    {
        sendAgentEvent(agentEvent, scheduler);
    }

    /**
     * Sends an agent event with a specified scheduler.
     * @param event the agent event.
     * @param scheduler a scheduler
     */
    private static void sendAgentEvent(AgentEventData event, IAgentScheduledExecutorService scheduler)
    {
        // The ErrorSender is run on the calling thread here; the scheduler is only handed to it.
        new ErrorSender(event, scheduler).run();
    }

    @Inject
    public AgentEventChannel(IAgentSchedulerManager schedulerManager) {
        // The injected constructor binds the channel to the agent's global scheduler.
        this(schedulerManager.getAgentGlobalScheduler());
    }

    protected AgentEventChannel(IAgentScheduledExecutorService scheduler)
    {
        this.scheduler = scheduler;
        // Fills the pool and schedules the first reset, so deDuplicate never sees a null pool.
        // This also publishes this object to the scheduler before construction finishes.
        run();
    }

    /**
     * Resets the pool and schedules the next reset.
     */
    @Override
    public void run()
    {
        reset();
        // Reschedules itself each time it runs, so the reset repeats for as long as the scheduler
        // keeps running.
        scheduler.schedule( this, REPORTING_PERIOD_SECONDS, AgentTimeUnit.SECONDS);
    }

    /**
     * Resets the error message pool, so that the error messages can be sent again.
     */
    protected void reset()
    {
        pool = ConcurrentHashMap.newKeySet();
    }

    /**
     * Deduplicates the current message, adding it to the pool. The pool is updated only between resets.
     * @param message the message to add to the pool.
     * @return the message, if it was not added to the pool between resets. <b>null</b> otherwise.
     */
    protected String deDuplicate(String message)
    {
        if (message == null)
        {
            return null;
        }
        // Set.add returns false for a duplicate, which is what drops repeats until the next reset.
        return pool.add(message) ? message : null;
    }
}
