package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.sprayio;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AAsyncExitPointStartInterceptor;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Start of an async spray-client call: records the call under its request.
 */
@Singleton
public class AsyncSprayExitStartInterceptor extends AAsyncExitPointStartInterceptor {

    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.AsyncSprayExitStartInterceptor");
    private static final String NAME = "com.fenvetra.AsyncSprayExitStartInterceptor";
    private static final String DESCRIPTION = "exit.AsyncSprayExitStartInterceptor";
    private static final int ID = FastInterceptorClassRegistry.Id.AsyncSprayExitStartInterceptor.ordinal();

    @Inject
    public AsyncSprayExitStartInterceptor(ATEPConstructorArgs args) {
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
        if (paramValues == null || paramValues.length == 0) {
            return null;
        }
        return paramValues[0];
    }

    @Override
    public boolean shouldPassParamsToOnMethodBegin() {
        return true;
    }

    @Override
    public boolean shouldPassReturnValueToOnMethodEnd() {
        return true;
    }

    @Override
    public int getInterceptorId() {
        return ID;
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public String getDescription() {
        return DESCRIPTION;
    }
}
