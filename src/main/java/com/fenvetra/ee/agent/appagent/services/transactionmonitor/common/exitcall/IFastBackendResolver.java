package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IRequestDataStore;

/**
 * Names the backend of an exit call from the intercepted method's arguments and sets the result
 * (exit call info, backend id, component id) on the exit call.
 */
public interface IFastBackendResolver
{
    boolean isInitialized();

    /**
     * Returns nothing: a result exists only as what is set on exitCall, which may be left without
     * one.
     */
    void identifyBackendHost(Object invokedObject, String className, String methodName, Object[] paramValues,
                             Throwable thrownException, Object returnValue, IRequestDataStore exitCallTracker,
                             CurrentExitCall exitCall);
}
