package com.fenvetra.ee.agent.appagent.services.transactionmonitor.amazon.sns;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.backendconfig.BackendIdentityHelper;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.AFastBackendResolver;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

import java.util.Collections;
import java.util.Map;

/**
 * Resolves a call to Amazon SNS to its backend, identified and displayed by the topic it
 * addresses.
 */
public class SNSBackendResolver extends AFastBackendResolver {

    public static final String TOPIC = "TOPIC";

    private static final SNSBackendResolver INSTANCE = new SNSBackendResolver();

    private SNSBackendResolver() {
    }

    public static SNSBackendResolver getInstance() {
        return INSTANCE;
    }

    @Override
    protected TransactionExitPointType getExitPointType() {
        return TransactionExitPointType.CUSTOM;
    }

    @Override
    public String getOldFashionedCacheKey(CurrentExitCall exitCall, Object invokedObject) {
        return exitCall instanceof SNSCurrentExitCall ? ((SNSCurrentExitCall) exitCall).getTopic() : null;
    }

    @Override
    protected Map<String, String> generateIdentifyingProperties(Object invokedObject, String className, String methodName,
                                                                Object[] paramValues, Throwable thrownException,
                                                                Object returnValue, CurrentExitCall exitCall) {
        if (!(exitCall instanceof SNSCurrentExitCall)) {
            return null;
        }
        return Collections.singletonMap(TOPIC, ((SNSCurrentExitCall) exitCall).getTopic());
    }

    @Override
    public String getRuntimeValue(BackendIdentityHelper.AgentBackendIdentityOption bio, CurrentExitCall exitCall,
                                  Object invokedObject) {
        return exitCall instanceof SNSCurrentExitCall && TOPIC.equals(bio.getName())
                ? ((SNSCurrentExitCall) exitCall).getTopic() : null;
    }

    @Override
    protected String generateDisplayName(Object invokedObject, String className, String methodName, Object[] paramValues,
                                         Throwable thrownException, Object returnValue, CurrentExitCall exitCall,
                                         Map<String, String> identifyingProperties, Map<String, String> metaData) {
        return identifyingProperties.get(TOPIC);
    }
}
