package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ComponentLink;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;

import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * The injectable correlation header producer that exit interceptors take through their
 * constructors; it forwards to the transaction monitor's correlator.
 */
@Singleton
public class TxCorrelator implements ITransactionCorrelator
{
    private final TransactionCorrelatorInstance delegate;

    /**
     * The injector builds it with a fresh TransactionCorrelatorInstance. The package-private
     * constructor takes any delegate instead.
     */
    @Inject
    public TxCorrelator()
    {
        this(new TransactionCorrelatorInstance());
    }

    TxCorrelator(TransactionCorrelatorInstance delegate)
    {
        this.delegate = delegate;
    }

    @Override
    public String getCorrelationHeader(ICurrentTransactionContext context)
    {
        return delegate.getCorrelationHeader(context);
    }

    @Override
    public String getCorrelationHeader(ICurrentTransactionContext context, boolean async)
    {
        return delegate.getCorrelationHeader(context, async);
    }

    /**
     * The header for a call whose caller chain was built by the interceptor (for example with an
     * extra in-process link).
     */
    public String getCorrelationHeader(ICurrentTransactionContext context, List<ComponentLink> callerChain)
    {
        // Always a synchronous header. This class has no async variant that takes a caller chain.
        return delegate.getCorrelationHeader(context, callerChain, false);
    }

    @Override
    public String getDisablingCorrelationHeader()
    {
        // Goes straight to TransactionCorrelator, which is also where the delegate forwards to.
        return TransactionCorrelator.getDisablingCorrelationHeader();
    }
}
