package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBusinessTransactionRegistry;

/**
 * Base of the business transaction registry the transaction monitor works with.
 */
public abstract class ABusinessTransactionRegistry implements IBusinessTransactionRegistry
{
}
