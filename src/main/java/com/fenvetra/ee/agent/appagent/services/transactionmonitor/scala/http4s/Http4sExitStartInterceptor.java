package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.http4s;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AAsyncExitPointStartInterceptor;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Start of an http4s client call: records the call under its request.
 */
@Singleton
public class Http4sExitStartInterceptor extends AAsyncExitPointStartInterceptor {

    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.Http4sExitStartInterceptor");
    private static final String NAME = "com.fenvetra.Http4sExitStartInterceptor";
    private static final String DESCRIPTION = "exit.Http4sExitStartInterceptor";
    private static final int ID = FastInterceptorClassRegistry.Id.Http4sExitStartInterceptor.ordinal();

    @Inject
    public Http4sExitStartInterceptor(ATEPConstructorArgs args) {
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
