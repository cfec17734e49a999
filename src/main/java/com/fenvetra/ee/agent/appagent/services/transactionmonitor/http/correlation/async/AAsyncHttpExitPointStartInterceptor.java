package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATEPConstructorArgs;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

/**
 * Start of an async HTTP client call: records the call under its request, the first argument
 * unless a subclass says otherwise.
 */
public abstract class AAsyncHttpExitPointStartInterceptor extends AAsyncExitPointStartInterceptor {

    protected AAsyncHttpExitPointStartInterceptor(ATEPConstructorArgs args) {
        super(args);
    }

    @Override
    protected TransactionExitPointType getExitPointType() {
        return TransactionExitPointType.HTTP;
    }

    /**
     * The request (or message) of the call, the first argument.
     */
    @Override
    protected Object getPayload(Object invokedObject, Object returnValue, Object[] paramValues) {
        // With no arguments there is no payload, so nothing is recorded for the call.
        if (paramValues == null || paramValues.length == 0) {
            return null;
        }
        return paramValues[0];
    }

    /**
     * The arguments must reach the interceptor for getPayload to find the request.
     */
    @Override
    public boolean shouldPassParamsToOnMethodBegin() {
        return true;
    }

    /**
     * The return value is needed by subclasses that take payload or context from it.
     */
    @Override
    public boolean shouldPassReturnValueToOnMethodEnd() {
        return true;
    }
}
