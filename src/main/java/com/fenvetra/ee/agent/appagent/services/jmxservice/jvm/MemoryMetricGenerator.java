/*
 * Samples JVM heap, non-heap, memory-pool and garbage-collection figures and pushes each through
 * its own metric reporter. The constructor builds the reporters under a "JVM" category path, asks
 * the memory usage provider to pick GC beans from the configured names, and captures the platform
 * memory beans. Each updateValues call then reports every metric group in turn, and each group has
 * its own disable flag, so a failure stops only that group. refreshConfig merges new properties
 * and reruns GC setup, creating only the GC reporters that are still missing.
 */
package com.fenvetra.ee.agent.appagent.services.jmxservice.jvm;

import com.fenvetra.ee.agent.appagent.kernel.nonboot.spi.IMetricHandler;
import com.fenvetra.ee.agent.appagent.services.gcvisibility.GCUtility;
import com.fenvetra.ee.agent.appagent.services.jmxservice.JMXMetricReporter;
import com.fenvetra.ee.agent.appagent.services.jmxservice.JMXServiceConfig;
import com.fenvetra.ee.agent.appagent.services.jmxservice.spi.IJMXServiceConstants;
import com.fenvetra.ee.agent.appagent.services.management.memory.IMemoryUsageProvider;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.IMetricReporter;
import com.fenvetra.ee.agent.util.javalang.ADInteger;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.metrics.JVMMetrics;
import com.fenvetra.ee.metrics.boot.CategoryNav;
import com.fenvetra.ee.util.string.StringOperations;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryPoolMXBean;
import java.lang.management.MemoryUsage;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Not internally synchronized: the retry counters, disable flags, lazily created reporters and the
 * pool list are plain fields changed during updates and config refreshes.
 */
public class MemoryMetricGenerator
        implements JVMMetrics, IJMXServiceConstants {

    /* *********************************************************
     *                   Static Variable(s)
     *********************************************************/

    private static final IADLogger logger = ADLoggerFactory
            .getLogger("com.fenvetra.JMX.MemoryMetricGenerator");

    /**
     * Byte counts are divided by this with long integer division, so values truncate; for example,
     * 1,572,864 bytes (1.5 MB) is reported as 1.
     */
    private static final int MB_DIVIDER = 1024 * 1024;

    /* *********************************************************
     *                   Instance Variable(s)
     *********************************************************/

    private final IMetricHandler metricHandler;

    private final IMetricReporter currentHeapMemoryInUseReporter;
    private final IMetricReporter committedHeapMemoryReporter;
    private final IMetricReporter maxHeapMemoryReporter;
    private final IMetricReporter currentNonHeapMemoryInUseReporter;
    private final IMetricReporter committedNonHeapMemoryReporter;
    /**
     * The GC reporters below are not final because initGCCounters creates them only once a
     * matching bean is found, so they can stay null.
     */
    private IMetricReporter overallGCTimeSpentreporter;
    private IMetricReporter minorGCInvokedReporter;
    private IMetricReporter minorGCTimeSpentreporter;
    private IMetricReporter majorGCInvokedReporter;

    private IMetricReporter majorGCTimeSpentreporter;
    private final CategoryNav gcCategory;

    private final IMetricReporter percentageHeapMemoryUsedReporter;

    private IMetricReporter newGCPauseTimeReporter;
    private IMetricReporter oldGCPauseTimeReporter;
    /**
     * Set once in the constructor from GCUtility; refreshConfig does not change it, so Zing pause
     * reporting stays off if Zing beans were not enabled at construction.
     */
    private boolean reportZingJvmGCValuesDisabled;

    private MemoryMXBean memoryBean;
    private List<MemoryPoolMXBean> memoryPoolBeans;
    private boolean reportHeapDisabled;
    private boolean reportNonHeapDisabled;
    private boolean reportMemoryPoolDisabled;
    private boolean reportGCDisabled;

    /**
     * refreshConfig merges into this map with putAll, so the map passed to the constructor must be
     * mutable.
     */
    private Map<String, String> serviceProperties = null;

    private final JMXMetricReporter jmxMetricReporter;

    private final JMXServiceConfig jmxServiceConfig;

    private final IMemoryUsageProvider memoryUsageProvider;

    /* *********************************************************
     *                    Constructor(s)
     *********************************************************/

    public MemoryMetricGenerator(IMetricHandler metricHandler,
                                 Map<String, String> serviceProperties,
                                 JMXMetricReporter jmxMetricReporter,
                                 JMXServiceConfig jmxServiceConfig,
                                 IMemoryUsageProvider memoryUsageProvider) {
        CategoryNav navSuffix = new CategoryNav("JVM");
        this.metricHandler = metricHandler;
        this.serviceProperties = serviceProperties;
        this.jmxMetricReporter = jmxMetricReporter;
        this.jmxServiceConfig = jmxServiceConfig;
        this.memoryUsageProvider = memoryUsageProvider;
        // The disable flag is left false only when Zing beans are enabled, which matches the
        // condition under which initGCCounters creates the two pause-time reporters.
        if (!GCUtility.isZingMXBeansEnabled()) {
            this.reportZingJvmGCValuesDisabled = true;
        }
        // The heap, non-heap and GC categories all start from the same "JVM" navigation and each
        // receives its own links afterwards.
        CategoryNav heapMemoryCategory = navSuffix.cloneNav();
        CategoryNav nonHeapMemoryCategory = navSuffix.cloneNav();
        this.gcCategory = navSuffix.cloneNav();

        heapMemoryCategory.addMetricLink("Memory", "Heap");
        nonHeapMemoryCategory.addMetricLink("Memory", "Non-Heap");

        // memory metrics
        this.currentHeapMemoryInUseReporter = jmxMetricReporter.createJVMReporter(heapMemoryCategory, "Current Usage (MB)", metricHandler);
        this.percentageHeapMemoryUsedReporter = jmxMetricReporter.createJVMReporter(heapMemoryCategory, "Used %", metricHandler);
        this.committedHeapMemoryReporter = jmxMetricReporter.createJVMReporter(heapMemoryCategory, "Committed (MB)", metricHandler);
        this.maxHeapMemoryReporter = jmxMetricReporter.createJVMReporter(heapMemoryCategory, "Max Available (MB)", metricHandler);
        this.currentNonHeapMemoryInUseReporter = jmxMetricReporter.createJVMReporter(nonHeapMemoryCategory, "Current Usage (MB)", metricHandler);
        this.committedNonHeapMemoryReporter = jmxMetricReporter.createJVMReporter(nonHeapMemoryCategory, "Committed (MB)", metricHandler);

        //gc metrics
        gcCategory.addMetricLink("Garbage Collection");

        // Must run after gcCategory and serviceProperties are assigned, because it reads both.
        initGCCounters();

        // The memory-pool reporting in updateValues depends on the pool list captured here.
        initMemoryMBeans();
    }

    /**
     * Reruns GC setup with the merged properties; reporters that already exist are kept, so a
     * refresh can add GC metrics but never removes them.
     */
    public void refreshConfig(Map<String, String> changedProperties) {
        logger.info("Updating service properties :" + changedProperties);
        serviceProperties.putAll(changedProperties);
        initGCCounters();
    }

    /* *********************************************************
    *                   Helper Method(s)
    *********************************************************/

    private void initGCCounters() {
        // Both properties hold comma-separated bean names and are copied into sets, so duplicate
        // names collapse before they reach the provider.
        List<String> jmxGCMinorCollectionBeans = StringOperations.parseCommaSeparatedString(serviceProperties.get("jmx-gc-minorCollectionBean"));
        List<String> jmxGCMajorCollectionBeans = StringOperations.parseCommaSeparatedString(serviceProperties.get("jmx-gc-majorCollectionBean"));
        memoryUsageProvider.initGCBeans(new HashSet<String>(jmxGCMinorCollectionBeans), new HashSet<String>(jmxGCMajorCollectionBeans));
        try {
            // The time reporter acts as the marker that minor setup is done, so both minor
            // reporters are created together and only once across refreshes.
            if (!memoryUsageProvider.isMinorGCBeanNull() && minorGCTimeSpentreporter == null) {
                this.minorGCInvokedReporter = jmxMetricReporter.createJVMGCMetricReporter(gcCategory, "Number of Minor Collections Per Min", metricHandler);
                this.minorGCTimeSpentreporter = jmxMetricReporter.createJVMGCMetricReporter(gcCategory, "Minor Collection Time Spent Per Min (ms)", metricHandler);
                logger.info("Initialized Minor Collection GC metrics");
            }
            if (!memoryUsageProvider.isMajorGCBeanNull() && majorGCTimeSpentreporter == null) {
                this.majorGCInvokedReporter = jmxMetricReporter.createJVMGCMetricReporter(gcCategory, "Number of Major Collections Per Min", metricHandler);
                this.majorGCTimeSpentreporter = jmxMetricReporter.createJVMGCMetricReporter(gcCategory, "Major Collection Time Spent Per Min (ms)", metricHandler);
                logger.info("Initialized Major Collection GC metrics");
            }
            // Overall GC time is set up when at least one of the minor or major beans exists,
            // matching the condition updateGCValues uses before reporting it.
            if ((!memoryUsageProvider.isMajorGCBeanNull() || !memoryUsageProvider.isMinorGCBeanNull()) && overallGCTimeSpentreporter == null) {
                this.overallGCTimeSpentreporter = jmxMetricReporter.createJVMGCMetricReporter(gcCategory, "GC Time Spent Per Min (ms)", metricHandler);
                logger.info("Initialized Overall GC metrics");
            }

            if (GCUtility.isZingMXBeansEnabled()) {
                if (this.newGCPauseTimeReporter == null) {
                    this.newGCPauseTimeReporter = jmxMetricReporter.createJVMGCMetricReporter(gcCategory, "GPGC-New Pause time per minute (ms)", metricHandler);
                }
                if (this.oldGCPauseTimeReporter == null) {
                    this.oldGCPauseTimeReporter = jmxMetricReporter.createJVMGCMetricReporter(gcCategory, "GPGC-Old Pause time per minute (ms)", metricHandler);
                }
                logger.info("Initialized Azul Zing GC metrics");
            }
        } catch (Throwable e) {
            logger.error(e.getMessage(), e);
        }
    }

    private void initMemoryMBeans() {
        // Taken outside the try, so a failure here propagates out of the constructor instead of
        // only disabling pool reporting.
        this.memoryBean = ManagementFactory.getMemoryMXBean();
        try {
            this.memoryPoolBeans = ManagementFactory.getMemoryPoolMXBeans();

            StringBuilder memoryPoolsStr = new StringBuilder("Initialized Memory Pool MX Beans");
            for (MemoryPoolMXBean memoryPoolMXBean : memoryPoolBeans) {
                memoryPoolsStr.append(", ").append(memoryPoolMXBean.getName());
            }
            logger.info(memoryPoolsStr);
        } catch (Throwable t) {
            logger.error("Error initializing memory pool JMX MBeans",t);
            this.reportMemoryPoolDisabled = true;
        }
    }

    /**
     * The groups are independent: each one returns early when disabled and catches its own errors,
     * so the order affects only the sequence of reports.
     */
    public void updateValues() {
        updateHeapValues();
        updateNonHeapValues();
        updateGCValues();
        updateMemoryPoolValues();
        updateZingJvmGCValues();
    }

    protected void updateZingJvmGCValues() {

        if (this.reportZingJvmGCValuesDisabled) {
            return;
        }

        try {
            long zingNewCollectorPauseTime = memoryUsageProvider.getZingNewCollectorPauseTime();
            // A value of -1 from the provider is skipped; the null checks cover the case where the
            // pause reporters were never created.
            if (zingNewCollectorPauseTime != -1 && newGCPauseTimeReporter != null) {
                newGCPauseTimeReporter.report(zingNewCollectorPauseTime);
            }
            long zingOldCollectorPauseTime = memoryUsageProvider.getZingOldCollectorPauseTime();
            if (zingOldCollectorPauseTime != -1 && oldGCPauseTimeReporter != null) {
                oldGCPauseTimeReporter.report(zingOldCollectorPauseTime);
            }
        } catch (Exception e) {
            logger.warn("Error in capturing zing specific GC metrics, will not be reported", e);
            this.reportZingJvmGCValuesDisabled = true;
        }
    }

    /**
     * These counters are never reset on success, so failures count toward the limit even if
     * successful samples come between them.
     */
    private int nonHeapMemoryRetryCount;
    private int heapMemoryRetryCount;

    private void updateNonHeapValues() {

        if (this.reportNonHeapDisabled) {
            return;
        }

        try {
            MemoryUsage nonHeapMemory = memoryBean.getNonHeapMemoryUsage();
            currentNonHeapMemoryInUseReporter.report(nonHeapMemory.getUsed() / MB_DIVIDER);
            committedNonHeapMemoryReporter.report(nonHeapMemory.getCommitted() / MB_DIVIDER);
        } catch (IllegalArgumentException iaEx) { // retried up to the configured count before disabling
            // The old count is compared before it is incremented, so with a configured limit of 2
            // the failures compare 0, 1, 2 and 3, and reporting is disabled only on the fourth
            // IllegalArgumentException. Any other Throwable disables it at once.
            if (this.nonHeapMemoryRetryCount++ > jmxServiceConfig.getJmxMemoryMetricRetryCount()) {
                logger.info("Error in capturing non heap memory metrics, will not be reported" + iaEx);
                this.reportNonHeapDisabled = true;
            }
        } catch (Throwable e) {
            logger.warn("Error in capturing non heap memory metrics, will not be reported", e);
            this.reportNonHeapDisabled = true;
        }
    }

    private void updateHeapValues() {
        if (this.reportHeapDisabled) {
            return;
        }

        try {
            MemoryUsage heapMemory = memoryBean.getHeapMemoryUsage();
            currentHeapMemoryInUseReporter.report(heapMemory.getUsed() / MB_DIVIDER);
            committedHeapMemoryReporter.report(heapMemory.getCommitted() / MB_DIVIDER);

            long heapMemoryMax = heapMemory.getMax();
            // MemoryUsage reports -1 when the maximum is undefined; then neither the maximum nor
            // the percentage is reported, which also avoids dividing by -1.
            if (heapMemoryMax != -1) {
                maxHeapMemoryReporter.report(heapMemoryMax / MB_DIVIDER);
                // The percentage uses raw byte counts rather than the truncated MB values and then
                // truncates; for example, 536,870,912 used out of 2,147,483,648 max gives 25.
                percentageHeapMemoryUsedReporter.report((long) (((double) heapMemory.getUsed() / heapMemoryMax) * 100));
            }
        } catch (IllegalArgumentException iaEx) { // retried up to the configured count before disabling
            // Same limit rule as for non-heap: the error is disabling only when the pre-increment
            // count is greater than the configured retry count.
            if (this.heapMemoryRetryCount++ > jmxServiceConfig.getJmxMemoryMetricRetryCount()) {
                logger.info("Error in capturing heap memory metrics, will not be reported" + iaEx);
                this.reportHeapDisabled = true;
            }
        } catch (Throwable e) {
            logger.warn("Error in capturing heap memory metrics, will not be reported", e);
            this.reportHeapDisabled = true;
        }
    }

    private void updateGCValues() {
        if (this.reportGCDisabled) {
            return;
        }

        try {
            // Starts at zero so that when only the major bean exists, the overall time is just the
            // major time.
            long overallTimespentInGC = 0l;
            if (!memoryUsageProvider.isMinorGCBeanNull()) {
                minorGCInvokedReporter.report(memoryUsageProvider.getMinorGCCount());
                minorGCTimeSpentreporter.report(memoryUsageProvider.getMinorGCTime());
                // Assigned rather than added because this is the first contribution; the major
                // time is added to it below.
                overallTimespentInGC = memoryUsageProvider.getMinorGCTime();
            }
            if (!memoryUsageProvider.isMajorGCBeanNull()) {
                majorGCInvokedReporter.report(memoryUsageProvider.getMajorGCCount());
                majorGCTimeSpentreporter.report(memoryUsageProvider.getMajorGCTime());
                overallTimespentInGC += memoryUsageProvider.getMajorGCTime();
            }
            // Overall time is reported when either bean exists; the per-kind reporters are called
            // only for beans the provider found.
            if (!memoryUsageProvider.isMinorGCBeanNull() || !memoryUsageProvider.isMajorGCBeanNull()) {
                overallGCTimeSpentreporter.report(overallTimespentInGC);
            }
        } catch (Throwable e) {
            logger.warn("Error in capturing GC metrics, will not be reported", e);
            this.reportGCDisabled = true;
        }
    }

    /**
     * Failure counts for each pool, keyed by the bean, so one pool that keeps failing is dropped
     * without affecting the others.
     */
    private final Map<MemoryPoolMXBean, ADInteger> memPoolRetryCount = new HashMap<MemoryPoolMXBean, ADInteger>();

    void updateMemoryPoolValues() {
        if (this.reportMemoryPoolDisabled) {
            return;
        }

        Iterator<MemoryPoolMXBean> poolIterator = memoryPoolBeans.iterator();
        while (poolIterator.hasNext()) {
            MemoryPoolMXBean pool = poolIterator.next();
            try {
                MemoryUsage usage = pool.getUsage();
                // Each pool's metrics are placed under a copy of gcCategory, which already carries
                // the "Garbage Collection" link, with a "Memory Pools" link and the pool name
                // added.
                CategoryNav memoryPoolCategory = gcCategory.cloneNav();
                memoryPoolCategory.addMetricLink("Memory Pools", pool.getName());

                // Reporters for pools are looked up through createJVMReporter on every update
                // rather than stored in fields, because the set of pools changes as failing pools
                // are removed.
                IMetricReporter currentReporter = jmxMetricReporter.createJVMReporter(memoryPoolCategory, "Current Usage (MB)", metricHandler);
                currentReporter.report(usage.getUsed() / MB_DIVIDER);

                IMetricReporter committedReporter = jmxMetricReporter.createJVMReporter(memoryPoolCategory, "Committed (MB)", metricHandler);
                committedReporter.report(usage.getCommitted() / MB_DIVIDER);

                long reportedMax = usage.getMax();
                // The maximum is skipped when undefined (-1); current and committed values are
                // still reported.
                if (reportedMax != -1) {
                    IMetricReporter maxReporter = jmxMetricReporter.createJVMReporter(memoryPoolCategory, "Max Available (MB)", metricHandler);
                    maxReporter.report(reportedMax / MB_DIVIDER);
                }

            } catch (IllegalArgumentException iaEx) {
                ADInteger retryCountForMemPool = memPoolRetryCount.get(pool);
                if (retryCountForMemPool == null) {
                    // The counter for a pool is created lazily on its first
                    // IllegalArgumentException.
                    retryCountForMemPool = new ADInteger(0);
                    memPoolRetryCount.put(pool, retryCountForMemPool);
                }
                // Uses the same pre-increment comparison as heap and non-heap, so with a limit of
                // N a pool is dropped on its (N+2)th failure.
                if (retryCountForMemPool.getAndIncrement() > jmxServiceConfig.getJmxMemoryMetricRetryCount()) {
                    // retries exhausted for this pool, stop reporting it
                    logger.info("Error in capturing memory pool [" + pool.getName()
                            + "] usage metrics, will not be reported" + iaEx);
                    // Removing through the iterator takes the pool out of memoryPoolBeans for
                    // good, so later updates skip it without checking a flag.
                    poolIterator.remove();
                }
            } catch (Throwable e) {
                logger.warn("Error in capturing memory pool [" + pool.getName()
                        + "] usage metrics, will not be reported", e);
                // Any other error drops only this pool at once; the loop continues with the
                // remaining pools.
                poolIterator.remove();
            }
        }
    }
}
