package com.fenvetra.ee.agent.appagent.kernel;

import com.fenvetra.ee.agent.commonservices.eventgeneration.IEventGenerationService;
import com.fenvetra.ee.events.AgentEventData;
import com.fenvetra.ee.util.javaspecific.threads.IAgentRunnable;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.IAgentScheduledExecutorService;

/**
 * Attempts to send an {@link AgentEventData} periodically,
 * retrying until either it is sent or the maximum number
 * of retries elapses.
 * 
 */
class ErrorSender implements IAgentRunnable {
	
	private static final int RETRY_LIMIT = 10;
	/**
	 * Delay in seconds between attempts; with a limit of 10 there are at most 10 attempts, spaced
	 * 10 seconds apart.
	 */
	private static final long RETRY_DELAY = 10l;
	private final int retryLimit;
	private int retryCount = 0;
	private final long retryDelay;
	private final AgentEventData event;
	private final IAgentScheduledExecutorService scheduler;
	
	// Private so that other code can't set arbitrary values for retryLimit and retryDelay (seconds).
	private ErrorSender(int retryLimit, long retryDelay, AgentEventData event, IAgentScheduledExecutorService scheduler) {
		this.retryLimit = retryLimit;
		this.retryDelay = retryDelay;
		this.event = event;
		this.scheduler = scheduler;
	}

	ErrorSender(AgentEventData event, IAgentScheduledExecutorService scheduler) {
		this(RETRY_LIMIT, RETRY_DELAY, event, scheduler);
	}

	public void run() {
		attemptToSend();
	}

	/**
	 * If we fail, schedule a retry, otherwise if we run into too many
	 * consecutive failures, give up. 
	 */
	private void attemptToSend() {
		boolean sendOK = false;
		// Sending counts as successful once the event is handed to the event service; delivery
		// beyond that is not checked.
		ServiceComponent injector = LifeCycleManager.getInjector();
		if (injector != null) {
			IEventGenerationService eventService = injector.getEventHandler().getEventService();
			if (eventService != null) {
				eventService.addApplicationEvent(event);
				sendOK = true;
			}
		}

		// Only schedule more if we're under the limit on retries
		if (!sendOK && ++retryCount < retryLimit) {
			scheduler.schedule(this, retryDelay, AgentTimeUnit.SECONDS);
		}
	}

}
