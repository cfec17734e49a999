/*
 * Collects batches of exit calls handed in by producers, filters and normalizes them, folds them
 * into a shared top-K aggregator, and reports the aggregated summary stats to the controller every
 * five minutes. process() puts an Object[] entry into a bounded buffer. A ProcessTask runs with a
 * fixed 100 ms delay, takes up to MAX_TO_PROCESS_PER_RUN entries per run and dispatches each
 * through handleExitCallsObj by its RDS or RSD tag. The static algorithm instance is shared by the
 * process thread, hotDisable and the ReporterTask, and each of its calls here runs under mutex.
 * The reporter is aligned to the next five-minute boundary plus a random offset, and is
 * rescheduled when the controller time-skew snapshot changes.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.topk;

import com.fenvetra.ee.agent.appagent.kernel.AgentRestRequestFactory;
import com.fenvetra.ee.agent.appagent.kernel.config.AgentRequestLogger;
import com.fenvetra.ee.agent.appagent.kernel.config.acnp.NodeProperty;
import com.fenvetra.ee.agent.appagent.kernel.config.acnp.NodePropertyListener;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotExitCallSummaryHelper;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.DevModeConfig;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.JDBCConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.topk.datastructures.BoundedCLQ;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.topk.datastructures.IBoundedBuffer;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.topk.datastructures.IPrintHandler;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.topk.datastructures.SummaryStats;
import com.fenvetra.ee.agent.commonservices.timeskewhandling.spi.ControllerTimeSkewSnapshot;
import com.fenvetra.ee.agent.commonservices.timeskewhandling.spi.IControllerTimeSkewHandler;
import com.fenvetra.ee.agent.configuration.spi.IAgentSchedulerManager;
import com.fenvetra.ee.agent.debug.AgentDebugEventSender;
import com.fenvetra.ee.agent.debug.events.AgentDebugTSSEvent;
import com.fenvetra.ee.agent.util.SynchronizedPoolingHashMapPool;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.scrub.SensitiveDataScrubber;
import com.fenvetra.ee.agent.util.transactionmonitor.EntryExitPointTypeUtils;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TopSummaryStatsItem;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.ee.rest.ResponseReadException;
import com.fenvetra.ee.rest.controller.request.spi.ITopSummaryStatsRequest;
import com.fenvetra.ee.util.clock.ClockUtils;
import com.fenvetra.ee.util.collections.poolable.PoolingHashMap;
import com.fenvetra.ee.util.enums.EnumHelper;
import com.fenvetra.ee.util.javaspecific.atomic.AgentAtomicIntegerImpl;
import com.fenvetra.ee.util.javaspecific.mutable.ADBoolean;
import com.fenvetra.ee.util.javaspecific.threads.IAgentRunnable;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.IAgentAtomicInteger;
import com.fenvetra.ee.util.spi.IAgentScheduledFuture;
import com.fenvetra.ee.util.spi.IHttpExecutionResponse;
import com.fenvetra.ee.util.sql.SQLTokenizer;
import com.fenvetra.ee.util.string.StringOperations;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * A producer will call process(...) to add exit call objects in the queue.
 * The ProcessTask regularly empties this queue and starts to aggregate summary stats in memory.
 * The reporter task regularly copies these summary stats objects and then sends them to the controller.
 */
@Singleton
@NodePropertyListener(id = "TopBackendsProcessor")
public class TopBackendsProcessor implements IPrintHandler, Observer {

    private final static IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.topk.TopBackendsProcessor");

    /**
     * Entry tags checked by reference in handleExitCallsObj, so element 0 of an entry must be this
     * exact constant; an equal string built elsewhere matches neither branch and the entry is
     * silently skipped.
     */
    public static final String RDS = "RDS";
    public static final String RSD = "RSD";

    private static final int NUM_MS_IN_MIN = 60 * 1000;
    /**
     * Threshold used when rescheduling: a boundary closer than this is skipped in favour of the
     * following one.
     */
    private static final int NUM_MS_IN_HALF_MIN = 30 * 1000;
    /**
     * Lower and upper bounds, in ms, of the random offset added after each five-minute boundary.
     */
    private static final int NUM_MIN_MS_DELAY = 4000;
    private static final int NUM_MAX_MS_DELAY = 20000;
    private static final int DEFAULT_REPORTING_INTERVAL_IN_MS = 5 * NUM_MS_IN_MIN; //5 minute
    private static final int DEFAULT_PROCESSING_INTERVAL_IN_MS = 100; //100 ms
    private static final String QUESTION_REGEX = "?";
    /**
     * Capacity of the BoundedCLQ; what happens on overflow is decided by that class together with
     * the print handler it is given.
     */
    private static final int DEFAULT_MAX_BUFFER_SIZE = 2048;


    private final IAgentSchedulerManager schedulerManager;
    private final IConfigurationChannel configurationChannel;

    /**
     * Created in the constructor with this object as its print handler; print() unpacks an entry
     * in log mode and traces each call as dropped instead of aggregating it.
     */
    private IBoundedBuffer<Object> buffer;///TODO: make configurable
    private final JDBCConfiguration jdbcConfiguration;

    // Whether the URL should include all the query parameters or not
    private boolean isCompleteUrl = true;

    /**
     * Read once at the start of each ProcessTask run; at the default of 50 entries per 100 ms run
     * the drain rate is at most about 500 entries per second.
     */
    public static volatile int MAX_TO_PROCESS_PER_RUN = 50;

    /**
     * Thresholds are atomic because node-property setters and update() can change them while the
     * ProcessTask thread reads them through shouldBeTracked.
     */
    private IAgentAtomicInteger minDurationForExitCallSave = new AgentAtomicIntegerImpl(50); // save exit calls greater or equal to this value
    private IAgentAtomicInteger minDurationForJDBCCallSample = new AgentAtomicIntegerImpl(10); // save exit calls greater or equal to this value
    /**
     * Restored into minDurationForJDBCCallSample when dev mode is switched off.
     */
    private IAgentAtomicInteger oldMinDurationForJDBCCallSample = new AgentAtomicIntegerImpl(10); // hold the old value of min jdbc..

    /**
     * reporterFuture is replaced on every reschedule; only the latest future is kept and cancelled
     * later.
     */
    private IAgentScheduledFuture processTaskFuture;
    private IAgentScheduledFuture reporterFuture;

    /**
     * Guards every process and getAndReset call on the shared algorithm, so a report never swaps
     * out the aggregate while a tuple is being added.
     */
    private final Object mutex = new Object();

    /**
     * Volatile because process(), ProcessTask and ReporterTask read it on different threads.
     */
    private volatile boolean disableField = false;

    /**
     * Static, so the aggregate is shared by every instance and every ReporterTask created on
     * reschedule.
     */
    private static final ITopKAlgorithm algorithm = new TopKAlgorithm();
	private final SensitiveDataScrubber sensitiveDataScrubber;

	@Inject
    public TopBackendsProcessor(IAgentSchedulerManager schedulerManager, IConfigManager configManager, IConfigurationChannel configurationChannel, DevModeConfig devModeConfig, JDBCConfiguration jdbcConfiguration, SensitiveDataScrubber sensitiveDataScrubber) {
        // The buffer must exist before the ProcessTask is scheduled, since the task captures this
        // reference.
        this.buffer = new BoundedCLQ<Object>(DEFAULT_MAX_BUFFER_SIZE, logger, this);
        this.schedulerManager = schedulerManager;
        this.configurationChannel = configurationChannel;
        this.jdbcConfiguration = jdbcConfiguration;
        this.sensitiveDataScrubber = sensitiveDataScrubber;
        // Draining starts during construction; with a fixed delay a long run pushes the next one
        // back rather than overlapping it.
        processTaskFuture = schedulerManager.getTopBackendsProcessor().scheduleWithFixedDelay(new ProcessTask(this,buffer),
                DEFAULT_PROCESSING_INTERVAL_IN_MS,
                DEFAULT_PROCESSING_INTERVAL_IN_MS,
                AgentTimeUnit.MILLISECONDS);
        // register for property changes
        configManager.registerConfigPropertyChangeListener(this);
        // Dev-mode changes arrive in update(), which switches the JDBC threshold.
        devModeConfig.registerDevModeChangeObserver(this);
        logger.info("Started TopBackendsProcessor to process every [" + DEFAULT_PROCESSING_INTERVAL_IN_MS + "] ms");
        // Scheduled last, after listeners are registered; the first report fires after the time to
        // the next boundary plus the random offset.
        initReporterTask();
    }

    /**
     * Computes the first delay from the current clock and, when present, the controller skew
     * snapshot, then schedules the ReporterTask at a fixed five-minute rate. Example: 180000 ms to
     * the boundary and a random 7000 ms give a first run after 187000 ms. The same snapshot is
     * handed to the task as its cached copy, and run() compares later snapshots against it.
     */
    protected void initReporterTask() {

        //get time skew handler
        IControllerTimeSkewHandler skewHandler = configurationChannel.getSkewHandler();
        ControllerTimeSkewSnapshot skewSnapshot = skewHandler.getTimeSkewSnapshot();
        // Skew adjustment is used only when the handler already holds a snapshot.
        boolean useSkew = skewSnapshot != null ? true : false;

        //compute initial delay
        long currentTime = ClockUtils.getCurrentTime();
        // Reused as the base of the initial delay; unlike rescheduling, no half-minute check is
        // applied here.
        long adjustedTimeToNextFiveMinute = TopBackendsClockUtility.timeToNextFiveMinuteBoundary(currentTime, useSkew, skewSnapshot);

        //schedule initial reporter task
        reporterFuture = schedulerManager.getAgentGlobalScheduler().scheduleAtFixedRate(new ReporterTask(this, configurationChannel, configurationChannel.getSkewHandler(),algorithm,skewSnapshot),
                adjustedTimeToNextFiveMinute + generateDelayMs(),
                DEFAULT_REPORTING_INTERVAL_IN_MS,
                AgentTimeUnit.MILLISECONDS);

        logger.info("Started TopBackendsReporter to report every [5] minutes");
    }

    /**
     * Called once per schedule, so the offset stays the same for every run of that schedule.
     */
    private int generateDelayMs() {
        //generate random delay in [4,20] seconds
        return TopBackendsClockUtility.randomDelay(NUM_MIN_MS_DELAY, NUM_MAX_MS_DELAY);
    }

    /**
     * Entries are dropped while disabled and when null; element 0 of a non-null array is expected
     * to be RDS or RSD, checked only when the entry is drained.
     */
    public void process(Object[] exitCalls) {
        if (disableField || exitCalls == null)
            return;

        buffer.offer(exitCalls);
    }

    /**
     * Unlike hotDisable, keeps the aggregated data, so it is still reported once enabled again;
     * queued entries also stay in the buffer.
     */
    public void disable() {
        disableField = true;
    }

    public void enable() {
        disableField = false;
    }

    /**
     * Clears the flag first so no new entries are taken, then discards the in-memory aggregate
     * under mutex so stale data is not reported after re-enabling.
     */
    public void hotDisable() {
        disableField = true;
        synchronized (mutex) {
            algorithm.getAndReset();
        }
    }

    /**
     * Only clears the flag; data discarded by hotDisable is not restored.
     */
    public void hotEnable() {
        disableField = false;
    }

    public int getMinDurationForExitCallSave() {
        return minDurationForExitCallSave.get();
    }

    /**
     * Applied through the node property of the given key; compared by shouldBeTracked against the
     * max time of non-database calls.
     */
    @NodeProperty(key = "min-duration-for-exit-call-save-in-ms", defaultValue = "50", description = "Minimum exit call duration for which a call stack sample will be collected")
    public void setMinDurationForExitCallSave(int minDurationForExitCallSave) {
        this.minDurationForExitCallSave.set(minDurationForExitCallSave);
    }

    public int getMinDurationForJDBCCallSample() {
        return minDurationForJDBCCallSample.get();
    }

    /**
     * Overridden while dev mode is on, and reset from the saved value when it is turned off.
     */
    @NodeProperty(key = "min-duration-for-jdbc-call-in-ms", defaultValue = "10", description = "Minimum exit call duration for which a jdbc call stack sample will be collected")
    public void setMinDurationForJDBCCallSample(int minDurationForJDBCCallSample) {
        this.minDurationForJDBCCallSample.set(minDurationForJDBCCallSample);
    }

    /**
     * Unpacks one buffer entry. An RDS entry is [tag, List of CurrentExitCall, sql map, crc map,
     * batch sql map, batch crc map], any of which may be null. An RSD entry is the tag followed by
     * pairs of snapshot guid and SnapshotExitCall array. With log true each call is traced;
     * otherwise it is aggregated. Throwable is caught so one malformed entry is logged and the
     * ProcessTask loop moves on to the next one.
     */
    private void handleExitCallsObj(Object exitCallsObj, boolean log, String logMsgHeader) {
        try {
            if (log && null != logMsgHeader)
                logger.trace(logMsgHeader);
            Object[] exitCallsArray = (Object[]) exitCallsObj;
            String type = (String)exitCallsArray[0];
            // Any tag other than the two constants falls through without processing or logging.
            if (type == RDS) {  //reference comparison
                List<CurrentExitCall> savedExitCalls = (List<CurrentExitCall>) exitCallsArray[1];
                Map<String, Map<String, SnapshotExitCall>> sqlQueries = (Map<String, Map<String, SnapshotExitCall>>) exitCallsArray[2];
                Map<String, Map<String, SnapshotExitCall>> crcQueries = (Map<String, Map<String, SnapshotExitCall>>) exitCallsArray[3];
                Map<String, Map<String, SnapshotExitCall>> psBatchSqlQueries = (Map<String, Map<String, SnapshotExitCall>>) exitCallsArray[4];
                Map<String, Map<String, SnapshotExitCall>> psBatchCrcSqlQueries = (Map<String, Map<String, SnapshotExitCall>>) exitCallsArray[5];
                // RDS calls carry a null snapshot guid, which is what makes database details
                // eligible for SQL normalization downstream.
                if (savedExitCalls != null) {
                    for (CurrentExitCall cec : savedExitCalls) {
                        handleCurrentExitCall(cec, null, log);
                    }
                }
                if (sqlQueries != null) {
                    handleComponent2QueriesMap(sqlQueries, null, log);
                }
                if (crcQueries != null) {
                    handleComponent2QueriesMap(crcQueries, null, log);
                }
                if (psBatchSqlQueries != null) {
                    handleComponent2QueriesMap(psBatchSqlQueries, null, log);
                }
                if (psBatchCrcSqlQueries != null) {
                    handleComponent2QueriesMap(psBatchCrcSqlQueries, null, log);
                }
            } else if (type == RSD) {  //reference comparison
                // Example: an array of length 5 is read as pairs at positions 1 and 2, then 3 and
                // 4; each call gets its pair's guid, so its SQL is not normalized.
                int i = 1;
                int len = exitCallsArray.length;
                // starts from 1 since the first element is the RSD string; then pairs of snapshot guid and exit calls
                for (int j = i; j < len; j += 2) {
                    String snapshotGuid = (String) exitCallsArray[j];
                    SnapshotExitCall[] secs = (SnapshotExitCall[]) exitCallsArray[j + 1];
                    // A null call array for a guid is skipped, and the loop goes on to the next
                    // pair.
                    if (secs != null) {
                        for (SnapshotExitCall sec : secs) {
                            handleSnapshotExitCall(sec, snapshotGuid, log);
                        }
                    }
                }
            }
        } catch (Throwable e) {
            logger.error("Error handling exit call objects - " , e);
        }
    }

    /**
     * Walks the outer map of maps and handles every call in each inner map, then hands each inner
     * map and finally the outer map back to the pool. Producers therefore give up these maps with
     * the entry and must not use them afterwards.
     */
    private void handleComponent2QueriesMap(Map<String, Map<String, SnapshotExitCall>> map, String snapshotGuid, boolean log) {
        for (String key : map.keySet()) {
            Map<String, SnapshotExitCall> innerMap = map.get(key);
            if (null != innerMap) {
                for (SnapshotExitCall sec : innerMap.values()) {
                    handleSnapshotExitCall(sec, snapshotGuid, log);
                }
            }
            recycleSimpleMap(innerMap);
        }
        recycleMapOfMaps(map);
    }

    /**
     * Only maps that the helper recognizes as pooled are checked in; any other map is left for the
     * garbage collector.
     */
    private void recycleSimpleMap(Map<String, SnapshotExitCall> map) {
        if (SnapshotExitCallSummaryHelper.isPoolingHashMap(map)) {
            SynchronizedPoolingHashMapPool.checkin((PoolingHashMap) (Object) map);
        }
    }

    /**
     * Same rule for the outer map, using the nested check.
     */
    private void recycleMapOfMaps(Map<String, Map<String, SnapshotExitCall>> map) {
        if (SnapshotExitCallSummaryHelper.isPoolingHashMapNested(map)) {
            SynchronizedPoolingHashMapPool.checkin((PoolingHashMap) (Object) map);
        }
    }

    /**
     * Database exit types are measured against the JDBC threshold (default 10 ms), every other
     * type against the general one (default 50 ms). Example: a 12 ms database call is tracked and
     * a 12 ms HTTP call is not. While dev mode holds the JDBC threshold at Integer.MIN_VALUE,
     * every database call passes.
     */
    private boolean shouldBeTracked(TransactionExitPointType exitPointType, int maxTimeTakenInMs) {
        if (exitPointType != null && EntryExitPointTypeUtils.isDatabaseType(exitPointType)) {
            return maxTimeTakenInMs >= getMinDurationForJDBCCallSample();
        } else {
            return maxTimeTakenInMs >= getMinDurationForExitCallSave();
        }
    }

    /**
     * Filters on the call's max time, not its average, and skips custom activities and empty
     * details. A database detail is normalized only when no guid is present and either the call
     * has the Statement Type property or the config asks for it; HTTP details have their query
     * parameters scrubbed. The result is folded into the algorithm under mutex, or traced in log
     * mode.
     */
    private void handleSnapshotExitCall(SnapshotExitCall sec, String snapshotGuid, boolean log) {
        if (sec.isCustomActivity() || !shouldBeTracked(sec.getType(), sec.getMaxTimeTakenInMs())) {
            return;
        }
        String toComponentId = sec.getToComponentId();
        String detail = sec.getDetailString();
        if (StringOperations.isEmpty(detail))
            return;

        // for pre-batched queries, try to normalize the query so that prepared statements are not logged separately
        if (snapshotGuid == null && sec.getType() != null && EntryExitPointTypeUtils.isDatabaseType(sec.getType()) && (sec.containsProperty("Statement Type", "String") || jdbcConfiguration.isNormalizePreparedStatements())) {
            detail = normalize(detail);
        } else if (sec.getType() == TransactionExitPointType.HTTP) {
            detail = sensitiveDataScrubber.scrubQueryParams(detail, null, QUESTION_REGEX, isCompleteUrl);

        }

        int count = sec.getCount();
        int timeTaken = sec.getTimeTakenInMillis();
        int maxTimeTaken = sec.getMaxTimeTakenInMs();
        int minTimeTaken = sec.getMinTimeTakenInMs();
        // Falls back to the name of the exit type when the call has no exit point name.
        String exitCallName = sec.getExitPointName() == null ? EnumHelper.getName(sec.getType(), sec.getType()) : sec.getExitPointName();
        if (!log) {
            //log tuple
            synchronized (mutex) {
                algorithm.process(toComponentId, exitCallName, snapshotGuid, count, timeTaken, maxTimeTaken, minTimeTaken, detail);
            }
        } else {
            // The traced average is integer division: 95 ms over 4 calls shows as 23.
            int fromComponentId = (int) configurationChannel.getComponentID();
            print(toComponentId, detail, count, timeTaken, maxTimeTaken, minTimeTaken, (timeTaken / count), exitCallName, fromComponentId);
        }
    }

    /**
     * A new tokenizer is built for every detail; nothing is cached between calls.
     */
    private String normalize(String detail) {
        SQLTokenizer sqlTokenizer = new SQLTokenizer(detail);
        return sqlTokenizer.getReducedString();
    }

    /**
     * Handles one live call: its count is 1, its elapsed time is the time taken, and max and min
     * go in as -1. The target falls back to the backend call id when no component id is set. Here
     * database details are normalized whenever there is no guid, without the property or config
     * check used for snapshot calls.
     */
    private void handleCurrentExitCall(CurrentExitCall cec, String snapshotGuid, boolean log) {
        String toComponentId = cec.getComponentID() == null ? cec.getBackendCallID() : cec.getComponentID();
        String exitCallName = cec.getExitName();

        String detail = cec.getDetailString();
        if (cec.isCustomActivity() || StringOperations.isEmpty(detail)) {
            return;
        }

        // for pre-batched queries, try to normalize the query so that prepared statements are not logged separately
        if (snapshotGuid == null && cec.getExitType() != null && EntryExitPointTypeUtils.isDatabaseType(cec.getExitType())) {
            detail = normalize(detail);
        } else if (cec.getExitType() == TransactionExitPointType.HTTP) {
            detail = sensitiveDataScrubber.scrubQueryParams(detail, null, QUESTION_REGEX, isCompleteUrl);
        }

        int count = 1;
        int timeTaken = cec.getElapsedTime();
        int maxTimeTaken = -1;
        int minTimeTaken = -1;

        // The threshold is checked after normalization and against the elapsed time, so an empty
        // detail returns earlier than a fast call.
        if (!shouldBeTracked(cec.getExitType(), timeTaken)) {
            return;
        }

        if (!log) {
            //log tuple
            synchronized (mutex) {
                algorithm.process(toComponentId, exitCallName, snapshotGuid, count, timeTaken, maxTimeTaken, minTimeTaken, detail);
            }
        } else {
            int fromComponentId = (int) configurationChannel.getComponentID();
            print(toComponentId, detail, count, timeTaken, maxTimeTaken, minTimeTaken, (timeTaken / count), exitCallName, fromComponentId);
        }
    }

    /**
     * Buffer callback; runs the same unpacking in log mode, so the entry is traced but never
     * reaches the algorithm, while its pooled maps are still checked in.
     */
    @Override
    public void print(Object exitCallsObj, String logMsgHeader) {
        handleExitCallsObj(exitCallsObj, true, logMsgHeader);
    }

    /**
     * Formats one call into a single trace line prefixed with Dropping.
     */
    private void print(String toComponentId, String detail, int count, int timeTaken, int maxTimeTaken, int minTimeTaken, int averageTime, String exitCallName, int fromComponentId) {
        StringBuilder sb = new StringBuilder();
        sb.append("[")
                .append(" Detail [").append(detail)
                .append("], exitCallName [").append(exitCallName)
                .append("], timeTaken[").append(timeTaken)
                .append(" ms], maxTime [").append(maxTimeTaken)
                .append(" ms], minTime [").append(minTimeTaken)
                .append(" ms], count[").append(count)
                .append("], averageTime[").append(averageTime)
                .append("] ms, fromComponentId[").append(fromComponentId)
                .append("], toComponentId[").append(toComponentId)
                .append("]]");

        logger.trace("Dropping [" + sb.toString() + "]");
    }

    /**
     * Reacts only to DevModeConfig notifications carrying an ADBoolean. Turning dev mode on saves
     * the current JDBC threshold and sets it to Integer.MIN_VALUE so every database call is
     * tracked; turning it off restores the saved value through the setter.
     */
    @Override
    public void update(Observable o, Object arg) {
        if (o instanceof DevModeConfig && arg instanceof ADBoolean) {
            logger.info("dev mode set to :" + arg);
            boolean devMode = ((ADBoolean) arg).get();
            if (devMode) {
                oldMinDurationForJDBCCallSample.set(minDurationForJDBCCallSample.getAndSet(Integer.MIN_VALUE));
            } else {
                setMinDurationForJDBCCallSample(oldMinDurationForJDBCCallSample.get());
            }
        }
    }

    /**
     * Periodic drain of the buffer; it holds the same buffer instance as the processor.
     */
    private static class ProcessTask implements IAgentRunnable {

        private final TopBackendsProcessor tbp;
        private final IBoundedBuffer<Object> buffer;

        ProcessTask(TopBackendsProcessor tbp, IBoundedBuffer<Object> buffer) {
            this.tbp = tbp;
            this.buffer = buffer;
        }

        @Override
        public void run() {
            try {
                // While disabled, entries remain queued and are drained after enabling.
                if (tbp.disableField)
                    return;
                process();
            } catch (Throwable e) {
                logger.error("Error in process task - " , e);
            }
        }

        /**
         * Stops at the per-run limit or when poll returns null. Example: 120 queued entries are
         * drained as 50, 50 and 20 over three runs.
         */
        private void process() {
            int itemsToProcessPerRun = MAX_TO_PROCESS_PER_RUN;
            Object exitCallsObj;
            while (itemsToProcessPerRun > 0 && (exitCallsObj = buffer.poll()) != null) {
                tbp.handleExitCallsObj(exitCallsObj, false, null);
                itemsToProcessPerRun--;
            }
        }
    }

    /**
     * This task - especially the report() is executed on a different thread and does not interfere with processTask.
     */
    static class ReporterTask implements IAgentRunnable {

        private final TopBackendsProcessor tbp;
        private final IConfigurationChannel configurationChannel;
        private final IControllerTimeSkewHandler skewHandler;
        private final ITopKAlgorithm algorithm;
        /**
         * Snapshot this task was scheduled with; it is used for the skew adjustment of each report
         * and as the baseline for spotting changes.
         */
        private ControllerTimeSkewSnapshot cachedSkewSnapshot;

        public ReporterTask(TopBackendsProcessor tbp, IConfigurationChannel configurationChannel,IControllerTimeSkewHandler skewHandler,ITopKAlgorithm algorithm,ControllerTimeSkewSnapshot cachedSkewSnapshot) {
            this.tbp = tbp;
            this.configurationChannel = configurationChannel;
            this.skewHandler = skewHandler;
            this.algorithm = algorithm;
            this.cachedSkewSnapshot = cachedSkewSnapshot;
        }

        /**
         * Takes the local time once, so the report and any reschedule use the same instant. The
         * latest snapshot is fetched before reporting, and the finally block reschedules even when
         * report throws; the new task carries the new snapshot.
         */
        @Override
        public void run() {
            if (tbp.disableField) {
                return;
            }
            //get current local time
            long currentTime = getCurrentTime();

            //to check for skew config changes
            ControllerTimeSkewSnapshot oldSnapshot = cachedSkewSnapshot;
            ControllerTimeSkewSnapshot latestSnapshot = skewHandler.getTimeSkewSnapshot();

            try {
                //do report
                report(currentTime);
            } catch (Throwable e) {
                logger.error("Error in reporter task - ", e);
            } finally {

                //if skew config changed, re-schedule reporter task
                if (!oldSnapshot.equals(latestSnapshot)) {
                    cachedSkewSnapshot = latestSnapshot;
                    tbp.rescheduleReporterTask(currentTime, latestSnapshot);
                }

            }
        }

        /**
         * Swaps out the aggregate under mutex, so the network send runs outside the lock and the
         * ProcessTask is not blocked meanwhile. An empty or null result sends nothing. The local
         * time is adjusted by the cached snapshot, then rounded down: a time 7 min 12 s past the
         * hour becomes 5 min past.
         */
        protected void report(long currentTime) {
            Map<String, SummaryStats> summaryStats;
            synchronized (tbp.mutex) {
                summaryStats = algorithm.getAndReset();
            }
            if (summaryStats == null || summaryStats.isEmpty()) {
                logger.debug("There are no summary stats to report.");
                return;
            }
            //adjust for time skew
            long adjustedTime = cachedSkewSnapshot.adjustForSkew(currentTime);

            //round down to the last five-minute boundary, this timestamp is sent in each TSS
            long roundedTime = TopBackendsClockUtility.roundDownTimestampToLastFiveMinute(adjustedTime);

            reportSummaryStats(summaryStats, roundedTime);
        }

        /**
         * Sends the top summary stats items of all summary stats to the controller.
         */
        public void reportSummaryStats(Map<String, SummaryStats> summaryStats, long startTime) {
            try {
                ITopSummaryStatsRequest request = AgentRestRequestFactory
                        .getAgentRESTRequestFactory()
                        .getTopSummaryStatsControllerRequest(
                                logger,
                                configurationChannel.getControllerHost(),
                                configurationChannel.getControllerPort(),
                                configurationChannel.getMachineID()
                        );
                ArrayList<TopSummaryStatsItem> toSend = new ArrayList<TopSummaryStatsItem>();
                for (String key : summaryStats.keySet()) {
                    SummaryStats tuples = summaryStats.get(key);
                    toSend.addAll(tuples.getTopKByTime(startTime));
                }
                logTSSItems(toSend);

                if (AgentDebugEventSender.hasTSSListeners) {
                    AgentDebugEventSender.getInstance().onEvent(new AgentDebugTSSEvent("tss_events_sent", toSend));
                }

                request.setTopSummaryStatsItems(toSend);
                request.setComponentNodeId(configurationChannel.getNodeIDString());

                IHttpExecutionResponse httpExecutionResponse = request.sendRequest();
                if (httpExecutionResponse.isExceptionHappened()) {
                    logger.warn("Error sending top summary stats data to controller - " + httpExecutionResponse.getExceptionMessage());
                } else {
                    // The response is parsed only when the send raised no exception; contextual
                    // logging records request and response together.
                    ITopSummaryStatsRequest response = AgentRestRequestFactory.getAgentRESTRequestFactory().getTopSummaryStatsControllerResponse(httpExecutionResponse, logger);
                    if (response.isContextualLoggingEnabled()) {
                        AgentRequestLogger.log("TopSummaryStats", request, response);
                    }
                    if (!response.isStatusSuccess()) {
                        logger.warn("Error in controller while processing top summary data request - " + response.getStatusMessage());
                    }
                }
            } catch (ResponseReadException e) {
                logger.error("Error reading response from controller - ", e);
            } catch (Throwable e) {
                logger.error("Error occurred while reporting top summary data - ", e);
            }

        }

        /**
         * Guarded by isDebugEnabled so the loop is skipped when debug logging is off.
         */
        private void logTSSItems(Collection<TopSummaryStatsItem> toSend) {
            if (logger.isDebugEnabled()) {
                logger.debug("###### Reporting TSS ######");
                for (TopSummaryStatsItem tssItem : toSend) {
                    logger.debug(tssItem);
                }
            }
        }

        /**
         * Local clock, not skew-adjusted; report() applies the skew.
         */
        public long getCurrentTime() {
            return ClockUtils.getCurrentTime();
        }
    }

    /**
     * Re-schedules the reporter task when a new ControllerTimeSkewSnapshot is received.
     */
    protected void rescheduleReporterTask(long currentTime, ControllerTimeSkewSnapshot snapshot) {
        //cancel previous reporter task
        reporterFuture.cancel(false);

        //get duration to next delay, adjusted for clock skew
        long timeToNextFiveMinute = TopBackendsClockUtility.timeToNextFiveMinuteBoundary(currentTime, true, snapshot);

        //if duration to next tick is close and there is no enough time to save, wait for the next iteration
        long adjustedTimeToNextFiveMinute = timeToNextFiveMinute > NUM_MS_IN_HALF_MIN ? timeToNextFiveMinute : timeToNextFiveMinute + DEFAULT_REPORTING_INTERVAL_IN_MS;

        // Example for the half-minute rule above: with 20000 ms left, 20000 ≤ 30000, so the wait
        // becomes 320000 ms plus this offset; with 45000 ms left it stays 45000 plus the offset.
        int delayMs = generateDelayMs();

        //re-schedule reporter
        reporterFuture = schedulerManager.getAgentGlobalScheduler().scheduleAtFixedRate(new ReporterTask(this,configurationChannel, configurationChannel.getSkewHandler(),algorithm,snapshot),
                adjustedTimeToNextFiveMinute + delayMs,
                DEFAULT_REPORTING_INTERVAL_IN_MS,
                AgentTimeUnit.MILLISECONDS);
        // The logged time is the local clock plus the full delay, without skew adjustment.
        logger.info("TopBackendsProcessor reporter re-scheduled in " + adjustedTimeToNextFiveMinute + " ms at " + new Date(currentTime + adjustedTimeToNextFiveMinute + delayMs).toString());
    }
}
