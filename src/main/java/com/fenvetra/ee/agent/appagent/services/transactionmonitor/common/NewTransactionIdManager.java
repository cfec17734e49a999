/*
 * Maps transaction identifiers to their current transaction contexts, and reads or assigns the
 * request guid of the thread's current transaction, which it finds through the transaction
 * monitor. The map is a bounded concurrent map filled by
 * addTransactionIdentificationContextToCurrentTransactionContextMapping and read by
 * getTransactionContext. Entries leave it one at a time through removeTransaction, and all at once
 * when the transaction monitor is hot-disabled. The id-based lookup and registration methods
 * always throw UnsupportedOperationException.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.util.bounded.collections.BoundedConcurrentHashMap;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.util.javaspecific.collections.ADConcurrentHashMap;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class NewTransactionIdManager implements ITransactionIdManager
{
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.NewTransactionIdManager");
    private final ADConcurrentHashMap<ITransactionIdentifier, ICurrentTransactionContext> txIdentifierToCTC;

    @Inject
    public NewTransactionIdManager() {
        // The map is created with a bound of 2000 entries; the two strings name the service and
        // the property tied to that limit.
        txIdentifierToCTC =  new BoundedConcurrentHashMap<ITransactionIdentifier, ICurrentTransactionContext>(2000, "TransactionMonitoringService", "NewTransactionIdManager-txIdentifierToCTC-limit");
    }

    public String getCurrentTransactionId()
    {
        ICurrentTransactionContext currentCtx = TransactionMonitoringService.getTransactionMonitor().getCurrentTransaction();
        if(currentCtx == null)
        {
            return null;
        }
        return currentCtx.getOrCreateRequestGuid();
    }

    public boolean setCurrentTransactionId(String newTransactionId)
    {
        // A null id or no current transaction both return false without logging.
        if(newTransactionId == null)
        {
           return false;
        }
        ICurrentTransactionContext origCtx = TransactionMonitoringService.getTransactionMonitor().getCurrentTransaction();
        if (origCtx == null)
        {
           return false;
        }
        // Accepts the id only for an originating transaction whose guid is still null; a
        // continuing transaction, or one that already has a guid, gets the warning and false.
        if(!origCtx.isContinuingTransaction() && origCtx.getRequestGuidOrNull() == null)
        {
           origCtx.setRequestGuid(newTransactionId);
           return true;
        }
        else{
           logger.warn("In setUniqueIdentifierForTransaction: cannot set transaction id on a continuing transaction [" + origCtx.getTransaction().getInternalName() + "]");
        }
        return false;
    }

    public ICurrentTransactionContext getOriginatingTransactionContext(String transactionId)
    {
        throw new UnsupportedOperationException();
    }

    public String registerTransaction(ICurrentTransactionContext currentTransactionContext, String transactionId)
    {
        throw new UnsupportedOperationException();
    }

    public void addTransactionIdentificationContextToCurrentTransactionContextMapping(ITransactionIdentifier transactionIdentifier, ICurrentTransactionContext currentTransactionContext)
    {
        // putIfAbsent keeps the first context mapped to an identifier; a later call with the same
        // identifier leaves it unchanged.
        txIdentifierToCTC.putIfAbsent(transactionIdentifier, currentTransactionContext);
    }

    public ICurrentTransactionContext getTransactionContext(ITransactionIdentifier transactionIdentifier)
    {
        return txIdentifierToCTC.get(transactionIdentifier);
    }

    public boolean removeTransaction(ICurrentTransactionContext currentTransactionContext)
    {
        // The context's TransactionIdentificationContext is the key removed from the map; true is
        // returned whenever it is non-null, even if no mapping existed.
        TransactionIdentificationContext transactionIdentificationContext = currentTransactionContext.getTransactionIdentificationContext();
        if(transactionIdentificationContext != null)
        {
                txIdentifierToCTC.remove(transactionIdentificationContext);
                if(logger.isDebugEnabled()){
                    logger.debug("In removeTransaction, removed context " + currentTransactionContext);
                }
                return true;
        }
        else
        {
            return false;
        }
    }

    @Override
    public void onTransactionMonitorHotDisable()
    {
        // Drops every mapping so stale contexts are not kept while monitoring is off.
        txIdentifierToCTC.clear();
    }

    @Override
    public void onTransactionMonitorHotEnable()
    {
    }



}
