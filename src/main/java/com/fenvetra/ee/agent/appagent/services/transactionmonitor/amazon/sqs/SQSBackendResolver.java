package com.fenvetra.ee.agent.appagent.services.transactionmonitor.amazon.sqs;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.backendconfig.BackendIdentityHelper;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.AFastBackendResolver;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

import java.util.Collections;
import java.util.Map;

/**
 * Resolves a call to Amazon SQS to its backend, identified and displayed by the queue it
 * addresses.
 */
public class SQSBackendResolver extends AFastBackendResolver {

    public static final String QUEUE = "QUEUE";

    private static final SQSBackendResolver INSTANCE = new SQSBackendResolver();

    private SQSBackendResolver() {
    }

    public static SQSBackendResolver getInstance() {
        return INSTANCE;
    }

    @Override
    protected TransactionExitPointType getExitPointType() {
        return TransactionExitPointType.CUSTOM;
    }

    @Override
    public String getOldFashionedCacheKey(CurrentExitCall exitCall, Object invokedObject) {
        return exitCall instanceof SQSCurrentExitCall ? ((SQSCurrentExitCall) exitCall).getQueue() : null;
    }

    @Override
    protected Map<String, String> generateIdentifyingProperties(Object invokedObject, String className, String methodName,
                                                                Object[] paramValues, Throwable thrownException,
                                                                Object returnValue, CurrentExitCall exitCall) {
        if (!(exitCall instanceof SQSCurrentExitCall)) {
            return null;
        }
        return Collections.singletonMap(QUEUE, ((SQSCurrentExitCall) exitCall).getQueue());
    }

    @Override
    public String getRuntimeValue(BackendIdentityHelper.AgentBackendIdentityOption bio, CurrentExitCall exitCall,
                                  Object invokedObject) {
        return exitCall instanceof SQSCurrentExitCall && QUEUE.equals(bio.getName())
                ? ((SQSCurrentExitCall) exitCall).getQueue() : null;
    }

    @Override
    protected String generateDisplayName(Object invokedObject, String className, String methodName, Object[] paramValues,
                                         Throwable thrownException, Object returnValue, CurrentExitCall exitCall,
                                         Map<String, String> identifyingProperties, Map<String, String> metaData) {
        return identifyingProperties.get(QUEUE);
    }
}
