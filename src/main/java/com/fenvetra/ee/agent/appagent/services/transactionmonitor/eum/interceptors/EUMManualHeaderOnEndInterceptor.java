package com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum.interceptors;

/**
 * Writes the browser agent's header when the instrumented method ends.
 */
public class EUMManualHeaderOnEndInterceptor extends AEUMManualInjectionInterceptor
{
    public EUMManualHeaderOnEndInterceptor()
    {
        // Both flags on: header, written when the method ends.
        super(true, true);
    }
}
