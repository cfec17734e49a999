package com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum.interceptors;

/**
 * Writes the browser agent's header when the instrumented method begins.
 */
public class EUMManualHeaderOnBeginInterceptor extends AEUMManualInjectionInterceptor
{
    public EUMManualHeaderOnBeginInterceptor()
    {
        // Header at begin: first flag on, second off.
        super(true, false);
    }
}
