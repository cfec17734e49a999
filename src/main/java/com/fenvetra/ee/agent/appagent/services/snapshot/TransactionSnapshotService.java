package com.fenvetra.ee.agent.appagent.services.snapshot;

import com.fenvetra.ee.agent.appagent.kernel.spi.IAgentService;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.appagent.kernel.spi.IServiceContext;
import com.fenvetra.ee.agent.appagent.kernel.spi.IServicePropertyListener;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.IServiceConfig;
import com.fenvetra.ee.agent.appagent.kernel.spi.exception.ConfigException;
import com.fenvetra.ee.agent.appagent.kernel.spi.exception.ServiceStartException;
import com.fenvetra.ee.agent.appagent.kernel.spi.exception.ServiceStopException;
import com.fenvetra.ee.agent.appagent.services.snapshot.callstack.BasicCallGraphGenerator;
import com.fenvetra.ee.agent.appagent.services.snapshot.callstack.RootNode;
import com.fenvetra.ee.agent.appagent.services.snapshot.nonboot.spi.ITransactionSnapshotService;
import com.fenvetra.ee.agent.appagent.services.snapshot.policy.SnapshotPolicyHandler;
import com.fenvetra.ee.agent.appagent.services.snapshot.policy.SnapshotTrigger;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentRequestContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.configuration.spi.IAgentSchedulerManager;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.constants.CallType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.ProcessSnapshotData;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.ee.util.collections.bounded.BoundsPolicy;
import com.fenvetra.ee.util.javaspecific.atomic.AgentAtomicIntegerImpl;
import com.fenvetra.ee.util.properties.PropertyReader;
import com.fenvetra.ee.util.spi.IAgentAtomicInteger;
import com.fenvetra.ee.util.string.StringOperations;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * The snapshot service. Snapshot decisions and their lifecycle go to the snapshot policy handler;
 * this service holds the limits (snapshots per minute, concurrent continuing snapshots, exit calls
 * per snapshot, minimum durations of kept exit calls), which the service configuration and
 * properties of the same names set, and puts the exit calls of running requests into their
 * snapshots.
 */
@Singleton
public class TransactionSnapshotService implements IAgentService, ITransactionSnapshotService, IServicePropertyListener
{
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.snapshot.TransactionSnapshotService");

    public static final String MAX_SNAPSHOTS_PER_MINUTE = "max-snapshots-per-minute";
    public static final String MAX_CONTINUING_CONCURRENT_SNAPSHOTS = "max-continuing-concurrent-snapshots";
    public static final String MAX_CONTINUING_SNAPSHOTS_PER_MINUTE = "max-continuing-snapshots-per-minute";
    public static final String MAX_FORCED_SNAPSHOTS_PER_MINUTE = "max-forced-snapshots-per-minute";
    public static final String MAX_EXIT_CALLS = "max-exit-calls-per-snapshot";
    public static final String MIN_DURATION_FOR_EXIT_CALL_SAVE = "min-duration-for-exit-call-save-in-ms";
    public static final String MIN_DURATION_FOR_JDBC_CALL_SAVE = "min-duration-for-jdbc-call-save-in-ms";
    public static final String MIN_JDBC_SUMMARY_TIME = "min-jdbc-summary-time-in-ms";
    public static final String MIN_JDBC_SUMMARY_COUNT = "min-jdbc-summary-count";

    /**
     * This is static, so every instance of the service shares it. It starts at 20 and lives
     * outside the limits map, but setLimit still sets it under its own property name.
     */
    private static final IAgentAtomicInteger maxSnapshotsPerMinute = new AgentAtomicIntegerImpl(20);

    private final SnapshotPolicyHandler snapshotPolicyHandler;
    private final IAgentSchedulerManager schedulerManager;
    private final Map<String, Integer> limits = new HashMap<String, Integer>();
    private IServiceContext serviceContext;

    @Inject
    public TransactionSnapshotService(SnapshotPolicyHandler snapshotPolicyHandler, IAgentSchedulerManager schedulerManager)
    {
        this.snapshotPolicyHandler = snapshotPolicyHandler;
        this.schedulerManager = schedulerManager;
        // Only names given a default here can be set by setLimit, configure or property changes. A
        // new limit needs an entry here, or its getter returns 0.
        limits.put(MAX_CONTINUING_CONCURRENT_SNAPSHOTS, 50);
        limits.put(MAX_CONTINUING_SNAPSHOTS_PER_MINUTE, 100);
        limits.put(MAX_FORCED_SNAPSHOTS_PER_MINUTE, 20);
        limits.put(MAX_EXIT_CALLS, 500);
        limits.put(MIN_DURATION_FOR_EXIT_CALL_SAVE, 10);
        limits.put(MIN_DURATION_FOR_JDBC_CALL_SAVE, 10);
        limits.put(MIN_JDBC_SUMMARY_TIME, 10);
        limits.put(MIN_JDBC_SUMMARY_COUNT, 10);
    }

    /**
     * The number of originating snapshots that may start per minute on this node.
     */
    public static IAgentAtomicInteger getMaxSnapshotsPerMinute()
    {
        return maxSnapshotsPerMinute;
    }

    private int limit(String name)
    {
        synchronized (limits)
        {
            Integer value = limits.get(name);
            // An unknown name reads as 0.
            return value == null ? 0 : value.intValue();
        }
    }

    /**
     * Sets a limit by property name; unknown names and unparseable values change nothing.
     */
    boolean setLimit(String name, String value)
    {
        // A null or empty value changes nothing and returns false. This is how configure leaves
        // every limit whose property is absent at its current value.
        if (StringOperations.isEmpty(value))
        {
            return false;
        }
        if (MAX_SNAPSHOTS_PER_MINUTE.equals(name))
        {
            // An unparseable value keeps the current figure; for example, "abc" leaves it at 20.
            maxSnapshotsPerMinute.set(StringOperations.safeParseInteger(value, maxSnapshotsPerMinute.get()));
            return true;
        }
        synchronized (limits)
        {
            // The map only ever holds the names put in by the constructor. Other names are
            // refused, not added.
            if (!limits.containsKey(name))
            {
                return false;
            }
            // "25" sets the limit to 25, while "x" keeps the previous value. Either way this
            // returns true.
            limits.put(name, StringOperations.safeParseInteger(value, limits.get(name)));
            return true;
        }
    }

    // ------------------------------------------------------------ service

    @Override
    public String getName()
    {
        return "TransactionSnapshotService";
    }

    @Override
    public void setServiceContext(IServiceContext serviceContext)
    {
        this.serviceContext = serviceContext;
    }

    @Override
    public void configure(IServiceConfig serviceConfig) throws ConfigException
    {
        // A missing config or property map counts as empty, so every limit keeps its value.
        Map<String, String> properties = serviceConfig == null || serviceConfig.getConfigProperties() == null
                ? Collections.<String, String>emptyMap() : serviceConfig.getConfigProperties();
        setLimit(MAX_SNAPSHOTS_PER_MINUTE, properties.get(MAX_SNAPSHOTS_PER_MINUTE));
        synchronized (limits)
        {
            // setLimit locks the same monitor, which Java monitors allow because they are
            // reentrant. The other limits are updated only after maxSnapshotsPerMinute.
            for (String name : limits.keySet().toArray(new String[0]))
            {
                setLimit(name, properties.get(name));
            }
        }
        // This runs after the limits are updated, so the handler is handed a service whose limits
        // already hold the new values.
        snapshotPolicyHandler.configure(this, new PropertyReader(properties));
    }

    @Override
    public void start() throws ServiceStartException
    {
        // the pools that take the requests' stack samples and build call graphs from them, one
        // set per JVM
        try
        {
            // getSampler throws IllegalStateException until the pools exist. The pools are
            // therefore made only by the first start, and later starts reuse them.
            schedulerManager.getSampler();
        }
        catch (IllegalStateException notYet)
        {
            schedulerManager.initSnapshotServiceSamplerPool(2, 1000, BoundsPolicy.WARN_IF_BOUND_EXCEEDED, null, logger);
            schedulerManager.initSnapshotServiceSampleProcessorPool(1, 1000, BoundsPolicy.WARN_IF_BOUND_EXCEEDED, null, logger);
        }
        logger.info("Transaction snapshot service started, at most " + maxSnapshotsPerMinute.get() + " snapshots per minute");
    }

    @Override
    public void allServicesStarted()
    {
    }

    @Override
    public void stop() throws ServiceStopException
    {
        // Stopping hands the snapshots still held to the policy handler to process and send.
        snapshotPolicyHandler.processSnapshotsAndSend();
    }

    @Override
    public void hotDisable()
    {
        snapshotPolicyHandler.disableSnapshotReporting();
    }

    @Override
    public void hotEnable()
    {
        snapshotPolicyHandler.enableSnapshotReporting();
    }

    @Override
    public void servicePropertyChanged(String serviceName, String propertyName, String newPropertyValue)
    {
        // serviceName is not checked; only the property name decides. The log line also appears
        // when an unparseable value left the limit unchanged, because setLimit still returns true
        // then.
        if (setLimit(propertyName, newPropertyValue))
        {
            logger.info("Set snapshot limit [" + propertyName + "] to [" + newPropertyValue + "]");
        }
    }

    // ------------------------------------------------------------ class mappings

    @Override
    public void addClassMapping(String className, CallType callType, String displayName)
    {
        BasicCallGraphGenerator.addClassMapping(className, callType, displayName);
    }

    @Override
    public boolean hasMappingForClassName(String className)
    {
        return BasicCallGraphGenerator.hasClassMapping(className);
    }

    // ------------------------------------------------------------ snapshot lifecycle

    @Override
    public boolean isWithinGlobalSnapshotLimits(ICurrentTransactionContext transactionContext)
    {
        return snapshotPolicyHandler.isWithinGlobalSnapshotLimits(transactionContext);
    }

    @Override
    public void proxyStartSnapshot(ICurrentTransactionContext transactionContext)
    {
        snapshotPolicyHandler.proxyStartSnapshot(transactionContext);
    }

    @Override
    public SnapshotTrigger proxyCheckIfSnapshotIsNeeded(ICurrentTransactionContext transactionContext)
    {
        return snapshotPolicyHandler.proxyCheckIfSnapshotIsNeeded(transactionContext);
    }

    @Override
    public void startSnapshotIfNeeded(ICurrentTransactionContext transactionContext, RootNode rootNode)
    {
        snapshotPolicyHandler.startSnapshotIfNeeded(transactionContext, rootNode);
    }

    @Override
    public void startSnapshotIfNeeded(ICurrentTransactionContext transactionContext, ICurrentRequestContext requestContext,
                                      RootNode rootNode)
    {
        // Without a request context this uses the two-argument form, as the other overload does.
        if (requestContext == null)
        {
            snapshotPolicyHandler.startSnapshotIfNeeded(transactionContext, rootNode);
        }
        else
        {
            snapshotPolicyHandler.startSnapshotIfNeeded(transactionContext, requestContext, rootNode);
        }
    }

    @Override
    public void startSnapshotForSampledError(ICurrentTransactionContext transactionContext, long registeredTransactionId)
    {
        snapshotPolicyHandler.startSnapshotForSampledError(transactionContext, registeredTransactionId);
    }

    @Override
    public void finishSnapshotIfNeeded(ICurrentTransactionContext transactionContext)
    {
        snapshotPolicyHandler.finishSnapshotIfNeeded(transactionContext);
    }

    @Override
    public void finishSnapshotForStall(ICurrentTransactionContext transactionContext)
    {
        snapshotPolicyHandler.finishSnapshotForStall(transactionContext);
    }

    @Override
    public void reportStallRSD(ICurrentTransactionContext transactionContext, ICurrentRequestContext requestContext,
                               IConfigurationChannel configChannel, Thread stalledThread, String summary, int timeElapsed,
                               boolean dumpThread, long serverStartTime, int timeTakenInMilliSecs)
    {
        snapshotPolicyHandler.reportStallRSD(transactionContext, requestContext, configChannel, stalledThread, summary,
                timeElapsed, dumpThread, serverStartTime, timeTakenInMilliSecs);
    }

    @Override
    public void submitProcessSnapshot(ProcessSnapshotData processSnapshotData)
    {
        snapshotPolicyHandler.submitProcessSnapshot(processSnapshotData);
    }

    @Override
    public void pauseSnapshot(ICurrentTransactionContext transactionContext)
    {
        // transactionContext must not be null here, unlike in the exit-call methods below. A
        // context without a snapshot is left alone.
        Snapshot snapshot = transactionContext.getSnapshot();
        if (snapshot != null)
        {
            snapshot.pauseSampling();
        }
    }

    @Override
    public void resumeSnapshot(ICurrentTransactionContext transactionContext)
    {
        Snapshot snapshot = transactionContext.getSnapshot();
        if (snapshot != null)
        {
            snapshot.resumeSampling();
        }
    }

    // ------------------------------------------------------------ exit calls

    /**
     * Takes an extra stack sample when an exit call starts, so that the call graph shows where the
     * call was made even when it is shorter than the sampling interval.
     */
    @Override
    public void collectSampleForExitCallBegin(ICurrentTransactionContext transactionContext,
                                              TransactionExitPointType exitPointType, CurrentExitCall currentExitCall)
    {
        // A null context, no snapshot or a finished snapshot takes no sample.
        Snapshot snapshot = transactionContext == null ? null : transactionContext.getSnapshot();
        if (snapshot != null && !snapshot.isSnapshotFinished())
        {
            snapshot.addSample(Thread.currentThread().getStackTrace());
        }
    }

    @Override
    public void collectSampleForExitCallEnd(ICurrentTransactionContext transactionContext, SnapshotExitCall snapshotExitCall,
                                            TransactionExitPointType exitPointType, CurrentExitCall currentExitCall)
    {
        Snapshot snapshot = transactionContext == null ? null : transactionContext.getSnapshot();
        // A finished snapshot takes no more exit calls.
        if (snapshot != null && snapshotExitCall != null && !snapshot.isSnapshotFinished())
        {
            snapshot.addExitCall(snapshotExitCall);
        }
    }

    /**
     * Adds the request's database calls, leaving out those both shorter than the JDBC summary time
     * and made fewer times than the JDBC summary count.
     */
    @Override
    public void addSQLExitCalls(ICurrentTransactionContext transactionContext, Map<String, Map<String, SnapshotExitCall>> queries)
    {
        Snapshot snapshot = transactionContext == null ? null : transactionContext.getSnapshot();
        if (snapshot == null || queries == null)
        {
            return;
        }
        for (Map<String, SnapshotExitCall> byQuery : queries.values())
        {
            if (byQuery == null)
            {
                continue;
            }
            for (SnapshotExitCall query : byQuery.values())
            {
                // A query is kept if it reaches either the summary time or the summary count. With
                // both at 10, a 3 ms query run 12 times is kept, and a 3 ms query run 4 times is
                // dropped.
                if (query != null && !(query.getTimeTakenInMillis() < getMinJdbcSummaryTime()
                        && query.getCount() < getMinJdbcSummaryCount()))
                {
                    snapshot.addExitCall(query);
                }
            }
        }
    }

    @Override
    public void addTurboExitCall(ICurrentTransactionContext transactionContext, SnapshotExitCall snapshotExitCall, int timeTaken)
    {
        Snapshot snapshot = transactionContext == null ? null : transactionContext.getSnapshot();
        // The exit call is kept only if it lasted at least the minimum duration. With the default
        // of 10, a 9 ms call is dropped and a 10 ms call is kept. Unlike
        // collectSampleForExitCallEnd, this does not check whether the snapshot has finished.
        if (snapshot != null && snapshotExitCall != null && timeTaken >= getMinDurationForExitCallSave())
        {
            snapshot.addExitCall(snapshotExitCall);
        }
    }

    // ------------------------------------------------------------ limits

    @Override
    public int getMinDurationForExitCallSave()
    {
        return limit(MIN_DURATION_FOR_EXIT_CALL_SAVE);
    }

    @Override
    public int getAppropriateMinDurationForJDBCCallSample()
    {
        return limit(MIN_DURATION_FOR_JDBC_CALL_SAVE);
    }

    @Override
    public int getMaxExitCalls()
    {
        return limit(MAX_EXIT_CALLS);
    }

    @Override
    public int getMinJdbcSummaryTime()
    {
        return limit(MIN_JDBC_SUMMARY_TIME);
    }

    @Override
    public int getMinJdbcSummaryCount()
    {
        return limit(MIN_JDBC_SUMMARY_COUNT);
    }

    @Override
    public int getMaxContinuingConcurrentSnapshots()
    {
        return limit(MAX_CONTINUING_CONCURRENT_SNAPSHOTS);
    }

    @Override
    public int getMaxContinuingSnapshotsPerMinute()
    {
        return limit(MAX_CONTINUING_SNAPSHOTS_PER_MINUTE);
    }

    @Override
    public int getMaxForcedSnapshotsPerMinute()
    {
        return limit(MAX_FORCED_SNAPSHOTS_PER_MINUTE);
    }
}
