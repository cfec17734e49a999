package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.services.snapshot.nonboot.spi.ITransactionSnapshotService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IRequestDataStore;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.spi.IErrorObject;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * Base of the objects that act as a request data store: every IRequestDataStore call goes to the
 * store held in requestDataStoreDelegate (a RequestDataStoreDelegate.Store), which keeps the state.
 */
public class RequestDataStoreDelegate implements IRequestDataStore
{
    /** Default number of exit calls kept per request when no snapshot service says otherwise. */
    public static final int DEFAULT_MAX_EXIT_CALLS = 500;
    /** Maximum SQL queries captured per request. */
    public static final int DEFAULT_MAX_SQL_CAPTURES = 500;
    /** Maximum POJO data gatherer values per request. */
    public static final int DEFAULT_MAX_POJO_GATHERED = 100;
    /** Maximum error log messages kept per request. */
    public static final int DEFAULT_MAX_ERROR_LOG_MESSAGES = 50;

    /**
     * All state lives in this store. Subclasses reach it directly, and the interface methods only
     * forward to it.
     */
    protected final Store requestDataStoreDelegate = new Store();

    //region IRequestDataStore by delegation
    @Override
    public CurrentExitCall getCurrentExitCall()
    {
        return requestDataStoreDelegate.getCurrentExitCall();
    }

    @Override
    public void setCurrentExitCall(CurrentExitCall currentExitCall)
    {
        requestDataStoreDelegate.setCurrentExitCall(currentExitCall);
    }

    @Override
    public int getCorrelatedExitCallCounter()
    {
        return requestDataStoreDelegate.getCorrelatedExitCallCounter();
    }

    @Override
    public int incrementAndGetExitCallCounter()
    {
        return requestDataStoreDelegate.incrementAndGetExitCallCounter();
    }

    @Override
    public void incrementGlobalExitCallCounter()
    {
        requestDataStoreDelegate.incrementGlobalExitCallCounter();
    }

    @Override
    public int getGlobalExitCallCounter()
    {
        return requestDataStoreDelegate.getGlobalExitCallCounter();
    }

    @Override
    public boolean isExitCallLimitReached()
    {
        return requestDataStoreDelegate.isExitCallLimitReached();
    }

    @Override
    public boolean isSQLCaptureLimitReached()
    {
        return requestDataStoreDelegate.isSQLCaptureLimitReached();
    }

    @Override
    public boolean isPojoDataGathererLimitReached()
    {
        return requestDataStoreDelegate.isPojoDataGathererLimitReached();
    }

    @Override
    public SnapshotExitCall getSnapshotExitCall(boolean create)
    {
        return requestDataStoreDelegate.getSnapshotExitCall(create);
    }

    @Override
    public void saveCurrentExitCall(IErrorObject errorObject)
    {
        requestDataStoreDelegate.saveCurrentExitCall(errorObject);
    }

    @Override
    public void retainExitCallSummaryIfNotSaved(boolean isError, ICurrentTransactionContext context)
    {
        requestDataStoreDelegate.retainExitCallSummaryIfNotSaved(isError, context);
    }

    @Override
    public List<SnapshotExitCall> getQueries()
    {
        return requestDataStoreDelegate.getQueries();
    }

    @Override
    public void addQuery(SnapshotExitCall snapshotExitCall)
    {
        requestDataStoreDelegate.addQuery(snapshotExitCall);
    }

    @Override
    public List<SnapshotExitCall> getCRCQueries()
    {
        return requestDataStoreDelegate.getCRCQueries();
    }

    @Override
    public int getNextErrorLogMessageCounter()
    {
        return requestDataStoreDelegate.getNextErrorLogMessageCounter();
    }

    @Override
    public IErrorObject addErrorLogMessage(IErrorObject errorObject)
    {
        return requestDataStoreDelegate.addErrorLogMessage(errorObject);
    }

    @Override
    public RequestDataStoreMetadata getRequestDataStoreMetadata(RequestDataStoreMetadataType type)
    {
        return requestDataStoreDelegate.getRequestDataStoreMetadata(type);
    }

    @Override
    public void setRequestDataStoreMetadata(RequestDataStoreMetadataType type, RequestDataStoreMetadata metadata)
    {
        requestDataStoreDelegate.setRequestDataStoreMetadata(type, metadata);
    }

    @Override
    public RequestDataStoreMetadata removeRequestDataStoreMetadataKey(RequestDataStoreMetadataType type)
    {
        return requestDataStoreDelegate.removeRequestDataStoreMetadataKey(type);
    }

    @Override
    public boolean containsRequestDataStoreMetadataKey(RequestDataStoreMetadataType type)
    {
        return requestDataStoreDelegate.containsRequestDataStoreMetadataKey(type);
    }

    /**
     * These three are not IRequestDataStore methods, but they forward to the store the same way.
     */
    public void setOwnerThread(Thread ownerThread)
    {
        requestDataStoreDelegate.setOwnerThread(ownerThread);
    }

    public Thread getOwnerThread()
    {
        return requestDataStoreDelegate.getOwnerThread();
    }

    public boolean incrementDeferredExitCallCounterIfPossible()
    {
        return requestDataStoreDelegate.incrementDeferredExitCallCounterIfPossible();
    }
    //endregion

    /**
     * The state of one request's data store.
     */
    public static class Store implements IRequestDataStore
    {
        /**
         * volatile because its getter and setter are not synchronized. The counters, lists and map
         * below are guarded by the Store's own lock.
         */
        private volatile CurrentExitCall currentExitCall;
        private int correlatedExitCallCounter;
        private int globalExitCallCounter;
        private int sqlCaptureCounter;
        private int pojoGatheredCounter;
        private int errorLogMessageCounter;
        private int deferredExitCallCounter;
        /**
         * Built lazily from currentExitCall by getSnapshotExitCall. It is cleared only when the
         * current exit call is set to null.
         */
        private SnapshotExitCall currentSnapshotExitCall;
        private final List<SnapshotExitCall> queries = new ArrayList<SnapshotExitCall>();
        private final List<SnapshotExitCall> crcQueries = new ArrayList<SnapshotExitCall>();
        private final List<IErrorObject> errorLogMessages = new ArrayList<IErrorObject>();
        private final Map<RequestDataStoreMetadataType, RequestDataStoreMetadata> metadata =
                new EnumMap<RequestDataStoreMetadataType, RequestDataStoreMetadata>(RequestDataStoreMetadataType.class);
        /**
         * Replaced as a whole by setDataGatherers. The caller's list is kept, not copied, and
         * getDataGatherers returns that same list.
         */
        private List<IRequestDataGatherer> dataGatherers = new ArrayList<IRequestDataGatherer>();
        private volatile Thread ownerThread;

        @Override
        public CurrentExitCall getCurrentExitCall()
        {
            return currentExitCall;
        }

        @Override
        public void setCurrentExitCall(CurrentExitCall currentExitCall)
        {
            this.currentExitCall = currentExitCall;
            // Only null clears the snapshot entry, so the next exit call builds a fresh one.
            // Setting a new non-null call keeps the old entry.
            if (currentExitCall == null)
            {
                currentSnapshotExitCall = null;
            }
        }

        @Override
        public synchronized int getCorrelatedExitCallCounter()
        {
            return correlatedExitCallCounter;
        }

        @Override
        public synchronized int incrementAndGetExitCallCounter()
        {
            // Pre-increment, so the first call returns 1.
            return ++correlatedExitCallCounter;
        }

        @Override
        public synchronized void incrementGlobalExitCallCounter()
        {
            globalExitCallCounter++;
        }

        @Override
        public synchronized int getGlobalExitCallCounter()
        {
            return globalExitCallCounter;
        }

        @Override
        public synchronized boolean isExitCallLimitReached()
        {
            // The maximum is looked up on every check, so a changed snapshot service setting
            // applies at once.
            return globalExitCallCounter >= maxExitCalls();
        }

        @Override
        public synchronized boolean isSQLCaptureLimitReached()
        {
            // Grows only when a database-type entry is saved or added.
            return sqlCaptureCounter >= DEFAULT_MAX_SQL_CAPTURES;
        }

        @Override
        public synchronized boolean isPojoDataGathererLimitReached()
        {
            // Grows only through incrementPojoDataGathererCounter; nothing in the store checks
            // this limit before counting.
            return pojoGatheredCounter >= DEFAULT_MAX_POJO_GATHERED;
        }

        public synchronized void incrementPojoDataGathererCounter()
        {
            pojoGatheredCounter++;
        }

        private static int maxExitCalls()
        {
            TransactionMonitor monitor = TransactionMonitoringService.getTransactionMonitor();
            ITransactionSnapshotService snapshotService = monitor == null ? null : monitor.getSnapshotService();
            int max = snapshotService == null ? 0 : snapshotService.getMaxExitCalls();
            // Falls back to 500 when there is no monitor or snapshot service, or the value is zero
            // or negative.
            return max > 0 ? max : DEFAULT_MAX_EXIT_CALLS;
        }

        @Override
        public synchronized SnapshotExitCall getSnapshotExitCall(boolean create)
        {
            // Built at most once per exit call, and only when create is true. With no current exit
            // call, the result is null even when create is true.
            if (currentSnapshotExitCall == null && create && currentExitCall != null)
            {
                SnapshotExitCall sec = new SnapshotExitCall();
                sec.setType(currentExitCall.getExitType());
                sec.setExitPointName(currentExitCall.getExitName());
                sec.setToComponentId(currentExitCall.getComponentIDForSnapshotExitCall());
                sec.setDetailString(currentExitCall.getDetailString());
                sec.setTimeTakenInMillis(currentExitCall.getElapsedTime());
                sec.setTimestamp(currentExitCall.getStartTimeInMillis());
                // Starts at 1 for this single call.
                sec.setCount(1);
                currentSnapshotExitCall = sec;
            }
            return currentSnapshotExitCall;
        }

        @Override
        public synchronized void saveCurrentExitCall(IErrorObject errorObject)
        {
            SnapshotExitCall sec = getSnapshotExitCall(true);
            if (sec == null)
            {
                // Nothing is saved when there is no current exit call.
                return;
            }
            if (errorObject != null)
            {
                // The error count grows by one, and this summary replaces any earlier details.
                sec.setErrorCount(sec.getErrorCount() + 1);
                sec.setErrorDetails(errorObject.getSummary());
            }
            if (com.fenvetra.ee.agent.util.transactionmonitor.EntryExitPointTypeUtils.isDatabaseType(sec.getType()))
            {
                sqlCaptureCounter++;
            }
            // Each save appends to both lists, even if the entry is already listed.
            queries.add(sec);
            crcQueries.add(sec);
        }

        @Override
        public synchronized void retainExitCallSummaryIfNotSaved(boolean isError, ICurrentTransactionContext context)
        {
            SnapshotExitCall sec = currentSnapshotExitCall;
            // contains compares with SnapshotExitCall.equals. An entry that is already kept is not
            // added again.
            if (sec == null || queries.contains(sec))
            {
                return;
            }
            if (isError)
            {
                sec.setErrorCount(sec.getErrorCount() + 1);
            }
            // Only queries receives the retained summary; crcQueries keeps just saved and added
            // entries.
            queries.add(sec);
        }

        @Override
        public synchronized void addQuery(SnapshotExitCall sec)
        {
            if (sec == null || queries.contains(sec))
            {
                return;
            }
            if (com.fenvetra.ee.agent.util.transactionmonitor.EntryExitPointTypeUtils.isDatabaseType(sec.getType()))
            {
                sqlCaptureCounter++;
            }
            queries.add(sec);
            crcQueries.add(sec);
        }

        @Override
        public synchronized List<SnapshotExitCall> getQueries()
        {
            // Returns a copy, so callers can iterate while other threads add entries.
            return new ArrayList<SnapshotExitCall>(queries);
        }

        @Override
        public synchronized List<SnapshotExitCall> getCRCQueries()
        {
            return new ArrayList<SnapshotExitCall>(crcQueries);
        }

        @Override
        public synchronized int getNextErrorLogMessageCounter()
        {
            // Numbered separately from the stored messages, and the first call returns 1.
            return ++errorLogMessageCounter;
        }

        @Override
        public synchronized IErrorObject addErrorLogMessage(IErrorObject errorObject)
        {
            // Beyond 50 messages, or for null, nothing is stored and null comes back. Callers read
            // null as "not kept".
            if (errorObject == null || errorLogMessages.size() >= DEFAULT_MAX_ERROR_LOG_MESSAGES)
            {
                return null;
            }
            errorLogMessages.add(errorObject);
            return errorObject;
        }

        public synchronized List<IErrorObject> getErrorLogMessages()
        {
            // Returns a read-only snapshot, so later additions do not show in it.
            return Collections.unmodifiableList(new ArrayList<IErrorObject>(errorLogMessages));
        }

        @Override
        public synchronized RequestDataStoreMetadata getRequestDataStoreMetadata(RequestDataStoreMetadataType type)
        {
            return metadata.get(type);
        }

        @Override
        public synchronized void setRequestDataStoreMetadata(RequestDataStoreMetadataType type, RequestDataStoreMetadata value)
        {
            // A null value removes the key, so the map never holds null values.
            if (value == null)
            {
                metadata.remove(type);
            }
            else
            {
                metadata.put(type, value);
            }
        }

        @Override
        public synchronized RequestDataStoreMetadata removeRequestDataStoreMetadataKey(RequestDataStoreMetadataType type)
        {
            return metadata.remove(type);
        }

        @Override
        public synchronized boolean containsRequestDataStoreMetadataKey(RequestDataStoreMetadataType type)
        {
            return metadata.containsKey(type);
        }

        public synchronized void setDataGatherers(List<IRequestDataGatherer> dataGatherers)
        {
            this.dataGatherers = dataGatherers == null ? new ArrayList<IRequestDataGatherer>() : dataGatherers;
        }

        public synchronized List<IRequestDataGatherer> getDataGatherers()
        {
            return dataGatherers;
        }

        public void setOwnerThread(Thread ownerThread)
        {
            this.ownerThread = ownerThread;
        }

        public Thread getOwnerThread()
        {
            return ownerThread;
        }

        /**
         * Counts an exit call made before the BT is known, up to the monitor's maximum of
         * deferred exit calls; false once the maximum is reached.
         */
        public synchronized boolean incrementDeferredExitCallCounterIfPossible()
        {
            TransactionMonitor monitor = TransactionMonitoringService.getTransactionMonitor();
            // Without a monitor the limit is 10. Example: with a maximum of 10, the eleventh call
            // returns false and counts nothing.
            int max = monitor == null ? 10 : monitor.getMaxDeferredExitCallCount();
            if (deferredExitCallCounter >= max)
            {
                return false;
            }
            deferredExitCallCounter++;
            return true;
        }
    }
}
