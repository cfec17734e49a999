package com.fenvetra.ee.agent.appagent.services.transactionmonitor.wso2;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.AHttpErrorCodeInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.HTTPErrorCodeReporter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.URIExtractor;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;
import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Reports the status code of a WSO2 pass-through response (the HTTP_SC property of the message).
 */
@Singleton
public class WSO2HttpErrorCodeInterceptor extends AHttpErrorCodeInterceptor {
    private static final String NAME = "com.fenvetra.WSO2HttpErrorCodeInterceptor";
    private static final String DESC = "error.WSO2HttpErrorCodeInterceptor";
    private static final int ID = FastInterceptorClassRegistry.Id.WSO2HttpErrorCodeInterceptor.ordinal();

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
    public WSO2HttpErrorCodeInterceptor(HTTPErrorCodeReporter httpErrorCodeReporter) {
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
