package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.IBTDataLifecycleListener;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;

/**
 * Manages transaction ids and the mapping between transaction identifiers and
 * their current transaction contexts.
 **/
public interface ITransactionIdManager extends IBTDataLifecycleListener {

     /**
     * Get the transaction id for the current transaction.
     * This value returned by this method should be treated as a read-only value.
     *
     * @return the unique id of the current transaction, or null if there is no current transaction.
     */
    String getCurrentTransactionId();

    /**
     * Set the id for the current transaction.
     *
     * A transaction can have at most one unique id; once an id has been
     * assigned, new ids for the transaction are ignored.
     *
     * This value can be set only on transactions that are originators of events,
     * calls on continuing transactions are ignored.
     *
     * @param uniqueIdentifier the unique id
     * @return true of this unique id has been set, false otherwise.
     */
    boolean setCurrentTransactionId(String uniqueIdentifier);

     /**
      * Null-contract is set by the implementation; NewTransactionIdManager throws
      * UnsupportedOperationException here.
      */
     ICurrentTransactionContext getOriginatingTransactionContext(String correlationHeader);

     /**
      * NewTransactionIdManager throws UnsupportedOperationException for this call.
      */
     String registerTransaction(ICurrentTransactionContext currentTransactionContext, String correlationHeader);

     // adds a mapping between a transaction identifier and its current transaction context
     void addTransactionIdentificationContextToCurrentTransactionContextMapping(ITransactionIdentifier trackingContext, ICurrentTransactionContext currentTransactionContext);

     // returns the current transaction context mapped to the transaction identifier
     ICurrentTransactionContext getTransactionContext(ITransactionIdentifier trackingContext);

     // removes the mapping for the context's transaction identifier
     boolean removeTransaction(ICurrentTransactionContext currentTransactionContext);

}
