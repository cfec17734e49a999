/*
 * Decides how an EJB entry point joins business transactions. It reports the EJB transaction type
 * and entry point label, and it hands out one shared rule matcher. A transaction is continued only
 * when the RMI correlation holder for the current thread carries a singularity header, which
 * interceptors store there before the acceptor runs.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.ejb;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATransactionAcceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CorrelationHeaders;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IMatchPointPayload;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IMatchPointRuleMatcher;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ITransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.rmi.RMICorelationHolder;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.BusinessTransactionType;

public class EJBTransactionAcceptor extends ATransactionAcceptor
{
	static IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.EJBTransactionAcceptor");
    
    /**
     * Static, so a single matcher instance serves every acceptor created from this class.
     */
    private static IMatchPointRuleMatcher ejbRuleMatcher = new EJBRuntimeMatcher();
    
    public EJBTransactionAcceptor(ITransactionMonitor transactionMonitor)
    {
        super(transactionMonitor);
    }
    
    @Override
    protected BusinessTransactionType getBusinessTransactionType() {
        return BusinessTransactionType.EJB;
    }

    @Override
    protected String getTransactionEntryPointType() {
		return "EJB";
	}

    @Override
    protected IMatchPointRuleMatcher getEntryPointRuleMatcher() {
		return ejbRuleMatcher;
	}
    
    /**
     * Continues the transaction if an RMI correlation header is present.
     */
    @Override
    protected boolean checkForContinuingTransaction(IMatchPointPayload payload, IBTContext btContext) {
        if (logger.isTraceEnabled()) {
            logger.trace("checking for continuing ejb transaction");
        }
        // The result is dereferenced without a null check, so the holder must return a headers
        // object here.
        CorrelationHeaders transactionHeaders = RMICorelationHolder.getRMICorelationHolder().getHeaders();
        // Only the singularity header decides continuation; other headers on their own lead to a
        // false result.
        if (transactionHeaders.getSingularityHeader() != null) {
            if (logger.isDebugEnabled()) {
                logger.debug("EJB header read [" + transactionHeaders + "]");
            }
            // The stored headers are handed on unchanged, and the second argument is passed as
            // null.
            return processContinuingTransaction(transactionHeaders, null);
        }
        return false;
    }
    
}
