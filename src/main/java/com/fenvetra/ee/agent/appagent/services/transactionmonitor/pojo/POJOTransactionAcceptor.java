package com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATransactionAcceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IMatchPointRuleMatcher;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ITransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo.transaction.POJORuntimeMatcher;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.BusinessTransactionType;

/**
 * Accepts POJO entry points: custom POJO match rules are matched against the invoked class and
 * method by {@link POJORuntimeMatcher}, and transactions are registered with the POJO type.
 */
public class POJOTransactionAcceptor extends ATransactionAcceptor {

    /**
     * One matcher per acceptor, created along with it and reused for every match.
     */
    private final IMatchPointRuleMatcher pojoMatcher = new POJORuntimeMatcher();

    public POJOTransactionAcceptor(ITransactionMonitor transactionMonitor) {
        super(transactionMonitor);
    }

    @Override
    protected BusinessTransactionType getBusinessTransactionType() {
        return BusinessTransactionType.POJO;
    }

    @Override
    protected String getTransactionEntryPointType() {
        // Same string as APOJOEntryPointInterceptor.POJO_ENTRY_POINT_TYPE. The two are kept equal
        // by hand, so change them together.
        return "POJO";
    }

    @Override
    protected IMatchPointRuleMatcher getEntryPointRuleMatcher() {
        return pojoMatcher;
    }
}
