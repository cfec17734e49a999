package com.fenvetra.ee.agent.commonservices.transientoperations;

import com.fenvetra.ee.agent.commonservices.timeskewhandling.spi.IControllerTimeSkewHandler;
import com.fenvetra.ee.controller.api.constants.TransientOperationConstants;
import com.fenvetra.ee.events.ITransientOperationInfo;
import com.fenvetra.ee.events.TransientEventData;
import com.fenvetra.ee.util.javaspecific.threads.IAgentRunnable;
import com.fenvetra.ee.util.logging.ILogger;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.IAgentScheduledExecutorService;
import com.fenvetra.ee.util.spi.IAgentScheduledFuture;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Polls for transient operations every {@value #POLL_INTERVAL_SECONDS} seconds and acknowledges
 * each one whose session type has a handler; subclasses talk to the controller.
 */
public abstract class ATransientEventChannel implements IAgentRunnable {

    public static final int POLL_INTERVAL_SECONDS = 30;

    protected final ILogger logger;
    protected final IControllerTimeSkewHandler timeSkewHandler;
    protected final Map<TransientOperationConstants.SESSION_TYPE, ITransientSessionOperationsHandler> transientSessionHandlers;
    private final IAgentScheduledExecutorService scheduler;
    /**
     * Read and written only under this object's lock, in start and stop.
     */
    private IAgentScheduledFuture future;

    protected ATransientEventChannel(ILogger logger, IControllerTimeSkewHandler timeSkewHandler,
                                     Map<TransientOperationConstants.SESSION_TYPE, ITransientSessionOperationsHandler> transientSessionHandlers,
                                     IAgentScheduledExecutorService scheduler) {
        this.logger = logger;
        this.timeSkewHandler = timeSkewHandler;
        // A null map becomes an empty one, so getOperationsHandler returns null instead of
        // failing.
        this.transientSessionHandlers = transientSessionHandlers == null
                ? Collections.<TransientOperationConstants.SESSION_TYPE, ITransientSessionOperationsHandler>emptyMap()
                : transientSessionHandlers;
        this.scheduler = scheduler;
    }

    /**
     * @return the operations the controller has for this node
     */
    protected abstract List<ITransientOperationInfo> getOperationsFromController(ILogger logger) throws Exception;

    /**
     * Sends the answers; returns operations the controller sent along, if any.
     */
    protected abstract List<ITransientOperationInfo> sendEventsToController(List<TransientEventData> events, ILogger logger) throws Exception;

    public synchronized void start() {
        if (future == null) {
            // The first poll comes after one full interval, then 30 s after each run ends. A
            // second start does nothing while a poll is scheduled.
            future = scheduler.scheduleWithFixedDelay(this, POLL_INTERVAL_SECONDS, POLL_INTERVAL_SECONDS, AgentTimeUnit.SECONDS);
        }
    }

    public synchronized void stop() {
        if (future != null) {
            // Passing false lets a poll already in progress finish; a later start schedules a new
            // one.
            future.cancel(false);
            future = null;
        }
    }

    public ITransientSessionOperationsHandler getOperationsHandler(TransientOperationConstants.SESSION_TYPE sessionType) {
        return transientSessionHandlers.get(sessionType);
    }

    @Override
    public void run() {
        try {
            List<ITransientOperationInfo> operations = getOperationsFromController(logger);
            // The loop goes on while the controller sends more operations back with the answers; a
            // null or empty list ends the poll.
            while (operations != null && !operations.isEmpty()) {
                List<TransientEventData> answers = new ArrayList<TransientEventData>();
                for (ITransientOperationInfo op : operations) {
                    // An operation without a handler is logged and left unanswered.
                    if (getOperationsHandler(op.getSessionType()) == null) {
                        logger.warn("No handler for transient operation [" + op.getOperation() + "] of session " + op.getSessionType());
                        continue;
                    }
                    logger.info("Transient operation [" + op.getOperation() + "] opId [" + op.getOpId() + "] for session " + op.getSessionType());
                    // Only acknowledges the operation; the handler itself is not called here.
                    answers.add(new TransientEventData(op.getOpId(), op.getOperation(), null));
                }
                // Nothing to answer: returning here keeps unhandled operations from causing
                // endless empty sends.
                if (answers.isEmpty()) {
                    return;
                }
                operations = sendEventsToController(answers, logger);
            }
        } catch (Exception e) {
            logger.warn("Transient event channel poll failed: " + e);
        }
    }
}
