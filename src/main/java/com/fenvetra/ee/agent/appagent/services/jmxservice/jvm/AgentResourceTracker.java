package com.fenvetra.ee.agent.appagent.services.jmxservice.jvm;

import com.fenvetra.ee.agent.appagent.kernel.nonboot.spi.IMetricHandler;
import com.fenvetra.ee.agent.appagent.services.jmxservice.JMXServiceConfig;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.AgentRawMetricIdentifier;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricAggregatorType;
import com.fenvetra.ee.agent.configuration.spi.IAgentSchedulerManager;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.constants.MetricClusterRollupType;
import com.fenvetra.ee.controller.api.constants.MetricHoleHandlingType;
import com.fenvetra.ee.controller.api.constants.MetricTimeRollupType;
import com.fenvetra.ee.util.javaspecific.threads.IAgentRunnable;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.IAgentScheduledFuture;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Measures what the agent itself costs: how many threads it runs and the CPU time they used in
 * the last minute. It reports while the JMX configuration turns agent resource tracking on
 * (jmx-agent-resource-tracker) or the agent resource monitor asks it to.
 */
@Singleton
public class AgentResourceTracker implements IAgentRunnable {

    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.JMX.AgentResourceTracker");

    /** The agent's threads carry this prefix. */
    public static final String AGENT_THREAD_PREFIX = "AD ";
    public static final String THREAD_COUNT_METRIC = "Agent|Resources|Thread Count";
    public static final String CPU_TIME_METRIC = "Agent|Resources|CPU Time (ms)";

    private final IMetricHandler metricHandler;
    private final IAgentSchedulerManager schedulerManager;
    /**
     * Stays -1 until the first run, so the first run reports 0 ms of CPU time.
     */
    private long lastCpuNanos = -1;
    private IAgentScheduledFuture future;

    @Inject
    public AgentResourceTracker(IMetricHandler metricHandler, IAgentSchedulerManager schedulerManager) {
        this.metricHandler = metricHandler;
        this.schedulerManager = schedulerManager;
        // Starts at construction when the configuration already asks for it; otherwise only an
        // explicit start begins tracking.
        if (JMXServiceConfig.isJmxAgentResourceEnabled()) {
            start();
        }
    }

    public synchronized void start() {
        // A second start keeps the existing schedule instead of adding another.
        if (future == null) {
            // Every 60 seconds, so each CPU figure covers about the last minute.
            future = schedulerManager.getAgentGlobalScheduler().scheduleAtFixedRate(this, 60, 60, AgentTimeUnit.SECONDS);
        }
    }

    public synchronized void stop() {
        if (future != null) {
            future.cancel(false);
            future = null;
        }
    }

    public synchronized boolean isTracking() {
        return future != null;
    }

    @Override
    public void run() {
        ThreadMXBean threads = ManagementFactory.getThreadMXBean();
        int count = 0;
        long cpu = 0;
        boolean cpuSupported = threads.isThreadCpuTimeSupported() && threads.isThreadCpuTimeEnabled();
        // getThreadInfo gives null for a thread that ended after the ids were read, and such
        // threads are skipped.
        for (ThreadInfo info : threads.getThreadInfo(threads.getAllThreadIds())) {
            if (info != null && info.getThreadName().startsWith(AGENT_THREAD_PREFIX)) {
                count++;
                if (cpuSupported) {
                    long t = threads.getThreadCpuTime(info.getThreadId());
                    // getThreadCpuTime gives -1 for an ended thread or when measurement is off, so
                    // those values are left out.
                    if (t > 0) {
                        cpu += t;
                    }
                }
            }
        }
        report(THREAD_COUNT_METRIC, MetricAggregatorType.OBSERVATION, count);
        if (cpuSupported) {
            long delta;
            synchronized (this) {
                // A total that drops, as when agent threads end and their time leaves the sum,
                // reports 0 rather than a negative value. Example: 5,000,000,000 ns followed by
                // 7,500,000,000 ns reports 2,500 ms.
                delta = lastCpuNanos < 0 || cpu < lastCpuNanos ? 0 : cpu - lastCpuNanos;
                lastCpuNanos = cpu;
            }
            report(CPU_TIME_METRIC, MetricAggregatorType.SUM, delta / 1000000L);
        }
    }

    private void report(String name, MetricAggregatorType type, long value) {
        // A failure is only logged at debug level, so one metric that cannot be reported does not
        // stop the other metric or the schedule.
        try {
            metricHandler.getAggregatorFactory().safeGetAggregator(new AgentRawMetricIdentifier(name, type,
                    type == MetricAggregatorType.SUM ? MetricTimeRollupType.SUM : MetricTimeRollupType.AVERAGE,
                    MetricClusterRollupType.INDIVIDUAL, MetricHoleHandlingType.REGULAR_COUNTER)).report(value);
        } catch (Exception e) {
            logger.debug("Could not report " + name + ": " + e.getMessage());
        }
    }
}
