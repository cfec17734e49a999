package com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum.interceptors;

import com.fenvetra.ee.agent.appagent.services.bciengine.AFastTrackedMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum.EUMContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum.IEndUserDataContext;

/**
 * Put by a manual injection rule on an application method: when the method begins or ends (as the
 * subclass says), the browser agent's header or footer is written on the request's response, once
 * per request.
 */
public abstract class AEUMManualInjectionInterceptor extends AFastTrackedMethodInterceptor
{
    /**
     * @return true to write the header, false for the footer
     */
    protected abstract boolean isHeader();

    /**
     * @return whether the injected text was written
     */
    protected boolean inject()
    {
        TransactionMonitor txMonitor = TransactionMonitoringService.getTransactionMonitor();
        IEndUserDataContext context = txMonitor == null ? null : txMonitor.getEUMContext();
        if (!(context instanceof EUMContext) || !context.isInClientRequest())
        {
            return false;
        }
        EUMContext eumContext = (EUMContext) context;
        if (isHeader())
        {
            if (eumContext.hasInjectedHeader() || !eumContext.writeToResponse(eumContext.generateHeader()))
            {
                return false;
            }
            eumContext.notifyInjectedHeader();
            return true;
        }
        if (eumContext.hasInjectedFooter())
        {
            return false;
        }
        eumContext.notifyAboutToInjectFooter();
        if (!eumContext.writeToResponse(eumContext.generateFooter(new StringBuilder()).toString()))
        {
            return false;
        }
        eumContext.notifyInjectedFooter();
        return true;
    }

    @Override
    public String getName()
    {
        return "com.fenvetra." + getClass().getSimpleName();
    }

    @Override
    public String getDescription()
    {
        return "eum." + getClass().getSimpleName();
    }
}
