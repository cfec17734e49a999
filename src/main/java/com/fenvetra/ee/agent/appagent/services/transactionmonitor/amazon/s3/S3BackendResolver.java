package com.fenvetra.ee.agent.appagent.services.transactionmonitor.amazon.s3;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.backendconfig.BackendIdentityHelper;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.AFastBackendResolver;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

import java.util.Collections;
import java.util.Map;

/**
 * Resolves a call to Amazon S3 to its backend, identified and displayed by the bucket it
 * addresses.
 */
public class S3BackendResolver extends AFastBackendResolver {

    public static final String BUCKET = "BUCKET";

    private static final S3BackendResolver INSTANCE = new S3BackendResolver();

    private S3BackendResolver() {
    }

    public static S3BackendResolver getInstance() {
        return INSTANCE;
    }

    @Override
    protected TransactionExitPointType getExitPointType() {
        return TransactionExitPointType.CUSTOM;
    }

    @Override
    public String getOldFashionedCacheKey(CurrentExitCall exitCall, Object invokedObject) {
        return exitCall instanceof S3CurrentExitCall ? ((S3CurrentExitCall) exitCall).getBucket() : null;
    }

    @Override
    protected Map<String, String> generateIdentifyingProperties(Object invokedObject, String className, String methodName,
                                                                Object[] paramValues, Throwable thrownException,
                                                                Object returnValue, CurrentExitCall exitCall) {
        if (!(exitCall instanceof S3CurrentExitCall)) {
            return null;
        }
        return Collections.singletonMap(BUCKET, ((S3CurrentExitCall) exitCall).getBucket());
    }

    @Override
    public String getRuntimeValue(BackendIdentityHelper.AgentBackendIdentityOption bio, CurrentExitCall exitCall,
                                  Object invokedObject) {
        return exitCall instanceof S3CurrentExitCall && BUCKET.equals(bio.getName())
                ? ((S3CurrentExitCall) exitCall).getBucket() : null;
    }

    @Override
    protected String generateDisplayName(Object invokedObject, String className, String methodName, Object[] paramValues,
                                         Throwable thrownException, Object returnValue, CurrentExitCall exitCall,
                                         Map<String, String> identifyingProperties, Map<String, String> metaData) {
        return identifyingProperties.get(BUCKET);
    }
}
