package com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum.interceptors;

/**
 * Writes the browser agent's footer when the instrumented method ends.
 */
public class EUMManualFooterOnEndInterceptor extends AEUMManualInjectionInterceptor
{
    public EUMManualFooterOnEndInterceptor()
    {
        // The second flag is true only in the on-end writers.
        super(false, true);
    }
}
