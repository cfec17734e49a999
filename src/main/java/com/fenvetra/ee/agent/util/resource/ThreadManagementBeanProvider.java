package com.fenvetra.ee.agent.util.resource;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;

/**
 * Access to the JVM's thread management bean, used for per-thread CPU time.
 */
public class ThreadManagementBeanProvider {

    /** Reads taken when measuring the cost of a CPU time read. */
    public static final int MEASURE_SAMPLES = 1000;

    /**
     * Obtained once per provider instance. The same JVM-wide bean is returned on every call.
     */
    private final ThreadMXBean bean = ManagementFactory.getThreadMXBean();

    public ThreadMXBean getThreadMXBean() {
        return bean;
    }

    /**
     * Whether reading thread CPU time is supported, can be enabled, and cheap enough: the time of
     * {@value #MEASURE_SAMPLES} reads must stay within {@code thresholdInMillis}.
     */
    public boolean measureCPUTimeCaptureOverHeadAndDetermineIfToEnable(long thresholdInMillis) {
        try {
            if (!bean.isCurrentThreadCpuTimeSupported()) {
                return false;
            }
            if (!bean.isThreadCpuTimeEnabled()) {
                // This changes a JVM-wide setting, and it stays enabled even when the measured
                // cost exceeds the threshold and false is returned.
                bean.setThreadCpuTimeEnabled(true);
            }
            long start = System.nanoTime();
            for (int i = 0; i < MEASURE_SAMPLES; i++) {
                bean.getCurrentThreadCpuTime();
            }
            // Integer division truncates toward zero. For example, 1,800,000 ns gives 1 ms, so a
            // threshold of 0 passes whenever the 1000 reads take under 1 ms.
            long elapsedMillis = (System.nanoTime() - start) / 1000000L;
            return elapsedMillis <= thresholdInMillis;
        } catch (RuntimeException e) {
            return false;
        }
    }
}
