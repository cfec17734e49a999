/*
 * Collects per-thread timing statistics for proxy operations and logs them on a schedule, and does
 * nothing unless the proxy.healthCheck system property is present when the class loads. Callers
 * either bracket work with captureStart and captureEnd, or pass their own System.nanoTime start to
 * capture. Each call adds the elapsed nanoseconds and one count to the calling thread's slot for
 * that metric. Every ThreadData joins the shared values list, so DataDumpThread can sum all
 * threads into one Counter per metric ordinal. It logs those totals, then subtracts the totals
 * kept from the previous dump to log the interval alone. The runtimeEnabled flag is turned off
 * while totals are read or cleared.
 */
package com.appdynamics.ee.agent.proxy;

import com.fenvetra.ee.agent.configuration.impl.AgentSchedulerManager;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.util.javaspecific.threads.IAgentRunnable;
import com.fenvetra.ee.util.spi.AgentTimeUnit;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

/**
 * This is a utility class which gathers data only when system parameter proxy.healthCheck is set.
 * It is used to collect the timing information from the Proxy and periodically dumps the time taken data.
 */
public class ProxyHealthDataHolder {

    static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.proxy.ProxyHealthDataHolder");

    /**
     * Each constant's ordinal is both the index into the ThreadData arrays and the key in the
     * Counter maps, so adding constants resizes the arrays automatically, but reordering them
     * changes which slot a metric uses.
     */
    public static enum METRIC {
        SYNC_REQ_HANDLER,
        BTINFOREQUEST1, BTINFOREQUEST2, BTINFOREQUEST3, BTINFOREQUEST4, BTINFOREQUEST5,
        BTDETAILS1, BTDETAILS2, BTDETAILS3, BTDETAILS4,
        CONFIG, ERRORS;
    }

    //Flag used to enable the Health Check Gathering
    public static final boolean ENABLED = System.getProperty("proxy.healthCheck") != null;
    /**
     * Measured in seconds, because the dump is scheduled with AgentTimeUnit.SECONDS; 600 seconds
     * is 10 minutes.
     */
    private static final int defaultReportInterval = 600;                                       //Time Interval for dumping the gathered data. Default value is 10 mins

    /**
     * Every ThreadData registers itself here on creation and is never removed,
     * so the dump can sum counters of all threads, including ones that have ended.
     */
    private static final Vector<ThreadData> values = new Vector<ThreadData>();    //All the threads update their metric here
    /**
     * Assigned in the static block whether or not ENABLED is set; the capture methods return
     * before touching it when collection is off.
     */
    static ThreadLocal<ThreadData> threadData;                                                  // Per-thread data holder

    /**
     * Volatile so that a pause set by the dump or by clearData is seen at once by capturing
     * threads; it is only ever changed through the synchronized setRuntimeEnabled.
     */
    private static volatile boolean runtimeEnabled = true;
    /**
     * Holds the from-start totals of the last dump, so the next dump can subtract them; null means
     * the next interval is reported as the full from-start totals.
     */
    private static Map<Integer, Counter> previousDataMap = null;                                //Used if we need to dump the data for a specific interval of time

    static {

        // ENABLED is read once, so setting the property after the class has loaded starts no
        // dumps.
        if (ENABLED) {
            String value = System.getProperty("proxy.healthCheck.reportInterval");
            int lDataReportInterval = defaultReportInterval;

            try {
                if (value != null) {
                    // For example, a value of "300" makes dumps run every 300 seconds, with the
                    // first one after 300 seconds; a value that cannot be parsed is logged and
                    // replaced by 600.
                    lDataReportInterval = Integer.parseInt(value);
                } else {
                    logger.error("System parameter " + "proxy.healthCheck.reportInterval" + " needs to be set along with " + "proxy.healthCheck"
                            + ". Using the default value:" + defaultReportInterval);

                }

            } catch (Exception ex) {
                logger.error("Invalid value set for " + "proxy.healthCheck.reportInterval" + ". Using the default value:" + defaultReportInterval);
            }

            // The same runnable instance is reused on every scheduled run, and it keeps no state
            // of its own between runs.
            final DataDumpThread dumpThread = new DataDumpThread();

            //Schedule the DataDumpThread to run periodically Dumps the data
            AgentSchedulerManager.getAgentGlobalScheduler().scheduleAtFixedRate(dumpThread, lDataReportInterval, lDataReportInterval, AgentTimeUnit.SECONDS);

        }

        // The first threadData.get() on a thread builds a new ThreadData, and that constructor
        // also adds it to values.
        threadData = new ThreadLocal<ProxyHealthDataHolder.ThreadData>() {
            @Override
            protected ThreadData initialValue() {
                return new ThreadData();
            }               // Make it thread safe
        };
    }

    /**
     * Flag controls the data gathering.  if FALSE then we do not record any satistics
     *
     * @param flag
     */
    public static synchronized void setRuntimeEnabled(boolean flag) {
        runtimeEnabled = flag;
    }


    /**
     * A mutable long box, so array slots can be updated in place without locking. Each slot is
     * normally written only by its owning thread, although clearData also resets the slots.
     */
    static class MyLong {
        long value;

        public MyLong() {
            value = 0;
        }

        public void set(long l) {
            value = l;
        }

        public void increment() {
            value++;
        }

        public void increment(long l) {
            value += l;
        }

    }

    //Encapsulates the byte[] so that equals() can be used to check whether two byte[] are equal
    private static final class ByteArrayWrapper {

        private final byte[] data;

        /**
         * Null is rejected here, so equals and hashCode can compare and hash the array contents
         * without null checks.
         */
        public ByteArrayWrapper(byte[] data) {
            if (data == null) {
                throw new NullPointerException();
            }
            this.data = data;
        }

        /**
         * Two wrappers are equal when their arrays have the same length and the same bytes, which
         * lets byte arrays serve as map keys by content.
         */
        @Override
        public boolean equals(Object other) {
            if (!(other instanceof ProxyHealthDataHolder.ByteArrayWrapper)) {
                return false;
            }
            return Arrays.equals(data, ((ProxyHealthDataHolder.ByteArrayWrapper) other).data);
        }

        @Override
        public int hashCode() {
            return Arrays.hashCode(data);
        }
    }


    /**
     * Per-thread counters indexed by METRIC ordinal. startTime holds only the latest captureStart
     * value for the thread, so nested start/end pairs on one thread overwrite each other.
     */
    static class ThreadData {
        public MyLong[] count = new MyLong[METRIC.values().length];
        public MyLong[] responseTime = new MyLong[METRIC.values().length];
        MyLong startTime = new MyLong();

        public ThreadData() {
            fill(count);
            fill(responseTime);
            // Adding to the Vector is synchronized, so threads that create their data at the same
            // time do not lose entries.
            values.add(this);
        }

        private void fill(MyLong[] arr) {
            for (int i = 0; i < arr.length; i++) {
                arr[i] = new MyLong();
            }

        }

    }


    //Records the start time for the current thread
    public static void captureStart() {

        if (!ENABLED) {
            return;
        }

        if (!runtimeEnabled) {
            return;
        }

        try {
            // captureEnd later reads this value on the same thread, so captureStart must run on
            // that thread first; otherwise the elapsed time is measured from an earlier start or
            // from 0.
            ThreadData data = threadData.get();
            data.startTime.value = System.nanoTime();
        } catch (Exception e) {
            e.printStackTrace(System.out);
        }

    }

    //Records the time elapsed since captureStart() for the given metric
    public static void captureEnd(ProxyHealthDataHolder.METRIC metric) {

        if (!ENABLED) {
            return;
        }

        if (!runtimeEnabled) {
            return;
        }

        try {
            ThreadData data = threadData.get();
            // The elapsed time is added before the count is bumped. For example, a start at 1,000
            // ns and an end at 4,500 ns add 3,500 ns and one call.
            data.responseTime[metric.ordinal()].increment(System.nanoTime() - data.startTime.value);
            data.count[metric.ordinal()].increment();

        } catch (Exception e) {
            e.printStackTrace(System.out);
        }
    }

    //Records the time elapsed since the given start time for the given metric
    public static void capture(ProxyHealthDataHolder.METRIC metric, long startTime) {

        if (!ENABLED) {
            return;
        }

        if (!runtimeEnabled) {
            return;
        }

        try {
            ThreadData data = threadData.get();
            // Unlike captureEnd, this ignores the thread's stored startTime, so it works when the
            // start time was taken somewhere else.
            data.responseTime[metric.ordinal()].increment(System.nanoTime() - startTime);
            data.count[metric.ordinal()].increment();

        } catch (Exception e) {
            e.printStackTrace(System.out);
        }
    }


    public static void clearData() {
        setRuntimeEnabled(false);
        // Clearing the previous totals stops the next interval from subtracting old, larger totals
        // from the freshly zeroed counters, which would give negative values.
        previousDataMap = null;
        // Threads keep their existing ThreadData in their ThreadLocal, so counters are reset in
        // place and stay registered for later dumps.
        synchronized (values) {
            for (ThreadData v : values) {
                for (int j = 0; j < METRIC.values().length; j++) {
                    v.count[j].set(0);
                    v.responseTime[j].set(0);
                }
            }
        }
        setRuntimeEnabled(true);
    }

    /**
     * Aggregate for one metric across all threads. Both totals start at 0, and only metrics with a
     * nonzero count get an entry.
     */
    public static class Counter {
        public long totalResponseTime;
        public long totalCount;
        public int metricTypeOrdinal;
    }


    /**
     * Periodically logs the gathered data
     */
    static class DataDumpThread implements IAgentRunnable {

        /**
         * Totals are read first and then passed into the interval calculation, so both log blocks
         * come from one snapshot of the counters.
         */
        @Override
        public void run() {
            //Cumulative
            final Map<Integer, ProxyHealthDataHolder.Counter> dataMapFromStart = dumpDataFromStart();
            StringBuilder fromStartText = printData(dataMapFromStart);
            logger.info("****************************************");
            logger.info("Proxy Health Stats from start of Proxy");
            logger.info("****************************************");
            logger.info(fromStartText);

            //Interval
            Map<Integer, ProxyHealthDataHolder.Counter> dataMapForCurrentInterval = dumpDataForCurrentInterval(dataMapFromStart);
            // When the interval map is null, because the calculation hit an exception, printData
            // logs an empty builder.
            StringBuilder currentIntervalText = printData(dataMapForCurrentInterval);
            logger.info("#########################################");
            logger.info("Proxy Health Stats for current interval");
            logger.info("#########################################");
            logger.info(currentIntervalText);
        }
    }


    /**
     * Returns a new map on every call, so callers may keep it; previousDataMap relies on this,
     * since later dumps do not modify the stored Counters.
     */
    public static Map<Integer, ProxyHealthDataHolder.Counter> dumpDataFromStart() {

        //Stop gathering the counters
        setRuntimeEnabled(false);
        try {
            try {
                // The brief sleep after turning off runtimeEnabled lets captures that had already
                // passed the flag check finish before the counters are read.
                Thread.sleep(50);
            } catch (InterruptedException e) {
                e.printStackTrace(System.out);
            }


            //Key is the metric type
            final Map<Integer, ProxyHealthDataHolder.Counter> dataMap = new HashMap<Integer, ProxyHealthDataHolder.Counter>();

            for (ProxyHealthDataHolder.ThreadData v : values) {
                for (int j = 0; j < METRIC.values().length; j++) {
                    // Skipping zero counts leaves a metric with no calls out of the map entirely,
                    // not present with zero values.
                    if (v.count[j].value != 0) {
                        ProxyHealthDataHolder.Counter data = dataMap.get(j);
                        if (data == null) {
                            data = new ProxyHealthDataHolder.Counter();
                            data.metricTypeOrdinal = j;
                            dataMap.put(j, data);
                        }

                        data.totalResponseTime += v.responseTime[j].value;
                        data.totalCount += v.count[j].value;
                    }
                }
            }
            return dataMap;
        } catch (Exception e) {
            e.printStackTrace(System.out);
        } finally {
            setRuntimeEnabled(true);
        }

        // Reached only when an exception was caught; the interval calculation then fails on the
        // null map inside its own try, and returns null as well.
        return null;
    }


    /**
     * Creates the String builder object containg the data
     *
     * @param dataMap
     */
    private static StringBuilder printData(Map<Integer, ProxyHealthDataHolder.Counter> dataMap) {
        // Lines come out in the map's iteration order, one per entry; a null map gives an empty
        // builder.
        StringBuilder builder = new StringBuilder();
        if (dataMap != null) {

            ProxyHealthDataHolder.METRIC[] metric = ProxyHealthDataHolder.METRIC.values();

            for (ProxyHealthDataHolder.Counter data : dataMap.values()) {
                // The average is total time divided by count, then by 1000. For example, 5,000,000
                // over 10 calls gives 500000.0, which becomes 500.0; a count of 0 gives 0.0.
                double avgRespTime = data.totalCount > 0 ? (double) (data.totalResponseTime * 1.0) / data.totalCount / 1000.0 : 0.0d;

                builder.append("METRIC: " + metric[data.metricTypeOrdinal].name() + " ART(nanoSeconds):" + avgRespTime + " Count:" + data.totalCount + "\n");

            }
        }

        return builder;
    }

    /**
     * @param dataMapFromStart - Data until now
     * @return
     */
    public static Map<Integer, ProxyHealthDataHolder.Counter> dumpDataForCurrentInterval(Map<Integer, ProxyHealthDataHolder.Counter> dataMapFromStart) {
        // Takes the from-start totals produced by the same dump and replaces previousDataMap with
        // them on success.
        setRuntimeEnabled(false);

        try {
            final Map<Integer, ProxyHealthDataHolder.Counter> currentIntervalDataMap = new HashMap<Integer, ProxyHealthDataHolder.Counter>();

            for (Integer metricType : dataMapFromStart.keySet()) {
                ProxyHealthDataHolder.Counter dataFromStart = dataMapFromStart.get(metricType);

                // On the first dump, or the first after clearData, the from-start map itself is
                // both returned and stored, so the whole lifetime counts as the interval. An empty
                // map skips the loop and is stored at the end instead.
                if (previousDataMap == null) {
                    previousDataMap = dataMapFromStart;
                    return dataMapFromStart;
                } else {
                    ProxyHealthDataHolder.Counter dataUntilPreviousInterval = previousDataMap.get(metricType);
                    // The metric had no calls at the previous dump, so all of its from-start
                    // totals belong to this interval.
                    if (dataUntilPreviousInterval == null) {
                        System.out.println("Previous data is null");
                        currentIntervalDataMap.put(metricType, dataFromStart);
                    } else {
                        ProxyHealthDataHolder.Counter dataForCurrentInterval = new ProxyHealthDataHolder.Counter();
                        // For example, a from-start count of 30 and a previous count of 20 give 10
                        // calls in this interval; response times are subtracted the same way.
                        dataForCurrentInterval.totalCount = dataFromStart.totalCount - dataUntilPreviousInterval.totalCount;
                        dataForCurrentInterval.totalResponseTime = dataFromStart.totalResponseTime - dataUntilPreviousInterval.totalResponseTime;
                        dataForCurrentInterval.metricTypeOrdinal = dataFromStart.metricTypeOrdinal;
                        currentIntervalDataMap.put(metricType, dataForCurrentInterval);
                    }

                }
            }
            // Metrics that appeared previously but are absent now are left out of the interval
            // map.
            previousDataMap = dataMapFromStart;
            return currentIntervalDataMap;
        } catch (Exception e) {
            e.printStackTrace(System.out);
        } finally {
            setRuntimeEnabled(true);
        }

        return null;
    }


}
