package com.fenvetra.ee.agent.appagent.services.analytics;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.spi.IErrorObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Hands out the collectors of transaction analytics and takes them back for reuse. While
 * analytics is off every collector reports itself disabled and gathers nothing.
 */
public final class AnalyticsCollectorFactory {

    private static final AnalyticsCollectorFactory INSTANCE = new AnalyticsCollectorFactory();
    /**
     * The cap is approximate: size() and offer() are separate steps, so racing releases may push
     * the pool a little past 64.
     */
    private static final int MAX_POOLED = 64;

    private volatile boolean enabled;
    private final ConcurrentLinkedQueue<Collector> pool = new ConcurrentLinkedQueue<Collector>();
    private final AtomicLong completedTransactions = new AtomicLong();

    private AnalyticsCollectorFactory() {
    }

    public static AnalyticsCollectorFactory getInstance() {
        return INSTANCE;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * @return how many transactions the collectors finished
     */
    public long getCompletedTransactions() {
        return completedTransactions.get();
    }

    public IAnalyticsCollector acquireAnalyticsCollector() {
        // A pooled collector was cleared when it was released.
        Collector c = pool.poll();
        return c != null ? c : new Collector();
    }

    /**
     * Takes a collector back; it is cleared and may be handed out again.
     */
    public void releaseAnalyticsCollector(IAnalyticsCollector collector) {
        // Collectors from other implementations, and those released while the pool is full, are
        // not kept and are left to the garbage collector.
        if (collector instanceof Collector && pool.size() < MAX_POOLED) {
            ((Collector) collector).clear();
            pool.offer((Collector) collector);
        }
    }

    /**
     * The data of one transaction: its exit calls, time and errors.
     */
    final class Collector implements IAnalyticsCollector {
        private final List<CurrentExitCall> exitCalls = new ArrayList<CurrentExitCall>();
        private final List<IErrorObject> errors = new ArrayList<IErrorObject>();
        private boolean started;
        private long totalTime;
        private boolean error;

        @Override
        public boolean isEnabled() {
            // An inner class, so every collector follows the factory's single flag and shares its
            // completed-transaction counter.
            return enabled;
        }

        @Override
        public synchronized void notifyTransactionStart(ICurrentTransactionContext context) {
            // Drops data from any earlier transaction, so a collector reused without a release
            // still starts empty.
            clear();
            started = true;
        }

        @Override
        public synchronized void addExitCall(CurrentExitCall exitCall) {
            // Exit calls before the start or after the end are ignored.
            if (started && exitCall != null) {
                exitCalls.add(exitCall);
            }
        }

        @Override
        public synchronized void notifyTransactionEnd(boolean trackingResponseTime, long totalTime, boolean error,
                                                      Collection<IErrorObject> errors) {
            // An end without a start, or a second end, is ignored and not counted.
            if (!started) {
                return;
            }
            // -1 marks that the response time was not tracked.
            this.totalTime = trackingResponseTime ? totalTime : -1;
            this.error = error;
            if (errors != null) {
                this.errors.addAll(errors);
            }
            // Resetting the flag makes a repeated end a no-op.
            started = false;
            completedTransactions.incrementAndGet();
        }

        synchronized void clear() {
            exitCalls.clear();
            errors.clear();
            started = false;
            totalTime = 0;
            error = false;
        }

        synchronized List<CurrentExitCall> getExitCalls() {
            // Copied under the lock, so callers can iterate without racing addExitCall.
            return Collections.unmodifiableList(new ArrayList<CurrentExitCall>(exitCalls));
        }

        synchronized long getTotalTime() {
            return totalTime;
        }

        synchronized boolean isError() {
            return error;
        }
    }
}
