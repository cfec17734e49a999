package com.fenvetra.ee.agent.appagent.services.transactionmonitor.micronaut;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.AHttpErrorCodeInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.HTTPErrorCodeReporter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.URIExtractor;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;
import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Reports the status code a Micronaut server response is given (MutableHttpResponse.status(...)).
 */
@Singleton
public class MicronautHttpErrorCodeInterceptor extends AHttpErrorCodeInterceptor {
    private static final String NAME = "com.fenvetra.MicronautHttpErrorCodeInterceptor";
    private static final String DESC = "error.MicronautHttpErrorCodeInterceptor";
    private static final int ID = FastInterceptorClassRegistry.Id.MicronautHttpErrorCodeInterceptor.ordinal();

    /**
     * No URI on the response; the one recorded for the request is used.
     */
    static final URIExtractor URI_EXTRACTOR = new URIExtractor() {
        @Override
        public String getUri(IADLogger logger, Object object) {
        return null;
        }
    };

    @Inject
    public MicronautHttpErrorCodeInterceptor(HTTPErrorCodeReporter httpErrorCodeReporter) {
        super(URI_EXTRACTOR, httpErrorCodeReporter);
    }

    @Override
    protected int getErrorCode(Object invokedObject, Object[] paramValues) {
        Object status = paramValues == null || paramValues.length == 0 ? null : paramValues[0];
        if (status instanceof Number) {
            return ((Number) status).intValue();
        }
        Object code = ReflectionUtility.getSimpleGetterChainWithoutExceptionAndLogsRecursive(status, "code");
        if (code == null) {
            code = ReflectionUtility.getSimpleGetterChainWithoutExceptionAndLogsRecursive(status, "getCode");
        }
        return code instanceof Number ? ((Number) code).intValue() : 0;
    }

    @Override
    protected Object getRequest(Object invokedObject, Object[] paramValues) {
        return invokedObject;
    }

    public int getInterceptorId() {
        return ID;
    }

    public String getName() {
        return NAME;
    }

    public String getDescription() {
        return DESC;
    }
}
