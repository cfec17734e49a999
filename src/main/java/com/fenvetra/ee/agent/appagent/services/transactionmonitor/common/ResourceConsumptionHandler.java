package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.AgentBusinessTransaction;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ComponentLink;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.util.List;

/**
 * Measures the CPU time the thread of a request segment uses between
 * {@link #startResourceMonitoring()} and {@link #stopResourceMonitoring()} (several start/stop
 * rounds add up), and at the segment's end records it as resource usage of the request, from
 * where the component and application metrics pick it up. Without JVM support for thread CPU
 * time nothing is measured and the CPU time stays -1.
 */
public class ResourceConsumptionHandler
{
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.inconsistency.ResourceConsumptionHandler");

    static final String CPU_RESOURCE = "CPU Used (ms)";

    /**
     * Resolved once per class load; null when the bean can't be had or the JVM does not support
     * CPU time for the current thread, which turns every reading into -1.
     */
    private static final ThreadMXBean THREADS = threadBean();

    private final TransactionMonitor txMonitor;
    private final AgentBusinessTransaction transaction;
    private final ICurrentTransactionContext context;
    private final List<ComponentLink> callerChain;

    private long startCpuNanos = -1L;
    private long cpuTimeTakenNanos = -1L;

    public ResourceConsumptionHandler(TransactionMonitor txMonitor, AgentBusinessTransaction transaction, ICurrentTransactionContext context,
                                      List<ComponentLink> callerChain)
    {
        this.txMonitor = txMonitor;
        this.transaction = transaction;
        this.context = context;
        this.callerChain = callerChain;
    }

    private static ThreadMXBean threadBean()
    {
        try
        {
            ThreadMXBean bean = ManagementFactory.getThreadMXBean();
            return bean.isCurrentThreadCpuTimeSupported() ? bean : null;
        }
        catch (Throwable t)
        {
            return null;
        }
    }

    private static long currentThreadCpuNanos()
    {
        if (THREADS == null)
        {
            return -1L;
        }
        try
        {
            // CPU time measuring can be enabled or disabled at run time, so it is checked on every
            // reading; -1 means "no reading".
            return THREADS.isThreadCpuTimeEnabled() ? THREADS.getCurrentThreadCpuTime() : -1L;
        }
        catch (Throwable t)
        {
            return -1L;
        }
    }

    public void startResourceMonitoring()
    {
        startCpuNanos = currentThreadCpuNanos();
    }

    public void stopResourceMonitoring()
    {
        // A stop without a matching start, or after a start whose reading failed, adds nothing.
        if (startCpuNanos < 0)
        {
            return;
        }
        long now = currentThreadCpuNanos();
        // A reading below the start, including a failed one (-1), gives no usable difference and
        // is dropped; the round still ends below.
        if (now >= startCpuNanos)
        {
            long used = now - startCpuNanos;
            // The first round replaces the -1 marker and later rounds add to it; rounds of 3 ms
            // and 2 ms give 5,000,000 ns.
            cpuTimeTakenNanos = cpuTimeTakenNanos < 0 ? used : cpuTimeTakenNanos + used;
        }
        startCpuNanos = -1L;
    }

    /**
     * Records the measured CPU time as resource usage of the request.
     *
     * @param totalTime the segment's wall time (ms), used only to spot inconsistent measures
     */
    public void reportMetrics(int totalTime)
    {
        // Closes a round still open, so CPU time up to the report is counted.
        if (startCpuNanos >= 0)
        {
            stopResourceMonitoring();
        }
        if (cpuTimeTakenNanos < 0 || context == null)
        {
            return;
        }
        // Integer division truncates: 1,999,999 ns is reported as 1 ms.
        long cpuMillis = cpuTimeTakenNanos / 1000000L;
        // One ms of slack absorbs rounding between the two clocks; with totalTime 10, only 12 ms
        // or more of CPU is logged. The value is recorded either way.
        if (totalTime >= 0 && cpuMillis > totalTime + 1 && logger.isDebugEnabled())
        {
            logger.debug("CPU time " + cpuMillis + " ms above wall time " + totalTime + " ms for " + transaction);
        }
        ResourceUsageHolder holder = context.getResourceUsageHolder();
        if (holder != null)
        {
            // Adds to any CPU time already recorded for the request under the same name.
            holder.add(CPU_RESOURCE, cpuMillis);
        }
    }

    /**
     * @return the CPU time measured so far, in ns, or -1 when none was measured
     */
    public long getCpuTimeTaken()
    {
        return cpuTimeTakenNanos;
    }

    public List<ComponentLink> getCallerChain()
    {
        return callerChain;
    }

    public TransactionMonitor getTxMonitor()
    {
        return txMonitor;
    }
}
