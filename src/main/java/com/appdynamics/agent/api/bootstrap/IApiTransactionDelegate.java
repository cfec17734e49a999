package com.appdynamics.agent.api.bootstrap;

import com.appdynamics.agent.api.ExitCall;
import com.appdynamics.apm.appagent.api.DataScope;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.api.TransactionImpl;
import java.util.Map;
import java.util.Set;

/**
 * What an API transaction asks the transaction monitor to do on its behalf.
 */
public interface IApiTransactionDelegate
{
    /**
     * This method and endSegment take the transaction itself. The other methods name it by its
     * unique identifier.
     */
    void endApiTransaction(TransactionImpl transaction);

    ExitCall startApiExitCall(boolean async, Map<String, String> identifyingProperties, String displayName, String exitType);

    ExitCall startApiHttpExitCall(Map<String, String> identifyingProperties, boolean async);

    /**
     * The handoff object is tied to the transaction through its unique identifier.
     */
    void markHandoff(Object handoffObject, String uniqueIdentifier);

    void markTransactionAsError(String errorMessage, String uniqueIdentifier);

    void endSegment(TransactionImpl transaction);

    void ignoreSegment(String uniqueIdentifier);

    void collectData(String uniqueIdentifier, String dataKey, String dataValue, Set<DataScope> dataScopes);
}
