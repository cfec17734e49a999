package com.fenvetra.ee.agent.appagent.services.transactionmonitor.amazon;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.backendconfig.BackendIdentityHelper;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.AFastBackendResolver;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

import java.util.Collections;
import java.util.Map;

/**
 * Resolves a call to an AWS service to a custom backend identified and displayed by one property that the service's
 * exit call holds (a bucket, topic or queue). Subclasses name the property, the exit call type and how to read it.
 */
public abstract class AAWSSinglePropertyBackendResolver<C extends CurrentExitCall> extends AFastBackendResolver {

    private final String property;
    private final Class<C> exitCallType;

    protected AAWSSinglePropertyBackendResolver(String property, Class<C> exitCallType) {
        this.property = property;
        this.exitCallType = exitCallType;
    }

    /**
     * The property's value in the given exit call.
     */
    protected abstract String valueOf(C exitCall);

    private String valueIn(CurrentExitCall exitCall) {
        // Any exit call not of the subclass's type yields null here, so cache key and runtime
        // value are null for it.
        return exitCallType.isInstance(exitCall) ? valueOf(exitCallType.cast(exitCall)) : null;
    }

    @Override
    protected TransactionExitPointType getExitPointType() {
        return TransactionExitPointType.CUSTOM;
    }

    @Override
    public String getOldFashionedCacheKey(CurrentExitCall exitCall, Object invokedObject) {
        return valueIn(exitCall);
    }

    @Override
    protected Map<String, String> generateIdentifyingProperties(Object invokedObject, String className, String methodName,
                                                                Object[] paramValues, Throwable thrownException,
                                                                Object returnValue, CurrentExitCall exitCall) {
        // Returns null, not an empty map, for a foreign exit call type. A value that reads as null
        // still yields a one-entry map, since singletonMap accepts null values.
        if (!exitCallType.isInstance(exitCall)) {
            return null;
        }
        return Collections.singletonMap(property, valueIn(exitCall));
    }

    @Override
    public String getRuntimeValue(BackendIdentityHelper.AgentBackendIdentityOption bio, CurrentExitCall exitCall,
                                  Object invokedObject) {
        // Answers only for the identity option named by this resolver's property. Any other option
        // name gets null.
        return exitCallType.isInstance(exitCall) && property.equals(bio.getName()) ? valueIn(exitCall) : null;
    }

    @Override
    protected String generateDisplayName(Object invokedObject, String className, String methodName, Object[] paramValues,
                                         Throwable thrownException, Object returnValue, CurrentExitCall exitCall,
                                         Map<String, String> identifyingProperties, Map<String, String> metaData) {
        // The display name is the same value as the identifying property, e.g. the bucket name
        // itself. It is null when that value was null.
        return identifyingProperties.get(property);
    }
}
