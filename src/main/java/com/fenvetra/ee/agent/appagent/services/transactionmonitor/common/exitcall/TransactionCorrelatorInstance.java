package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ComponentLink;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;

import java.util.List;

/**
 * The transaction monitor's correlator: correlation headers for the current exit call of a
 * transaction context, built by TransactionCorrelator.
 */
public class TransactionCorrelatorInstance implements ITransactionCorrelator
{
    /**
     * Same as the two-argument form with async false.
     */
    @Override
    public String getCorrelationHeader(ICurrentTransactionContext context)
    {
        return getCorrelationHeader(context, false);
    }

    @Override
    public String getCorrelationHeader(ICurrentTransactionContext context, boolean async)
    {
        // Without a context the caller still gets a header, the disabling one, never null.
        if (context == null)
        {
            return getDisablingCorrelationHeader();
        }
        CurrentExitCall exitCall = context.getCurrentExitCall();
        // A null caller chain leaves TransactionCorrelator to use the chain the context holds.
        return TransactionCorrelator.getCorrelationHeader(context, exitCall, null, async);
    }

    /**
     * The header with a caller chain the interceptor built itself instead of the context's.
     */
    public String getCorrelationHeader(ICurrentTransactionContext context, List<ComponentLink> callerChain, boolean async)
    {
        if (context == null)
        {
            return getDisablingCorrelationHeader();
        }
        // Only the caller chain comes from the caller. The exit call is still the context's
        // current one.
        return TransactionCorrelator.getCorrelationHeader(context, context.getCurrentExitCall(), callerChain, async);
    }

    public String getCorrelationHeader(ICurrentTransactionContext context, List<ComponentLink> callerChain)
    {
        return getCorrelationHeader(context, callerChain, false);
    }

    @Override
    public String getDisablingCorrelationHeader()
    {
        return TransactionCorrelator.getDisablingCorrelationHeader();
    }

    static boolean monitorAvailable()
    {
        return TransactionMonitoringService.getTransactionMonitor() != null;
    }
}
