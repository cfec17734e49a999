/*
 * Collects the errors seen while one business transaction runs and answers questions about them.
 * Errors arrive by two routes: reportError adds to a bounded concurrent map used as a set, and
 * reportThreadError adds to a bounded synchronized set of StringError entries. Both collections
 * are created lazily on first use and dropped by reset. The query methods check a force flag
 * first, then those collections. reportErrors adds one to the transaction's errors-per-minute
 * aggregate.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.CrossAppMetricReporter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.StringError;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.StringErrorWrapper;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.AgentBusinessTransaction;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ITransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.spi.IErrorObject;
import com.fenvetra.ee.agent.util.bounded.collections.BoundedConcurrentHashMap;
import com.fenvetra.ee.agent.util.bounded.collections.BoundedHashSet;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.util.collections.CollectionHelper;
import com.fenvetra.ee.util.collections.bounded.BoundsPolicy;
import com.fenvetra.ee.util.javaspecific.collections.ADConcurrentHashMap;
import com.fenvetra.ee.util.javaspecific.mutable.ADBoolean;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Class to manage {@link IErrorObject} instances that may occur when a BT is running.
 */
public class ErrorHandler
{
    private static IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.ErrorHandler");
    private final AgentBusinessTransaction transaction;

    private final ITransactionMonitor txMonitor;
    /**
     * Used as a set: each value is ADBoolean(true), and only the keys are ever read.
     */
    private ADConcurrentHashMap<IErrorObject, ADBoolean> errorObjects;
    private Collection<StringError> threadErrorObjects;
    /**
     * When set, this makes hasError and hasSnapshotError return true whatever the collections
     * hold; reset clears it.
     */
    private boolean forceBTError;

    public ErrorHandler(AgentBusinessTransaction transaction, ITransactionMonitor txMonitor)
    {
        this.transaction = transaction;
        this.forceBTError = false;
        this.txMonitor = txMonitor;
    }

    public void reportErrors()
    {
        // Without a transaction there is no performance holder to count against, so nothing is
        // recorded.
        if (transaction != null)
        {
            reportError();
        }
    }

    public boolean reportError( IErrorObject errorObject)
    {
        if(errorObject == null)
        {
            return true;
        }
        if(errorObjects == null){
            errorObjects = new BoundedConcurrentHashMap<IErrorObject, ADBoolean>(4, 2000, BoundsPolicy.SILENT_FAIL_BOUND_EXCEEDED, "TransactionMonitoringService", "Tx-ErrorHandler-errorObjects-limit");
        }

        // For every error object we would report it to cross app metric calculator
        CrossAppMetricReporter crossAppReporter = txMonitor.getCrossAppMetricReporter();
        if (crossAppReporter != null)
        {
            crossAppReporter.reportDownstreamCallError();
        }

        ADBoolean oldValue = errorObjects.put(errorObject, new ADBoolean(true));
        if(oldValue != null) {
            return false;
        }

        /**
         * No good way to check if the new bound is exceeded with ADConcurrentHashMap.
         * Performing explicit get for the last added object and if its not there, flag that limit has been exceeded.
         */
        if(errorObjects.get(errorObject) == null) {
            return false;
        }

        return true;
    }

    private void reportError()
    {
        transaction.getPerformanceDataHolder().getErrorsPerMinAggregator().report(1);
    }

    public String getErrorDescription()
    {
        try
        {
            StringBuilder sb = null;
            if (errorObjects != null)
            {
                sb = new StringBuilder();
                for (IErrorObject errorObject : errorObjects.keySet())
                {
                    sb.append(errorObject.getEventSummary());
                }
            }
            if ((threadErrorObjects != null))
            {
                if(sb == null)
                {
                    sb = new StringBuilder();
                }
                for(IErrorObject errorObject : threadErrorObjects)
                {
                  sb.append(errorObject.getEventSummary());
                }
                return sb.toString();
            }

            if (sb == null)
            {
                return null;
            }
            return sb.toString();
        }
        catch (Throwable t)
        {
            /**
             * Throwing here would break control away back to the caller,
             * so the error is logged and null is returned instead.
             */
            logger.error("Error in capturing error object detail", t);
            return null;
        }
    }

    public boolean hasError()
    {
        if (forceBTError)
        {
            return true;
        }
        if (errorObjects != null)
        {
            for (IErrorObject errorObject : errorObjects.keySet())
            {
                if (errorObject.isTransactionError())
                {
                    return true;
                }
            }
            return false;
        }
        else if (threadErrorObjects != null)
        {
            for(IErrorObject errorObject : threadErrorObjects)
            {
                // Thread errors count only when their id is positive and they are marked as
                // transaction errors.
                if(errorObject.getId() > 0 && errorObject.isTransactionError())
                {
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    public boolean hasSnapshotError()
    {
        if (forceBTError)
        {
            return true;
        }

        if (errorObjects != null)
        {
            for (IErrorObject errorObject : errorObjects.keySet())
            {
                if (errorObject.isTransactionError() || errorObject.shouldReportToSnapshot()) // note the additional condition here
                {
                    return true;
                }
            }
            return false;
        }
        else if (threadErrorObjects != null)
        {
            for(IErrorObject errorObject : threadErrorObjects)
            {
                if(errorObject.getId() > 0 && (errorObject.isTransactionError() || errorObject.shouldReportToSnapshot())) // note the additional condition here
                {
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    public Collection<IErrorObject> getErrors()
    {
        if (threadErrorObjects == null)
        {
            return errorObjects.keySet();
        }
        else
        {
            ArrayList<IErrorObject> clonedErrorObjects = new ArrayList<IErrorObject>((errorObjects != null ? errorObjects.size(): 0) + threadErrorObjects.size());
            if(errorObjects != null)
            {
                CollectionHelper.addAll(clonedErrorObjects, errorObjects.keySet());
            }
            CollectionHelper.addAll(clonedErrorObjects, threadErrorObjects);
            return clonedErrorObjects;
        }
    }

    public void reportThreadError(IErrorObject errorObject, String msgPrefix){
        if(errorObject == null)
        {
            return;
        }
        if(threadErrorObjects == null)
        {
            // Double-checked creation, so concurrent first reports build only one shared set.
            synchronized (this) {
                if(threadErrorObjects == null) {
                    threadErrorObjects = CollectionHelper.createSynchronizedHashSet(new BoundedHashSet<StringError>(2000, "TransactionMonitoringService", "Tx-ErrorHandler-threadErrorObjects-limit"));
                }
            }
        }
        if(errorObject instanceof StringError) {
            CollectionHelper.addToCollection(threadErrorObjects, (StringError)errorObject);
        } else {
            // Non-string errors are wrapped together with the message prefix, so the set holds
            // only StringError entries.
            CollectionHelper.addToCollection(threadErrorObjects, new StringErrorWrapper(errorObject, msgPrefix));
        }
    }

    public void isForceBTError()
    {
        forceBTError = true;
    }

    public void reset()
    {
        this.errorObjects = null;
        this.threadErrorObjects = null;
        this.forceBTError = false;
    }

}
