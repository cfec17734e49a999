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
    private final boolean header;
    private final boolean onMethodEnd;

    /**
     * @param header      true to write the header, false for the footer
     * @param onMethodEnd true to write it when the method ends, false when it begins
     */
    protected AEUMManualInjectionInterceptor(boolean header, boolean onMethodEnd)
    {
        this.header = header;
        this.onMethodEnd = onMethodEnd;
    }

    /**
     * @return true to write the header, false for the footer
     */
    protected boolean isHeader()
    {
        return header;
    }

    @Override
    public boolean shouldCallOnMethodEnd()
    {
        return onMethodEnd;
    }

    @Override
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues,
                                       int transformationId)
    {
        if (!onMethodEnd)
        {
            inject();
        }
        return null;
    }

    @Override
    public void onMethodEndTracked(Object state, Object invokedObject, String className, String methodName,
                                   Object[] paramValues, Throwable thrownException, Object returnValue, int transformationId)
    {
        if (onMethodEnd)
        {
            inject();
        }
    }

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
        // Name and description come from the subclass's simple name, so each subclass gets its
        // own.
        return "com.fenvetra." + getClass().getSimpleName();
    }

    @Override
    public String getDescription()
    {
        return "eum." + getClass().getSimpleName();
    }
}
