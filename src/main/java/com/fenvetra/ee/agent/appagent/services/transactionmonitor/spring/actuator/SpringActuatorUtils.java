/*
 * Keeps the static state used to report Spring Actuator metrics: a fixed table that maps each
 * known metric path to how its values are aggregated, rolled up over time, rolled up across a
 * cluster and handled across gaps; a fallback for paths missing from the table; a growing set of
 * metric names; and one lazily built HTTP client. The static initializer fills the table when the
 * class loads, before any method can read it. getMetricMetadata reads that table. setMetrics and
 * getMetrics share the name set. getHttpClient builds the client on its first call and hands out
 * that same instance afterwards.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.spring.actuator;

import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricAggregatorType;
import com.fenvetra.ee.controller.api.constants.MetricClusterRollupType;
import com.fenvetra.ee.controller.api.constants.MetricHoleHandlingType;
import com.fenvetra.ee.controller.api.constants.MetricTimeRollupType;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.http.client.config.RequestConfig;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;

/**
 * Holds only static members and has a private constructor, so every caller in the process shares
 * the same table, name set and client.
 */
public class SpringActuatorUtils
{
    /**
     * Used as a concurrent set of metric names: the keys carry the meaning, and setMetrics only
     * ever stores the value true. Nothing in this class removes a key, so the set only grows for
     * the life of the class.
     */
    private static final ConcurrentHashMap<String, Boolean> metrics = new ConcurrentHashMap<>();

    /**
     * Keys are a metric name followed by a dot and a suffix such as VALUE, COUNT, MAX, TOTAL_TIME,
     * ACTIVE_TASKS or DURATION. Lookups use exact, case-sensitive string equality. A path with a
     * different suffix, or different letter case, misses the table and gets the fallback holder.
     */
    private static final ConcurrentHashMap<String, SpringActuatorMetricMetaDataHolder> metricMetaData = new ConcurrentHashMap<>();

    /**
     * Returned by getMetricMetadata for any path that is not in the table. Some explicit entries,
     * such as jvm.buffer.count.VALUE, carry these same four settings. Removing one of those
     * entries would therefore not change what callers receive for it.
     */
    private static final SpringActuatorMetricMetaDataHolder avgMetricMetaDataHolder = new SpringActuatorMetricMetaDataHolder(
            MetricAggregatorType.AVERAGE, MetricTimeRollupType.AVERAGE,
            MetricClusterRollupType.INDIVIDUAL, MetricHoleHandlingType.REGULAR_COUNTER);

    /**
     * Runs once when the class is initialized, so the table is complete before any static method
     * can read it. No other code in this class writes to metricMetaData after this block. A later
     * put with a key already present would silently replace the earlier holder, so each path must
     * appear only once here.
     */
    static
    {
        // tomcat
        metricMetaData.put("tomcat.sessions.active.current.VALUE",
                new SpringActuatorMetricMetaDataHolder(MetricAggregatorType.AVERAGE,
                        MetricTimeRollupType.AVERAGE,
                        MetricClusterRollupType.COLLECTIVE,
                        MetricHoleHandlingType.REGULAR_COUNTER));
        // The maximum-style gauges here use OBSERVATION with CURRENT time rollup, so the latest
        // observed value is kept rather than averaged. They are also INDIVIDUAL, so each node's
        // value is kept separately instead of being combined across the cluster.
        metricMetaData.put("tomcat.sessions.active.max.VALUE",
                new SpringActuatorMetricMetaDataHolder(MetricAggregatorType.OBSERVATION,
                        MetricTimeRollupType.CURRENT,
                        MetricClusterRollupType.INDIVIDUAL,
                        MetricHoleHandlingType.REGULAR_COUNTER));
        // Uses the same observation, current and individual settings as the entry above it, not
        // the averaged settings of the current-session gauge.
        metricMetaData.put("tomcat.sessions.alive.max.VALUE",
                new SpringActuatorMetricMetaDataHolder(MetricAggregatorType.OBSERVATION,
                        MetricTimeRollupType.CURRENT,
                        MetricClusterRollupType.INDIVIDUAL,
                        MetricHoleHandlingType.REGULAR_COUNTER));
        // The session counters created, expired and rejected are averaged over time and marked
        // COLLECTIVE for cluster rollup, the same as the active-session gauge at the top of this
        // group.
        metricMetaData.put("tomcat.sessions.created.COUNT",
                new SpringActuatorMetricMetaDataHolder(MetricAggregatorType.AVERAGE,
                        MetricTimeRollupType.AVERAGE,
                        MetricClusterRollupType.COLLECTIVE,
                        MetricHoleHandlingType.REGULAR_COUNTER));
        // Has the same settings as the created and rejected counters beside it. Changing one of
        // the three would make them roll up differently from each other.
        metricMetaData.put("tomcat.sessions.expired.COUNT",
                new SpringActuatorMetricMetaDataHolder(MetricAggregatorType.AVERAGE,
                        MetricTimeRollupType.AVERAGE,
                        MetricClusterRollupType.COLLECTIVE,
                        MetricHoleHandlingType.REGULAR_COUNTER));
        // The last Tomcat entry. Any new Tomcat metric that is not added to this group gets the
        // fallback holder, which uses INDIVIDUAL rather than COLLECTIVE cluster rollup.
        metricMetaData.put("tomcat.sessions.rejected.COUNT",
                new SpringActuatorMetricMetaDataHolder(MetricAggregatorType.AVERAGE,
                        MetricTimeRollupType.AVERAGE,
                        MetricClusterRollupType.COLLECTIVE,
                        MetricHoleHandlingType.REGULAR_COUNTER));

        // application
        metricMetaData.put("application.ready.time.VALUE",
                new SpringActuatorMetricMetaDataHolder(MetricAggregatorType.AVERAGE,
                        MetricTimeRollupType.AVERAGE,
                        MetricClusterRollupType.INDIVIDUAL,
                        MetricHoleHandlingType.REGULAR_COUNTER));
        // Has the same four settings as the fallback holder, so a lookup for this path returns the
        // same settings whether or not this entry exists.
        metricMetaData.put("application.started.time.VALUE",
                new SpringActuatorMetricMetaDataHolder(MetricAggregatorType.AVERAGE,
                        MetricTimeRollupType.AVERAGE,
                        MetricClusterRollupType.INDIVIDUAL,
                        MetricHoleHandlingType.REGULAR_COUNTER));

        // disk
        metricMetaData.put("disk.free.VALUE",
                new SpringActuatorMetricMetaDataHolder(MetricAggregatorType.AVERAGE,
                        MetricTimeRollupType.AVERAGE,
                        MetricClusterRollupType.COLLECTIVE,
                        MetricHoleHandlingType.REGULAR_COUNTER));
        // Disk entries are COLLECTIVE, while the fallback is INDIVIDUAL. Removing either disk
        // entry would therefore change its cluster rollup.
        metricMetaData.put("disk.total.VALUE",
                new SpringActuatorMetricMetaDataHolder(MetricAggregatorType.AVERAGE,
                        MetricTimeRollupType.AVERAGE,
                        MetricClusterRollupType.COLLECTIVE,
                        MetricHoleHandlingType.REGULAR_COUNTER));

        // executor
        metricMetaData.put("executor.active.VALUE",
                new SpringActuatorMetricMetaDataHolder(MetricAggregatorType.AVERAGE,
                        MetricTimeRollupType.AVERAGE,
                        MetricClusterRollupType.COLLECTIVE,
                        MetricHoleHandlingType.REGULAR_COUNTER));
        // The only entry in the table that uses SUM for both aggregation and time rollup, so
        // values for this path are added up rather than averaged or taken as the latest.
        metricMetaData.put("executor.completed.COUNT",
                new SpringActuatorMetricMetaDataHolder(MetricAggregatorType.SUM,
                        MetricTimeRollupType.SUM,
                        MetricClusterRollupType.INDIVIDUAL,
                        MetricHoleHandlingType.REGULAR_COUNTER));
        // Pool limits, core here and max below, are observed as their current value instead of
        // averaged.
        metricMetaData.put("executor.pool.core.VALUE",
                new SpringActuatorMetricMetaDataHolder(MetricAggregatorType.OBSERVATION,
                        MetricTimeRollupType.CURRENT,
                        MetricClusterRollupType.INDIVIDUAL,
                        MetricHoleHandlingType.REGULAR_COUNTER));
        // Has the same settings as the core pool size above. The running pool size below is
        // averaged instead.
        metricMetaData.put("executor.pool.max.VALUE",
                new SpringActuatorMetricMetaDataHolder(MetricAggregatorType.OBSERVATION,
                        MetricTimeRollupType.CURRENT,
                        MetricClusterRollupType.INDIVIDUAL,
                        MetricHoleHandlingType.REGULAR_COUNTER));
        // The remaining executor gauges from here on use the same settings as the fallback holder.
        metricMetaData.put("executor.pool.size.VALUE",
                new SpringActuatorMetricMetaDataHolder(MetricAggregatorType.AVERAGE,
                        MetricTimeRollupType.AVERAGE,
                        MetricClusterRollupType.INDIVIDUAL,
                        MetricHoleHandlingType.REGULAR_COUNTER));
        // Has the same four settings as the fallback holder.
        metricMetaData.put("executor.queue.remaining.VALUE",
                new SpringActuatorMetricMetaDataHolder(MetricAggregatorType.AVERAGE,
                        MetricTimeRollupType.AVERAGE,
                        MetricClusterRollupType.INDIVIDUAL,
                        MetricHoleHandlingType.REGULAR_COUNTER));
        // Has the same four settings as the fallback holder, so it ends the executor group without
        // changing any lookup result.
        metricMetaData.put("executor.queued.VALUE",
                new SpringActuatorMetricMetaDataHolder(MetricAggregatorType.AVERAGE,
                        MetricTimeRollupType.AVERAGE,
                        MetricClusterRollupType.INDIVIDUAL,
                        MetricHoleHandlingType.REGULAR_COUNTER));

        // hikaricp
        metricMetaData.put("hikaricp.connections.VALUE",
                new SpringActuatorMetricMetaDataHolder(MetricAggregatorType.OBSERVATION,
                        MetricTimeRollupType.CURRENT,
                        MetricClusterRollupType.COLLECTIVE,
                        MetricHoleHandlingType.REGULAR_COUNTER));
        // The HikariCP timers come as COUNT, MAX and TOTAL_TIME entries. All three are
        // OBSERVATION, CURRENT and INDIVIDUAL. This holds for acquire, creation and usage alike,
        // so the three parts of one timer are reported the same way.
        metricMetaData.put("hikaricp.connections.acquire.COUNT",
                new SpringActuatorMetricMetaDataHolder(MetricAggregatorType.OBSERVATION,
                        MetricTimeRollupType.CURRENT,
                        MetricClusterRollupType.INDIVIDUAL,
                        MetricHoleHandlingType.REGULAR_COUNTER));
        // Has the same settings as the other acquire timer parts beside it.
        metricMetaData.put("hikaricp.connections.acquire.MAX",
                new SpringActuatorMetricMetaDataHolder(MetricAggregatorType.OBSERVATION,
                        MetricTimeRollupType.CURRENT,
                        MetricClusterRollupType.INDIVIDUAL,
                        MetricHoleHandlingType.REGULAR_COUNTER));
        // Completes the acquire timer triple with the same settings as its COUNT and MAX.
        metricMetaData.put("hikaricp.connections.acquire.TOTAL_TIME",
                new SpringActuatorMetricMetaDataHolder(MetricAggregatorType.OBSERVATION,
                        MetricTimeRollupType.CURRENT,
                        MetricClusterRollupType.INDIVIDUAL,
                        MetricHoleHandlingType.REGULAR_COUNTER));
        // Connection-count gauges such as active, idle and pending are averaged and COLLECTIVE,
        // unlike the timers in this group, which are observed and INDIVIDUAL.
        metricMetaData.put("hikaricp.connections.active.VALUE",
                new SpringActuatorMetricMetaDataHolder(MetricAggregatorType.AVERAGE,
                        MetricTimeRollupType.AVERAGE,
                        MetricClusterRollupType.COLLECTIVE,
                        MetricHoleHandlingType.REGULAR_COUNTER));
        // Has the same settings as the acquire timer triple above.
        metricMetaData.put("hikaricp.connections.creation.COUNT",
                new SpringActuatorMetricMetaDataHolder(MetricAggregatorType.OBSERVATION,
                        MetricTimeRollupType.CURRENT,
                        MetricClusterRollupType.INDIVIDUAL,
                        MetricHoleHandlingType.REGULAR_COUNTER));
        // Has the same settings as the acquire timer triple above.
        metricMetaData.put("hikaricp.connections.creation.MAX",
                new SpringActuatorMetricMetaDataHolder(MetricAggregatorType.OBSERVATION,
                        MetricTimeRollupType.CURRENT,
                        MetricClusterRollupType.INDIVIDUAL,
                        MetricHoleHandlingType.REGULAR_COUNTER));
        // Completes the creation timer triple.
        metricMetaData.put("hikaricp.connections.creation.TOTAL_TIME",
                new SpringActuatorMetricMetaDataHolder(MetricAggregatorType.OBSERVATION,
                        MetricTimeRollupType.CURRENT,
                        MetricClusterRollupType.INDIVIDUAL,
                        MetricHoleHandlingType.REGULAR_COUNTER));
        // Has the same settings as the active-connection gauge.
        metricMetaData.put("hikaricp.connections.idle.VALUE",
                new SpringActuatorMetricMetaDataHolder(MetricAggregatorType.AVERAGE,
                        MetricTimeRollupType.AVERAGE,
                        MetricClusterRollupType.COLLECTIVE,
                        MetricHoleHandlingType.REGULAR_COUNTER));
        // The configured max and min connection counts are observed as current values and are
        // COLLECTIVE across the cluster.
        metricMetaData.put("hikaricp.connections.max.VALUE",
                new SpringActuatorMetricMetaDataHolder(MetricAggregatorType.OBSERVATION,
                        MetricTimeRollupType.CURRENT,
                        MetricClusterRollupType.COLLECTIVE,
                        MetricHoleHandlingType.REGULAR_COUNTER));
        // Has the same settings as the max entry above it.
        metricMetaData.put("hikaricp.connections.min.VALUE",
                new SpringActuatorMetricMetaDataHolder(MetricAggregatorType.OBSERVATION,
                        MetricTimeRollupType.CURRENT,
                        MetricClusterRollupType.COLLECTIVE,
                        MetricHoleHandlingType.REGULAR_COUNTER));
        // Has the same settings as the active and idle gauges.
        metricMetaData.put("hikaricp.connections.pending.VALUE",
                new SpringActuatorMetricMetaDataHolder(MetricAggregatorType.AVERAGE,
                        MetricTimeRollupType.AVERAGE,
                        MetricClusterRollupType.COLLECTIVE,
                        MetricHoleHandlingType.REGULAR_COUNTER));
        // The timeout counter is observed as its current value rather than averaged, and it is
        // COLLECTIVE.
        metricMetaData.put("hikaricp.connections.timeout.COUNT",
                new SpringActuatorMetricMetaDataHolder(MetricAggregatorType.OBSERVATION,
                        MetricTimeRollupType.CURRENT,
                        MetricClusterRollupType.COLLECTIVE,
                        MetricHoleHandlingType.REGULAR_COUNTER));
        // Has the same settings as the other HikariCP timer triples.
        metricMetaData.put("hikaricp.connections.usage.COUNT",
                new SpringActuatorMetricMetaDataHolder(MetricAggregatorType.OBSERVATION,
                        MetricTimeRollupType.CURRENT,
                        MetricClusterRollupType.INDIVIDUAL,
                        MetricHoleHandlingType.REGULAR_COUNTER));
        // Has the same settings as the other HikariCP timer triples.
        metricMetaData.put("hikaricp.connections.usage.MAX",
                new SpringActuatorMetricMetaDataHolder(MetricAggregatorType.OBSERVATION,
                        MetricTimeRollupType.CURRENT,
                        MetricClusterRollupType.INDIVIDUAL,
                        MetricHoleHandlingType.REGULAR_COUNTER));
        // Completes the usage timer triple.
        metricMetaData.put("hikaricp.connections.usage.TOTAL_TIME",
                new SpringActuatorMetricMetaDataHolder(MetricAggregatorType.OBSERVATION,
                        MetricTimeRollupType.CURRENT,
                        MetricClusterRollupType.INDIVIDUAL,
                        MetricHoleHandlingType.REGULAR_COUNTER));

        // http.server.requests
        metricMetaData.put("http.server.requests.COUNT",
                new SpringActuatorMetricMetaDataHolder(MetricAggregatorType.OBSERVATION,
                        MetricTimeRollupType.CURRENT,
                        MetricClusterRollupType.COLLECTIVE,
                        MetricHoleHandlingType.REGULAR_COUNTER));
        // The request timer parts COUNT, MAX and TOTAL_TIME are observed as current values, like
        // the HikariCP timers. They are COLLECTIVE rather than INDIVIDUAL, so they are combined
        // across the cluster.
        metricMetaData.put("http.server.requests.MAX",
                new SpringActuatorMetricMetaDataHolder(MetricAggregatorType.OBSERVATION,
                        MetricTimeRollupType.CURRENT,
                        MetricClusterRollupType.COLLECTIVE,
                        MetricHoleHandlingType.REGULAR_COUNTER));
        // Completes the request timer triple with the same settings as its COUNT and MAX.
        metricMetaData.put("http.server.requests.TOTAL_TIME",
                new SpringActuatorMetricMetaDataHolder(MetricAggregatorType.OBSERVATION,
                        MetricTimeRollupType.CURRENT,
                        MetricClusterRollupType.COLLECTIVE,
                        MetricHoleHandlingType.REGULAR_COUNTER));
        // The active-request entries use ACTIVE_TASKS and DURATION as suffixes instead of VALUE or
        // COUNT. A caller must build exactly these strings to get this holder rather than the
        // fallback.
        metricMetaData.put("http.server.requests.active.ACTIVE_TASKS",
                new SpringActuatorMetricMetaDataHolder(MetricAggregatorType.AVERAGE,
                        MetricTimeRollupType.AVERAGE,
                        MetricClusterRollupType.COLLECTIVE,
                        MetricHoleHandlingType.REGULAR_COUNTER));
        // Averaged and COLLECTIVE, like the ACTIVE_TASKS entry above.
        metricMetaData.put("http.server.requests.active.DURATION",
                new SpringActuatorMetricMetaDataHolder(MetricAggregatorType.AVERAGE,
                        MetricTimeRollupType.AVERAGE,
                        MetricClusterRollupType.COLLECTIVE,
                        MetricHoleHandlingType.REGULAR_COUNTER));

        // jdbc
        metricMetaData.put("jdbc.connections.active.VALUE",
                new SpringActuatorMetricMetaDataHolder(MetricAggregatorType.AVERAGE,
                        MetricTimeRollupType.AVERAGE,
                        MetricClusterRollupType.COLLECTIVE,
                        MetricHoleHandlingType.REGULAR_COUNTER));
        // Has the same settings as the active JDBC connection gauge.
        metricMetaData.put("jdbc.connections.idle.VALUE",
                new SpringActuatorMetricMetaDataHolder(MetricAggregatorType.AVERAGE,
                        MetricTimeRollupType.AVERAGE,
                        MetricClusterRollupType.COLLECTIVE,
                        MetricHoleHandlingType.REGULAR_COUNTER));
        // Observed as a current value and COLLECTIVE.
        metricMetaData.put("jdbc.connections.max.VALUE",
                new SpringActuatorMetricMetaDataHolder(MetricAggregatorType.OBSERVATION,
                        MetricTimeRollupType.CURRENT,
                        MetricClusterRollupType.COLLECTIVE,
                        MetricHoleHandlingType.REGULAR_COUNTER));
        // Observed as a current value with INDIVIDUAL cluster rollup.
        metricMetaData.put("jdbc.connections.min.VALUE",
                new SpringActuatorMetricMetaDataHolder(MetricAggregatorType.OBSERVATION,
                        MetricTimeRollupType.CURRENT,
                        MetricClusterRollupType.INDIVIDUAL,
                        MetricHoleHandlingType.REGULAR_COUNTER));

        // jvm
        metricMetaData.put("jvm.buffer.count.VALUE",
                new SpringActuatorMetricMetaDataHolder(MetricAggregatorType.AVERAGE,
                        MetricTimeRollupType.AVERAGE,
                        MetricClusterRollupType.INDIVIDUAL,
                        MetricHoleHandlingType.REGULAR_COUNTER));
        // The buffer gauges match the fallback holder.
        metricMetaData.put("jvm.buffer.memory.used.VALUE",
                new SpringActuatorMetricMetaDataHolder(MetricAggregatorType.AVERAGE,
                        MetricTimeRollupType.AVERAGE,
                        MetricClusterRollupType.INDIVIDUAL,
                        MetricHoleHandlingType.REGULAR_COUNTER));
        // Has the same four settings as the fallback holder.
        metricMetaData.put("jvm.buffer.total.capacity.VALUE",
                new SpringActuatorMetricMetaDataHolder(MetricAggregatorType.AVERAGE,
                        MetricTimeRollupType.AVERAGE,
                        MetricClusterRollupType.INDIVIDUAL,
                        MetricHoleHandlingType.REGULAR_COUNTER));
        // Loaded-class count is averaged like the fallback, but COLLECTIVE instead of INDIVIDUAL.
        metricMetaData.put("jvm.classes.loaded.VALUE",
                new SpringActuatorMetricMetaDataHolder(MetricAggregatorType.AVERAGE,
                        MetricTimeRollupType.AVERAGE,
                        MetricClusterRollupType.COLLECTIVE,
                        MetricHoleHandlingType.REGULAR_COUNTER));
        // Unloaded-class count is observed as its current value and is COLLECTIVE.
        metricMetaData.put("jvm.classes.unloaded.COUNT",
                new SpringActuatorMetricMetaDataHolder(MetricAggregatorType.OBSERVATION,
                        MetricTimeRollupType.CURRENT,
                        MetricClusterRollupType.COLLECTIVE,
                        MetricHoleHandlingType.REGULAR_COUNTER));
        // Has the same four settings as the fallback holder.
        metricMetaData.put("jvm.compilation.time.COUNT",
                new SpringActuatorMetricMetaDataHolder(MetricAggregatorType.AVERAGE,
                        MetricTimeRollupType.AVERAGE,
                        MetricClusterRollupType.INDIVIDUAL,
                        MetricHoleHandlingType.REGULAR_COUNTER));
        // The concurrent-phase timer triple is averaged and INDIVIDUAL, which matches the
        // fallback. The GC pause triple further down is observed as current values instead.
        metricMetaData.put("jvm.gc.concurrent.phase.time.COUNT",
                new SpringActuatorMetricMetaDataHolder(MetricAggregatorType.AVERAGE,
                        MetricTimeRollupType.AVERAGE,
                        MetricClusterRollupType.INDIVIDUAL,
                        MetricHoleHandlingType.REGULAR_COUNTER));
        // Has the same settings as the concurrent-phase COUNT entry.
        metricMetaData.put("jvm.gc.concurrent.phase.time.MAX",
                new SpringActuatorMetricMetaDataHolder(MetricAggregatorType.AVERAGE,
                        MetricTimeRollupType.AVERAGE,
                        MetricClusterRollupType.INDIVIDUAL,
                        MetricHoleHandlingType.REGULAR_COUNTER));
        // Completes the concurrent-phase triple.
        metricMetaData.put("jvm.gc.concurrent.phase.time.TOTAL_TIME",
                new SpringActuatorMetricMetaDataHolder(MetricAggregatorType.AVERAGE,
                        MetricTimeRollupType.AVERAGE,
                        MetricClusterRollupType.INDIVIDUAL,
                        MetricHoleHandlingType.REGULAR_COUNTER));
        // Has the same four settings as the fallback holder.
        metricMetaData.put("jvm.gc.live.data.size.VALUE",
                new SpringActuatorMetricMetaDataHolder(MetricAggregatorType.AVERAGE,
                        MetricTimeRollupType.AVERAGE,
                        MetricClusterRollupType.INDIVIDUAL,
                        MetricHoleHandlingType.REGULAR_COUNTER));
        // The maximum data size is observed as its current value instead of averaged, unlike the
        // live data size above it.
        metricMetaData.put("jvm.gc.max.data.size.VALUE",
                new SpringActuatorMetricMetaDataHolder(MetricAggregatorType.OBSERVATION,
                        MetricTimeRollupType.CURRENT,
                        MetricClusterRollupType.INDIVIDUAL,
                        MetricHoleHandlingType.REGULAR_COUNTER));
        // Has the same four settings as the fallback holder.
        metricMetaData.put("jvm.gc.memory.allocated.COUNT",
                new SpringActuatorMetricMetaDataHolder(MetricAggregatorType.AVERAGE,
                        MetricTimeRollupType.AVERAGE,
                        MetricClusterRollupType.INDIVIDUAL,
                        MetricHoleHandlingType.REGULAR_COUNTER));
        // Has the same four settings as the fallback holder.
        metricMetaData.put("jvm.gc.memory.promoted.COUNT",
                new SpringActuatorMetricMetaDataHolder(MetricAggregatorType.AVERAGE,
                        MetricTimeRollupType.AVERAGE,
                        MetricClusterRollupType.INDIVIDUAL,
                        MetricHoleHandlingType.REGULAR_COUNTER));
        // Has the same four settings as the fallback holder.
        metricMetaData.put("jvm.gc.overhead.VALUE",
                new SpringActuatorMetricMetaDataHolder(MetricAggregatorType.AVERAGE,
                        MetricTimeRollupType.AVERAGE,
                        MetricClusterRollupType.INDIVIDUAL,
                        MetricHoleHandlingType.REGULAR_COUNTER));
        // The pause timer parts COUNT, MAX and TOTAL_TIME are all OBSERVATION, CURRENT and
        // INDIVIDUAL, so each reports its latest reading per node.
        metricMetaData.put("jvm.gc.pause.COUNT",
                new SpringActuatorMetricMetaDataHolder(MetricAggregatorType.OBSERVATION,
                        MetricTimeRollupType.CURRENT,
                        MetricClusterRollupType.INDIVIDUAL,
                        MetricHoleHandlingType.REGULAR_COUNTER));
        // Has the same settings as the pause COUNT entry.
        metricMetaData.put("jvm.gc.pause.MAX",
                new SpringActuatorMetricMetaDataHolder(MetricAggregatorType.OBSERVATION,
                        MetricTimeRollupType.CURRENT,
                        MetricClusterRollupType.INDIVIDUAL,
                        MetricHoleHandlingType.REGULAR_COUNTER));
        // Completes the pause timer triple.
        metricMetaData.put("jvm.gc.pause.TOTAL_TIME",
                new SpringActuatorMetricMetaDataHolder(MetricAggregatorType.OBSERVATION,
                        MetricTimeRollupType.CURRENT,
                        MetricClusterRollupType.INDIVIDUAL,
                        MetricHoleHandlingType.REGULAR_COUNTER));
        // Has the same four settings as the fallback holder.
        metricMetaData.put("jvm.info.VALUE",
                new SpringActuatorMetricMetaDataHolder(MetricAggregatorType.AVERAGE,
                        MetricTimeRollupType.AVERAGE,
                        MetricClusterRollupType.INDIVIDUAL,
                        MetricHoleHandlingType.REGULAR_COUNTER));
        // Has the same four settings as the fallback holder.
        metricMetaData.put("jvm.memory.committed.VALUE",
                new SpringActuatorMetricMetaDataHolder(MetricAggregatorType.AVERAGE,
                        MetricTimeRollupType.AVERAGE,
                        MetricClusterRollupType.INDIVIDUAL,
                        MetricHoleHandlingType.REGULAR_COUNTER));
        // Has the same four settings as the fallback holder.
        metricMetaData.put("jvm.memory.max.VALUE",
                new SpringActuatorMetricMetaDataHolder(MetricAggregatorType.AVERAGE,
                        MetricTimeRollupType.AVERAGE,
                        MetricClusterRollupType.INDIVIDUAL,
                        MetricHoleHandlingType.REGULAR_COUNTER));
        // Has the same four settings as the fallback holder.
        metricMetaData.put("jvm.memory.usage.after.gc.VALUE",
                new SpringActuatorMetricMetaDataHolder(MetricAggregatorType.AVERAGE,
                        MetricTimeRollupType.AVERAGE,
                        MetricClusterRollupType.INDIVIDUAL,
                        MetricHoleHandlingType.REGULAR_COUNTER));
        // Used memory differs from the other memory gauges only in being COLLECTIVE.
        metricMetaData.put("jvm.memory.used.VALUE",
                new SpringActuatorMetricMetaDataHolder(MetricAggregatorType.AVERAGE,
                        MetricTimeRollupType.AVERAGE,
                        MetricClusterRollupType.COLLECTIVE,
                        MetricHoleHandlingType.REGULAR_COUNTER));
        // Daemon and live thread counts are averaged and COLLECTIVE.
        metricMetaData.put("jvm.threads.daemon.VALUE",
                new SpringActuatorMetricMetaDataHolder(MetricAggregatorType.AVERAGE,
                        MetricTimeRollupType.AVERAGE,
                        MetricClusterRollupType.COLLECTIVE,
                        MetricHoleHandlingType.REGULAR_COUNTER));
        // Has the same settings as the daemon thread count.
        metricMetaData.put("jvm.threads.live.VALUE",
                new SpringActuatorMetricMetaDataHolder(MetricAggregatorType.AVERAGE,
                        MetricTimeRollupType.AVERAGE,
                        MetricClusterRollupType.COLLECTIVE,
                        MetricHoleHandlingType.REGULAR_COUNTER));
        // The peak thread count is observed as its current value, the same treatment as the other
        // maximum-style gauges in the table.
        metricMetaData.put("jvm.threads.peak.VALUE",
                new SpringActuatorMetricMetaDataHolder(MetricAggregatorType.OBSERVATION,
                        MetricTimeRollupType.CURRENT,
                        MetricClusterRollupType.INDIVIDUAL,
                        MetricHoleHandlingType.REGULAR_COUNTER));
        // Has the same four settings as the fallback holder.
        metricMetaData.put("jvm.threads.started.COUNT",
                new SpringActuatorMetricMetaDataHolder(MetricAggregatorType.AVERAGE,
                        MetricTimeRollupType.AVERAGE,
                        MetricClusterRollupType.INDIVIDUAL,
                        MetricHoleHandlingType.REGULAR_COUNTER));
        // Has the same four settings as the fallback holder.
        metricMetaData.put("jvm.threads.states.VALUE",
                new SpringActuatorMetricMetaDataHolder(MetricAggregatorType.AVERAGE,
                        MetricTimeRollupType.AVERAGE,
                        MetricClusterRollupType.INDIVIDUAL,
                        MetricHoleHandlingType.REGULAR_COUNTER));

        // logback
        metricMetaData.put("logback.events.COUNT",
                new SpringActuatorMetricMetaDataHolder(MetricAggregatorType.AVERAGE,
                        MetricTimeRollupType.AVERAGE,
                        MetricClusterRollupType.COLLECTIVE,
                        MetricHoleHandlingType.REGULAR_COUNTER));

        // process
        metricMetaData.put("process.cpu.usage.VALUE",
                new SpringActuatorMetricMetaDataHolder(MetricAggregatorType.AVERAGE,
                        MetricTimeRollupType.AVERAGE,
                        MetricClusterRollupType.INDIVIDUAL,
                        MetricHoleHandlingType.REGULAR_COUNTER));
        // The file-handle limit is observed as its current value and is COLLECTIVE, while the
        // open-file count below it is averaged.
        metricMetaData.put("process.files.max.VALUE",
                new SpringActuatorMetricMetaDataHolder(MetricAggregatorType.OBSERVATION,
                        MetricTimeRollupType.CURRENT,
                        MetricClusterRollupType.COLLECTIVE,
                        MetricHoleHandlingType.REGULAR_COUNTER));
        // Averaged and COLLECTIVE.
        metricMetaData.put("process.files.open.VALUE",
                new SpringActuatorMetricMetaDataHolder(MetricAggregatorType.AVERAGE,
                        MetricTimeRollupType.AVERAGE,
                        MetricClusterRollupType.COLLECTIVE,
                        MetricHoleHandlingType.REGULAR_COUNTER));
        // Start time and uptime are observed as current values, so the latest reading is kept
        // rather than averaged.
        metricMetaData.put("process.start.time.VALUE",
                new SpringActuatorMetricMetaDataHolder(MetricAggregatorType.OBSERVATION,
                        MetricTimeRollupType.CURRENT,
                        MetricClusterRollupType.INDIVIDUAL,
                        MetricHoleHandlingType.REGULAR_COUNTER));
        // Has the same settings as the start-time entry.
        metricMetaData.put("process.uptime.VALUE",
                new SpringActuatorMetricMetaDataHolder(MetricAggregatorType.OBSERVATION,
                        MetricTimeRollupType.CURRENT,
                        MetricClusterRollupType.INDIVIDUAL,
                        MetricHoleHandlingType.REGULAR_COUNTER));

        // spring
        metricMetaData.put("spring.data.repository.invocations.COUNT",
                new SpringActuatorMetricMetaDataHolder(MetricAggregatorType.OBSERVATION,
                        MetricTimeRollupType.CURRENT,
                        MetricClusterRollupType.COLLECTIVE,
                        MetricHoleHandlingType.REGULAR_COUNTER));
        // The repository invocation timer parts are observed as current values and are COLLECTIVE,
        // the same as the HTTP request timer triple.
        metricMetaData.put("spring.data.repository.invocations.MAX",
                new SpringActuatorMetricMetaDataHolder(MetricAggregatorType.OBSERVATION,
                        MetricTimeRollupType.CURRENT,
                        MetricClusterRollupType.COLLECTIVE,
                        MetricHoleHandlingType.REGULAR_COUNTER));
        // Completes the repository invocation triple.
        metricMetaData.put("spring.data.repository.invocations.TOTAL_TIME",
                new SpringActuatorMetricMetaDataHolder(MetricAggregatorType.OBSERVATION,
                        MetricTimeRollupType.CURRENT,
                        MetricClusterRollupType.COLLECTIVE,
                        MetricHoleHandlingType.REGULAR_COUNTER));

        // system
        metricMetaData.put("system.cpu.count.VALUE",
                new SpringActuatorMetricMetaDataHolder(MetricAggregatorType.AVERAGE,
                        MetricTimeRollupType.AVERAGE,
                        MetricClusterRollupType.INDIVIDUAL,
                        MetricHoleHandlingType.REGULAR_COUNTER));
        // The CPU count and usage entries have the same four settings as the fallback holder.
        metricMetaData.put("system.cpu.usage.VALUE",
                new SpringActuatorMetricMetaDataHolder(MetricAggregatorType.AVERAGE,
                        MetricTimeRollupType.AVERAGE,
                        MetricClusterRollupType.INDIVIDUAL,
                        MetricHoleHandlingType.REGULAR_COUNTER));
        // This is the only entry in the table that uses RATE_COUNTER hole handling. Every other
        // entry uses REGULAR_COUNTER. Changing it to match its neighbours changes how this one
        // metric is handled across gaps.
        metricMetaData.put("system.load.average.1m.VALUE",
                new SpringActuatorMetricMetaDataHolder(MetricAggregatorType.AVERAGE,
                        MetricTimeRollupType.AVERAGE,
                        MetricClusterRollupType.COLLECTIVE,
                        MetricHoleHandlingType.RATE_COUNTER));
    }

    /**
     * Stays null until the first getHttpClient call. After that it keeps the same instance,
     * because nothing in this class sets it back to null.
     */
    private static CloseableHttpClient httpClient;

    /**
     * Private so that no instances are made; every member is reached statically.
     */
    private SpringActuatorUtils()
    {
    }

    /**
     * Builds the client on the first call and returns that same instance on every later call.
     * Closing the returned client would leave the field pointing at a closed client for all other
     * callers.
     */
    public static CloseableHttpClient getHttpClient()
    {
        // The null check is the only thing that decides whether a new client is built.
        if (httpClient == null)
        {
            // Storing the new client in the field is what makes later calls reuse it instead of
            // building another.
            httpClient = createHttpClient();
        }
        return httpClient;
    }

    /**
     * Builds a client from HttpClientBuilder defaults. The only changed setting is the default
     * request configuration, so every request sent through it gets that configuration unless the
     * request sets its own.
     */
    private static CloseableHttpClient createHttpClient()
    {
        HttpClientBuilder clientBuilder = HttpClientBuilder.create();
        // Only the connection request timeout is set, at 1000 milliseconds. This limits how long a
        // request waits to lease a connection from the client's pool. Connect and socket timeouts
        // are not set here.
        RequestConfig requestConfig = RequestConfig.custom()
                .setConnectionRequestTimeout(1_000)
                .build();
        // Installing the configuration as the default is what makes the 1000 ms limit apply to
        // requests that carry no configuration of their own.
        return clientBuilder
                .setDefaultRequestConfig(requestConfig)
                .build();
    }

    /**
     * Never returns null: a known path gets its table entry, and any other path gets the shared
     * fallback holder. For example, "jvm.gc.pause.COUNT" yields OBSERVATION, CURRENT and
     * INDIVIDUAL, while "jvm.gc.pause.count" has different case, misses the table and yields
     * AVERAGE, AVERAGE and INDIVIDUAL. A null path throws NullPointerException, because
     * ConcurrentHashMap does not accept null keys.
     */
    public static SpringActuatorMetricMetaDataHolder getMetricMetadata(final String metricPath)
    {
        // A plain get with no defaulting, so an absent key comes back as null and is handled on
        // the next line.
        SpringActuatorMetricMetaDataHolder metricMetaDataHolder = metricMetaData.get(metricPath);
        // Every unknown path receives the same fallback instance, not a new holder for each call.
        return metricMetaDataHolder != null ? metricMetaDataHolder : avgMetricMetaDataHolder;
    }

    /**
     * Returns the live map itself, not a copy. Anything a caller adds or removes is seen by every
     * other caller and by later setMetrics calls.
     */
    public static ConcurrentHashMap<String, Boolean> getMetrics()
    {
        // Because the map is a ConcurrentHashMap, callers can iterate it while setMetrics adds
        // names, without getting ConcurrentModificationException.
        return metrics;
    }

    /**
     * Adds each name in the list to the shared set. Names already present stay as they are, and
     * nothing is ever removed. For example, with the set holding {a}, a call with [a, b, b] leaves
     * {a, b}. A null list throws NullPointerException in the loop, and a null element throws it
     * from the map.
     */
    public static void setMetrics(final ArrayList<String> actuatorMetrics)
    {
        // Goes through the list in order. Because putIfAbsent keeps the first value stored,
        // duplicates later in the list have no effect.
        for (String metric : actuatorMetrics)
        {
            // putIfAbsent does not overwrite an existing value, so a name some other caller has
            // already stored keeps its existing value.
            metrics.putIfAbsent(metric, true);
        }
    }
}
