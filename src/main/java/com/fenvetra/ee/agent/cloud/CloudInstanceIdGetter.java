/*
 * Runs every configured cloud resolver concurrently on the agent's scheduled executor and returns
 * the first non-null id that arrives before a fixed deadline. Each resolver runs in a callable
 * that offers exactly one result to a shared blocking queue, even when the resolver throws. The
 * caller polls that queue, skipping results without an id, until one has an id, the deadline
 * passes, or one result per scheduled task has been seen. The shared HTTP client is closed when
 * the lookup ends, so a getter serves a single lookup.
 */
package com.fenvetra.ee.agent.cloud;

import com.google.common.annotations.VisibleForTesting;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.util.javaspecific.threads.IAgentCallable;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.IAgentScheduledExecutorService;
import com.fenvetra.ee.util.spi.IAgentScheduledFuture;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class CloudInstanceIdGetter {
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.CloudInstanceIdGetter");

    /**
     * Overall wait for all resolvers together, counted from when the tasks are scheduled; it is
     * 200 ms longer than the per-request client timeouts the factory sets.
     */
    @VisibleForTesting
    static final int TIME_OUT_IN_MILLIS = 3200;

    private final Map<String, InstanceIdResolver> instanceIdResolvers;
    private final IAgentScheduledExecutorService executor;
    private final HttpInstanceIdClient httpInstanceIdClient;

    CloudInstanceIdGetter(Map<String, InstanceIdResolver> instanceIdResolvers, IAgentScheduledExecutorService executor, HttpInstanceIdClient instanceIdClient) {
        this.instanceIdResolvers = instanceIdResolvers;
        this.executor = executor;
        this.httpInstanceIdClient = instanceIdClient;
    }

    /**
     * Get the instance id from AWS, Azure and GCP cloud environments.  Will execute in parallel and return the quickest.
     * Returns an empty result if no instance id is found within the time limit.
     */
    public InstanceIdResult getCloudInstanceIdSafe() {
        try {
            if (instanceIdResolvers.isEmpty()) {
                return InstanceIdResult.empty();
            }
            return getCloudInstanceId();
        } finally {
            // Runs on every return path, including the empty-map shortcut and a timeout; tasks
            // still running then lose their client, and anything they offer later goes to a queue
            // nobody polls.
            httpInstanceIdClient.close(logger);
        }
    }

    private InstanceIdResult getCloudInstanceId() {
        final BlockingQueue<InstanceIdResult> instanceIdResults = new LinkedBlockingQueue<InstanceIdResult>();
        final List<IAgentScheduledFuture> agentScheduledFutures = new ArrayList<IAgentScheduledFuture>();

        for (Map.Entry<String, InstanceIdResolver> entry : instanceIdResolvers.entrySet()) {
            IAgentScheduledFuture agentScheduledFuture = executor.schedule(
                new InstanceIdResolverCallable(entry.getKey(), entry.getValue(), instanceIdResults),
                0, AgentTimeUnit.SECONDS);
            // A null future means the task was not scheduled; leaving it out of the count keeps
            // the loop below from waiting for a result that cannot come.
            if (agentScheduledFuture != null) {
                agentScheduledFutures.add(agentScheduledFuture);
            }
        }

        // One deadline for the whole loop: if a null result arrives at 1000 ms, the next poll gets
        // only 2200 ms, not a fresh 3200.
        long deadlineInNanos = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(TIME_OUT_IN_MILLIS);
        // Continue polling instance id result until:
        //   (1) find one valid instance id result
        //   (2) timeout
        //   (3) fail to get any valid instance id result after trying out all futures
        for (int i = 0; i < agentScheduledFutures.size(); i++) {
            InstanceIdResult instanceIdResult = pollInstanceIdResult(instanceIdResults, deadlineInNanos);
            if (instanceIdResult == null) {
                logger.info("Cloud instance id resolvers timeout, proceeding without instance id");
                return InstanceIdResult.empty();
            }
            // A resolver that found nothing yields a null id, so keep waiting. Example: AWS gives
            // null at 400 ms and GCP gives an id at 900 ms while Azure is still waiting on its
            // request; the GCP result is returned at 900 ms.
            if (instanceIdResult.id != null) {
                return instanceIdResult;
            }
        }
        logger.info("None of the cloud instance id resolvers found instance id");
        return InstanceIdResult.empty();
    }

    private InstanceIdResult pollInstanceIdResult(BlockingQueue<InstanceIdResult> instanceIdResults,
        long deadlineInNanos) {
        // Remaining time is recomputed on each call; once it reaches zero the caller gets null,
        // the same as a poll that timed out.
        long timeLeftInNanos = deadlineInNanos - System.nanoTime();
        if (timeLeftInNanos <= 0) {
            return  null;
        }
        try {
            return instanceIdResults.poll(timeLeftInNanos, TimeUnit.NANOSECONDS);
        } catch (InterruptedException e) {
            logger.debug("Interrupted while getting cloud instance id from the queue", e);
            // Restores the interrupt flag that catching cleared, so callers still see it;
            // returning null ends the lookup as a timeout.
            Thread.currentThread().interrupt();
            return null;
        }
    }

    /**
     * Immutable pair of attribute name and id; isEmpty checks only the id, so a named result with
     * a null id is empty too.
     */
    public static class InstanceIdResult {
        private static final InstanceIdResult EMPTY = new InstanceIdResult(null, null);

        private final String attributeName;
        private final String id;

        public static InstanceIdResult empty() {
            return EMPTY;
        }

        public static InstanceIdResult of(String attributeName, String id) {
            return new InstanceIdResult(attributeName, id);
        }

        private InstanceIdResult(String attributeName, String id) {
            this.attributeName = attributeName;
            this.id = id;
        }

        public boolean isEmpty() {
            return id == null;
        }

        public String getAttributeName() {
            return attributeName;
        }

        public String getId() {
            return id;
        }
    }

    /**
     * Task for one resolver; catching Throwable makes every run offer a result, which the polling
     * loop relies on to stop after one result per task.
     */
    private static class InstanceIdResolverCallable implements IAgentCallable<InstanceIdResult> {
        private final String attributeName;
        private final InstanceIdResolver instanceIdResolver;
        private final BlockingQueue<InstanceIdResult> instanceIdResults;

        InstanceIdResolverCallable(String attributeName, InstanceIdResolver instanceIdResolver,
            BlockingQueue<InstanceIdResult> instanceIdResults) {
            this.attributeName = attributeName;
            this.instanceIdResolver = instanceIdResolver;
            this.instanceIdResults = instanceIdResults;
        }

        @Override
        public InstanceIdResult call() {
            InstanceIdResult instanceIdResult;
            try {
                instanceIdResult = InstanceIdResult.of(attributeName, instanceIdResolver.getInstanceId());
            } catch (Throwable t) {
                logger.info("Exception while getting " + attributeName + ": " + t);
                instanceIdResult = InstanceIdResult.of(attributeName, null);
            }
            instanceIdResults.offer(instanceIdResult);
            return instanceIdResult;
        }
    }
}
