package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.HostInfo;

/**
 * Names the backend of an exit call of the older (method execution environment) interceptors.
 */
public interface IBackendResolver
{
    /**
     * Callers check this before identifyBackendHost.
     */
    boolean isInitialized();

    /**
     * The backend of the call, or null when it cannot be named.
     */
    HostInfo identifyBackendHost(CurrentExitCall currentExitCall);
}
