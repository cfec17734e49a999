package com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum.interceptors;

/**
 * Writes the browser agent's footer when the instrumented method begins.
 */
public class EUMManualFooterOnBeginInterceptor extends AEUMManualInjectionInterceptor
{
    public EUMManualFooterOnBeginInterceptor()
    {
        // The first flag is true only in the header writers.
        super(false, false);
    }
}
