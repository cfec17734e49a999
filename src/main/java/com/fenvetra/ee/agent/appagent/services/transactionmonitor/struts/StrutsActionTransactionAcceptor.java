/*
 * Handles Struts action entry points as STRUTS_ACTION business transactions, reporting the enum's
 * name as the entry point type. Matching uses a StrutsActionRuntimeMatcher held by each instance.
 * The acceptor also turns off BT matching caching. All other acceptance behaviour comes from
 * ATransactionAcceptor.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.struts;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATransactionAcceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IMatchPointRuleMatcher;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ITransactionMonitor;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.BusinessTransactionType;

/**
 * Transaction acceptor for Struts action business transaction entry points.
 */
public class StrutsActionTransactionAcceptor extends ATransactionAcceptor {

    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.StrutsActionTransactionAcceptor");

    /**
     * Created once per acceptor and returned unchanged by getEntryPointRuleMatcher.
     */
    private IMatchPointRuleMatcher strutsRuntimeMatcher = new StrutsActionRuntimeMatcher();

    /**
     * @param transactionMonitor the transaction monitor handed to the base acceptor
     */
    public StrutsActionTransactionAcceptor(ITransactionMonitor transactionMonitor) {
        super(transactionMonitor);
    }

    @Override
    protected BusinessTransactionType getBusinessTransactionType() {
        return BusinessTransactionType.STRUTS_ACTION;
    }

    @Override
    protected String getTransactionEntryPointType() {
        return BusinessTransactionType.STRUTS_ACTION.name();
    }

    @Override
    protected IMatchPointRuleMatcher getEntryPointRuleMatcher() {
        return this.strutsRuntimeMatcher;
    }

    //No caching for Struts.
    public boolean allowBTMatchingCache() {
        // Returns false unconditionally, so no Struts request uses the BT matching cache.
        return false;
    }

}
