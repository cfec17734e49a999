package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.api;

import com.appdynamics.apm.appagent.api.ITransactionDemarcator;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ITransactionDelegate;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CorrelationHeaders;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.AgentBusinessTransaction;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBusinessTransactionRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.BusinessTransactionType;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Lets code that is not an entry point interceptor (message receive calls, the public demarcation
 * API) start and end a business transaction on the current thread: by name and entry point
 * type, continuing the caller's transaction when a correlation header is given. Transactions it
 * started are watched until they end; the transaction monitor takes a context off the watch list
 * when it removes the transaction.
 */
@Singleton
public class NewTransactionDelegate implements ITransactionDemarcator, ITransactionDelegate
{
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.NewTransactionDelegate");

    /**
     * The context this delegate started on this thread. end only removes a transaction it started
     * itself.
     */
    private final ThreadLocal<ICurrentTransactionContext> startedOnThread = new ThreadLocal<ICurrentTransactionContext>();
    /**
     * A concurrent set, because starting threads add contexts while the monitor may remove them
     * from other threads.
     */
    private final Set<ICurrentTransactionContext> watchList =
            Collections.newSetFromMap(new ConcurrentHashMap<ICurrentTransactionContext, Boolean>());

    @Inject
    public NewTransactionDelegate()
    {
    }

    /**
     * Continues the caller's transaction when the header correlates it, otherwise starts one.
     *
     * @return true when a transaction was started on this thread
     */
    @Override
    public boolean beginOrContinueTransactionAndAddCurrentThread(String transactionName, Object context, String correlationHeader,
                                                                 String entryPointType)
    {
        TransactionMonitor monitor = TransactionMonitoringService.getTransactionMonitor();
        // Never nests. If the thread already has a transaction, nothing starts and false is
        // returned.
        if (monitor == null || monitor.getCurrentTransaction() != null)
        {
            return false;
        }
        // An empty header is treated like no header.
        if (correlationHeader != null && !correlationHeader.isEmpty())
        {
            // Correlation is set up before the start so the new transaction continues the
            // caller's.
            monitor.setUpCorrelation(CorrelationHeaders.create(correlationHeader));
        }
        return start(monitor, transactionName, entryPointType);
    }

    @Override
    public void beginOriginatingTransactionAndAddCurrentThread(String transactionName, Object context, String entryPointType)
    {
        TransactionMonitor monitor = TransactionMonitoringService.getTransactionMonitor();
        if (monitor == null || monitor.getCurrentTransaction() != null)
        {
            return;
        }
        start(monitor, transactionName, entryPointType);
    }

    @Override
    public void endContinuingTransactionAndRemoveCurrentThread()
    {
        end();
    }

    @Override
    public void endOriginatingTransactionAndRemoveCurrentThread()
    {
        // Both end variants do the same thing: they end only what this thread started here.
        end();
    }

    @Override
    public void removeFromTransactionWatchList(ICurrentTransactionContext context)
    {
        if (context != null)
        {
            watchList.remove(context);
        }
    }

    /**
     * @return the number of transactions started here that have not ended yet
     */
    public int getWatchedTransactionCount()
    {
        return watchList.size();
    }

    private boolean start(TransactionMonitor monitor, String transactionName, String entryPointType)
    {
        // A null or empty name starts nothing.
        if (transactionName == null || transactionName.isEmpty())
        {
            return false;
        }
        IBusinessTransactionRegistry registry = monitor.getTransactionRegistry();
        if (registry == null)
        {
            return false;
        }
        // An already registered transaction is used first. A new one is reported as discovered
        // only if none is registered, and a null from either step means no transaction.
        AgentBusinessTransaction bt = registry.getRegisteredTransaction(transactionName, entryPointType, null);
        if (bt == null)
        {
            bt = registry.reportDiscoveredTransaction(transactionName, null, entryPointType, typeOf(entryPointType),
                    monitor.getConfigChannel().getComponentID());
        }
        if (bt == null)
        {
            return false;
        }
        ICurrentTransactionContext ctc = monitor.addTransactionToMonitor(bt);
        if (ctc == null)
        {
            return false;
        }
        // Recorded for this thread and watched only after the monitor accepted the transaction.
        startedOnThread.set(ctc);
        watchList.add(ctc);
        if (logger.isDebugEnabled())
        {
            logger.debug("Started transaction " + transactionName + " [" + entryPointType + "] on " + Thread.currentThread().getName());
        }
        return true;
    }

    private void end()
    {
        ICurrentTransactionContext ctc = startedOnThread.get();
        if (ctc == null)
        {
            return;
        }
        // The thread-local entry is cleared first, so a second end on this thread does nothing.
        startedOnThread.remove();
        TransactionMonitor monitor = TransactionMonitoringService.getTransactionMonitor();
        // Removed only while it is still the thread's current transaction. Otherwise the current
        // one is left alone.
        if (monitor != null && monitor.getCurrentTransaction() == ctc)
        {
            monitor.removeTransaction();
        }
        // Leaves the watch list even when the monitor is gone or the transaction was no longer
        // current.
        watchList.remove(ctc);
    }

    /**
     * Case-insensitive match on the enum name. Null or an unknown name gives POJO.
     */
    static BusinessTransactionType typeOf(String entryPointType)
    {
        if (entryPointType != null)
        {
            for (BusinessTransactionType type : BusinessTransactionType.values())
            {
                if (type.name().equalsIgnoreCase(entryPointType))
                {
                    return type;
                }
            }
        }
        return BusinessTransactionType.POJO;
    }
}
