package com.fenvetra.ee.util.javaspecific.scheduler;

import com.fenvetra.ee.util.collections.bounded.BoundsPolicy;
import com.fenvetra.ee.util.collections.bounded.safety.ICustomAction;
import com.fenvetra.ee.util.logging.ILogger;

import java.util.concurrent.Callable;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The agent's scheduled thread pool. It may be bounded: with a task limit, a task scheduled while
 * the limit of tasks is already waiting is refused; the {@link BoundsPolicy} decides whether the
 * refusal is logged, silent (the schedule call returns null) or thrown as a
 * {@link RejectedExecutionException}, and the custom action, if any, is run with the refused task.
 * It can also watch {@link System#nanoTime()} for backward jumps between task runs.
 */
public class ADScheduledThreadPoolExecutor extends ScheduledThreadPoolExecutor {

    private final int maxTasksAllowed;
    private final BoundsPolicy boundsPolicy;
    private final ICustomAction customAction;
    private volatile ILogger logger;

    private volatile boolean guardAgainstNanoTimeInconsistencies;
    private final AtomicLong lastNanoTime = new AtomicLong(System.nanoTime());
    private final AtomicLong nanoTimeInconsistencies = new AtomicLong();
    private final AtomicLong refusedTasks = new AtomicLong();

    public ADScheduledThreadPoolExecutor(int corePoolSize) {
        // Integer.MAX_VALUE means unbounded: admit then skips the queue check.
        this(corePoolSize, Integer.MAX_VALUE, null, null, null);
    }

    public ADScheduledThreadPoolExecutor(int corePoolSize, ThreadFactory threadFactory) {
        this(corePoolSize, Integer.MAX_VALUE, null, null, threadFactory);
    }

    public ADScheduledThreadPoolExecutor(int corePoolSize, int maxTasksAllowed, BoundsPolicy boundsPolicy,
                                         ICustomAction customAction, ThreadFactory threadFactory) {
        super(corePoolSize, threadFactory != null ? threadFactory : new DefaultFactory());
        this.maxTasksAllowed = maxTasksAllowed;
        // A null policy falls back to logging a warning.
        this.boundsPolicy = boundsPolicy == null ? BoundsPolicy.WARN_IF_BOUND_EXCEEDED : boundsPolicy;
        this.customAction = customAction;
    }

    public void setLogger(ILogger logger) {
        this.logger = logger;
    }

    public void setGuardAgainstNanoTimeInconsistencies(boolean guard) {
        this.guardAgainstNanoTimeInconsistencies = guard;
    }

    public long getNanoTimeInconsistencies() {
        return nanoTimeInconsistencies.get();
    }

    public long getRefusedTasks() {
        return refusedTasks.get();
    }

    public int getMaxTasksAllowed() {
        return maxTasksAllowed;
    }

    /**
     * Whether a new task may be queued; when not, the refusal is handled by the bounds policy.
     */
    private boolean admit(Object task) {
        // Only tasks waiting in the queue count. A periodic task sits there between runs, so it
        // counts. With a limit of 2 and two queued, a third is refused.
        if (maxTasksAllowed == Integer.MAX_VALUE || getQueue().size() < maxTasksAllowed) {
            return true;
        }
        refusedTasks.incrementAndGet();
        // Runs before the policy, so it also runs when the policy throws.
        if (customAction != null) {
            customAction.execute(task);
        }
        switch (boundsPolicy) {
            case EXCEPTION_IF_BOUND_EXCEEDED:
                throw new RejectedExecutionException("Task limit of " + maxTasksAllowed + " reached, task refused");
            case WARN_IF_BOUND_EXCEEDED:
                // Read once, so a setLogger to null from another thread cannot slip in between
                // check and use.
                ILogger l = logger;
                if (l != null) {
                    l.warn("Task limit of " + maxTasksAllowed + " reached, task " + task + " refused");
                }
                return false;
            // Any other policy refuses silently.
            default:
                return false;
        }
    }

    @Override
    public ScheduledFuture<?> schedule(Runnable command, long delay, TimeUnit unit) {
        // A refused task gives null, not a future, so callers must check before cancelling or
        // waiting.
        return admit(command) ? super.schedule(command, delay, unit) : null;
    }

    @Override
    public <V> ScheduledFuture<V> schedule(Callable<V> callable, long delay, TimeUnit unit) {
        return admit(callable) ? super.schedule(callable, delay, unit) : null;
    }

    @Override
    public ScheduledFuture<?> scheduleAtFixedRate(Runnable command, long initialDelay, long period, TimeUnit unit) {
        return admit(command) ? super.scheduleAtFixedRate(command, initialDelay, period, unit) : null;
    }

    @Override
    public ScheduledFuture<?> scheduleWithFixedDelay(Runnable command, long initialDelay, long delay, TimeUnit unit) {
        return admit(command) ? super.scheduleWithFixedDelay(command, initialDelay, delay, unit) : null;
    }

    @Override
    protected void beforeExecute(Thread t, Runnable r) {
        if (guardAgainstNanoTimeInconsistencies) {
            // Readings are taken only when a task starts, so only jumps between task runs are
            // seen.
            checkNanoTime(System.nanoTime());
        }
        super.beforeExecute(t, r);
    }

    /**
     * Records a reading of the clock; a reading earlier than the last one is an inconsistency.
     *
     * @return whether the reading went backwards
     */
    boolean checkNanoTime(long now) {
        // The new reading is stored even when it went back, so each jump is counted once.
        long last = lastNanoTime.getAndSet(now);
        // A difference, not a comparison, stays right if nanoTime wraps past Long.MAX_VALUE.
        if (now - last < 0) {
            nanoTimeInconsistencies.incrementAndGet();
            ILogger l = logger;
            if (l != null) {
                // toMillis truncates: a step back of 1,500,000 ns is shown as 1 ms.
                l.warn("System.nanoTime() went back by " + TimeUnit.NANOSECONDS.toMillis(last - now)
                        + " ms between task runs; scheduled delays may be off");
            }
            return true;
        }
        return false;
    }

    /**
     * Daemon threads named "AD Scheduler-N" when no thread factory is given.
     */
    private static final class DefaultFactory implements ThreadFactory {
        /**
         * Static, so names stay unique across all pools using this factory.
         */
        private static final AtomicLong counter = new AtomicLong();

        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "AD Scheduler-" + counter.incrementAndGet());
            // Daemon threads do not keep the JVM alive at exit.
            t.setDaemon(true);
            return t;
        }
    }
}
