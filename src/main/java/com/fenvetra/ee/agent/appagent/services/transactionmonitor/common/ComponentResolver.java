package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.AFastBackendResolver;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.ExitCallRegistry;

/**
 * Maps a named backend to the component it reports under: a resolved backend's tier (or foreign
 * application), an unresolved backend's own id.
 */
public final class ComponentResolver
{
    private ComponentResolver()
    {
    }

    /**
     * Looks the exit call's backend up again (it may have been registered or resolved since the
     * resolver ran) and sets the component on the exit call.
     */
    public static void resolveComponentID(CurrentExitCall currentExitCall)
    {
        if (currentExitCall == null || currentExitCall.getExitCallInfo() == null)
        {
            return;
        }
        // The registry is null while there is no monitor or no transaction registry. The exit call
        // is then left as it is.
        ExitCallRegistry registry = registry();
        AExitComponent component = registry == null ? null : registry.getBackendCallID(currentExitCall.getExitCallInfo());
        // If no component is found, the exit call keeps whatever it had.
        if (component != null)
        {
            AFastBackendResolver.applyComponent(currentExitCall, component);
        }
    }

    /**
     * The component id of a resolved backend, or null when the backend is unregistered or
     * unresolved.
     */
    public static String resolveComponentID(HostInfo hostInfo)
    {
        if (hostInfo == null || hostInfo.getExitCallInfo() == null)
        {
            return null;
        }
        ExitCallRegistry registry = registry();
        AExitComponent component = registry == null ? null : registry.getBackendCallID(hostInfo.getExitCallInfo());
        // Unlike the exit-call overload, an unresolved component is ignored here and gives null.
        return component != null && component.isResolved() ? component.getComponentIdString() : null;
    }

    private static ExitCallRegistry registry()
    {
        TransactionMonitor monitor = TransactionMonitoringService.getTransactionMonitor();
        // Each link in the chain is checked, so this returns null instead of throwing.
        return monitor == null || monitor.getTransactionRegistry() == null ? null : monitor.getTransactionRegistry().getExitCallRegistry();
    }
}
