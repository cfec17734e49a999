package com.fenvetra.ee.agent.appagent.services.snapshot.nonboot.spi;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.appagent.services.snapshot.callstack.RootNode;
import com.fenvetra.ee.agent.appagent.services.snapshot.policy.SnapshotTrigger;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentRequestContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.ProcessSnapshotData;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

import java.util.Map;

/**
 * The snapshot service as transaction monitoring uses it: deciding and starting snapshots,
 * collecting what they contain while requests run, finishing and reporting them, and the limits
 * that apply.
 */
public interface ITransactionSnapshotService extends ITransactionSnapshotServiceBase
{
    boolean isWithinGlobalSnapshotLimits(ICurrentTransactionContext transactionContext);

    void proxyStartSnapshot(ICurrentTransactionContext transactionContext);

    SnapshotTrigger proxyCheckIfSnapshotIsNeeded(ICurrentTransactionContext transactionContext);

    /**
     * rootNode marks where the call graph starts. RootNode.ROOT_NODE keeps the whole sampled
     * stack.
     */
    void startSnapshotIfNeeded(ICurrentTransactionContext transactionContext, RootNode rootNode);

    void startSnapshotIfNeeded(ICurrentTransactionContext transactionContext, ICurrentRequestContext requestContext,
                               RootNode rootNode);

    void startSnapshotForSampledError(ICurrentTransactionContext transactionContext, long registeredTransactionId);

    void finishSnapshotIfNeeded(ICurrentTransactionContext transactionContext);

    void finishSnapshotForStall(ICurrentTransactionContext transactionContext);

    void reportStallRSD(ICurrentTransactionContext transactionContext, ICurrentRequestContext requestContext,
                        IConfigurationChannel configChannel, Thread stalledThread, String summary, int timeElapsed,
                        boolean dumpThread, long serverStartTime, int timeTakenInMilliSecs);

    void submitProcessSnapshot(ProcessSnapshotData processSnapshotData);

    void pauseSnapshot(ICurrentTransactionContext transactionContext);

    void resumeSnapshot(ICurrentTransactionContext transactionContext);

    void collectSampleForExitCallBegin(ICurrentTransactionContext transactionContext,
                                       TransactionExitPointType exitPointType, CurrentExitCall currentExitCall);

    void collectSampleForExitCallEnd(ICurrentTransactionContext transactionContext, SnapshotExitCall snapshotExitCall,
                                     TransactionExitPointType exitPointType, CurrentExitCall currentExitCall);

    void addSQLExitCalls(ICurrentTransactionContext transactionContext, Map<String, Map<String, SnapshotExitCall>> queries);

    void addTurboExitCall(ICurrentTransactionContext transactionContext, SnapshotExitCall snapshotExitCall, int timeTaken);

    int getMinDurationForExitCallSave();

    int getAppropriateMinDurationForJDBCCallSample();

    int getMaxExitCalls();

    int getMinJdbcSummaryTime();

    int getMinJdbcSummaryCount();

    /**
     * The count trackers compare this with the number of running snapshots of every kind. A
     * continuing snapshot starts only while that number is below this value.
     */
    int getMaxContinuingConcurrentSnapshots();

    /**
     * The limit is strict: continuing snapshots start only while fewer than this started in the
     * current minute, so 0 allows none.
     */
    int getMaxContinuingSnapshotsPerMinute();

    /**
     * Forced snapshots start only while fewer than this started in the current minute, so 0
     * refuses every forced snapshot. Both counting styles use it the same way.
     */
    int getMaxForcedSnapshotsPerMinute();
}
