package com.fenvetra.ee.agent.appagent.services.analytics;

/**
 * Hands out the collector of automatic analytics data for the current thread.
 */
public final class AnalyticsAutoDataCollectorProvider {

    private static final AnalyticsAutoDataCollectorProvider INSTANCE = new AnalyticsAutoDataCollectorProvider();

    /** How many stack frames are kept per capture. */
    static final int MAX_FRAMES = 32;

    /**
     * One collector per thread, created on first use and never removed, so lastStackTrace needs no
     * locking.
     */
    private final ThreadLocal<AutoDataCollector> collectors = new ThreadLocal<AutoDataCollector>() {
        @Override
        protected AutoDataCollector initialValue() {
            return new AutoDataCollector();
        }
    };

    private AnalyticsAutoDataCollectorProvider() {
    }

    public static AnalyticsAutoDataCollectorProvider getProviderInstance() {
        return INSTANCE;
    }

    public IAnalyticsAutoDataCollector acquireAutoDataCollector() {
        return collectors.get();
    }

    /**
     * Keeps the last captured stack of the thread while analytics is on.
     */
    static final class AutoDataCollector implements IAnalyticsAutoDataCollector {
        private StackTraceElement[] lastStackTrace;

        @Override
        public void collectStackTrace() {
            // While analytics is off, the previous capture is kept unchanged.
            if (!AnalyticsCollectorFactory.getInstance().isEnabled()) {
                return;
            }
            StackTraceElement[] stack = Thread.currentThread().getStackTrace();
            // Skips the first two frames, on common JVMs Thread.getStackTrace and this method. The
            // min guards short stacks. With 50 frames, frames 2..33 are kept (32); with 10 frames,
            // 8 are kept.
            int from = Math.min(2, stack.length);
            int to = Math.min(stack.length, from + MAX_FRAMES);
            StackTraceElement[] kept = new StackTraceElement[to - from];
            System.arraycopy(stack, from, kept, 0, kept.length);
            lastStackTrace = kept;
        }

        StackTraceElement[] getLastStackTrace() {
            return lastStackTrace;
        }
    }
}
