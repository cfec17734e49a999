package com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.RequestDataStoreMetadata;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.RequestDataStoreMetadataType;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.spi.IErrorObject;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;

import java.util.List;

/**
 * What a request keeps about its exit calls, whether the BT is known (transaction context) or not
 * yet (request context): the exit call in progress, counters, the saved exit calls and queries,
 * error log messages and keyed metadata.
 */
public interface IRequestDataStore
{
    CurrentExitCall getCurrentExitCall();

    void setCurrentExitCall(CurrentExitCall currentExitCall);

    /** The number of exit calls that carried correlation so far. */
    int getCorrelatedExitCallCounter();

    /**
     * Increments first and returns the new value, so the first call returns 1.
     */
    int incrementAndGetExitCallCounter();

    /**
     * A counter separate from the one incrementAndGetExitCallCounter advances.
     */
    void incrementGlobalExitCallCounter();

    int getGlobalExitCallCounter();

    /**
     * One of three separate per-request limits: exit calls, captured SQL and POJO data gatherers.
     */
    boolean isExitCallLimitReached();

    boolean isSQLCaptureLimitReached();

    boolean isPojoDataGathererLimitReached();

    /**
     * The snapshot exit call describing the current exit call; created when asked to and none
     * exists.
     */
    SnapshotExitCall getSnapshotExitCall(boolean create);

    /** Keeps the current exit call (its snapshot exit call) with the given error, if any. */
    void saveCurrentExitCall(IErrorObject errorObject);

    /** Keeps a summary of the current exit call when it was not saved, so it can be reported. */
    void retainExitCallSummaryIfNotSaved(boolean isError, ICurrentTransactionContext context);

    List<SnapshotExitCall> getQueries();

    /**
     * Adds an exit call to the snapshot's query list (and to the list kept for the current
     * request's call graph), once.
     */
    void addQuery(SnapshotExitCall snapshotExitCall);

    List<SnapshotExitCall> getCRCQueries();

    /**
     * The counter used to number error log messages.
     */
    int getNextErrorLogMessageCounter();

    /** Adds an error log message; returns it, or null when the per-request limit is reached. */
    IErrorObject addErrorLogMessage(IErrorObject errorObject);

    /**
     * Metadata is kept under its type, at most one entry per type.
     */
    RequestDataStoreMetadata getRequestDataStoreMetadata(RequestDataStoreMetadataType type);

    void setRequestDataStoreMetadata(RequestDataStoreMetadataType type, RequestDataStoreMetadata metadata);

    /**
     * Returns the removed entry.
     */
    RequestDataStoreMetadata removeRequestDataStoreMetadataKey(RequestDataStoreMetadataType type);

    boolean containsRequestDataStoreMetadataKey(RequestDataStoreMetadataType type);
}
