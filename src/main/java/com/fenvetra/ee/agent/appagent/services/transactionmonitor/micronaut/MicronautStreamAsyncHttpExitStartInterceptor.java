package com.fenvetra.ee.agent.appagent.services.transactionmonitor.micronaut;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AAsyncExitPointStartInterceptor;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Start of a Micronaut HTTP client streaming call: records the call under its request, which the end interceptor gets back when the stream completes.
 */
@Singleton
public class MicronautStreamAsyncHttpExitStartInterceptor extends AAsyncExitPointStartInterceptor {

    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.MicronautStreamAsyncHttpExitStartInterceptor");
    private static final String NAME = "com.fenvetra.MicronautStreamAsyncHttpExitStartInterceptor";
    private static final String DESCRIPTION = "exit.MicronautStreamAsyncHttpExitStartInterceptor";
    private static final int ID = FastInterceptorClassRegistry.Id.MicronautStreamAsyncHttpExitStartInterceptor.ordinal();
    private final MicronautHttpRequestReflector requestReflector;

    @Inject
    public MicronautStreamAsyncHttpExitStartInterceptor(ATEPConstructorArgs args, MicronautHttpRequestReflector requestReflector) {
        super(args);
        this.requestReflector = requestReflector;
    }

    @Override
    protected TransactionExitPointType getExitPointType() {
        return TransactionExitPointType.HTTP;
    }

    /**
     * The request, the first argument.
     */
    @Override
    protected Object getPayload(Object invokedObject, Object returnValue, Object[] paramValues) {
        if (paramValues == null || paramValues.length == 0) {
            return null;
        }
        return requestReflector.getRequestFromWrapper(paramValues[0]);
    }

    @Override
    public Object getContext(Object invokedObject, Object[] paramValues, Object returnValue) {
        Object request = getPayload(invokedObject, returnValue, paramValues);
        return request == null ? null : requestReflector.createHttpHost(request);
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
