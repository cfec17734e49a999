package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATransactionAcceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ITransactionMonitor;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.BusinessTransactionType;

/**
 * Base of the acceptors of message entry points: transactions are JMS transactions of the JMS
 * entry point type.
 */
public abstract class AJMSTransactionAcceptor extends ATransactionAcceptor {

    public AJMSTransactionAcceptor(ITransactionMonitor transactionMonitor) {
        super(transactionMonitor);
    }

    @Override
    protected BusinessTransactionType getBusinessTransactionType() {
        // All message entry points are JMS transactions.
        return BusinessTransactionType.JMS;
    }

    @Override
    protected String getTransactionEntryPointType() {
        // The entry point type name given for every message transaction.
        return "JMS";
    }
}
