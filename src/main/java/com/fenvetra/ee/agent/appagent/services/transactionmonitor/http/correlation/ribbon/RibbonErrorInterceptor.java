package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.ribbon;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.AHttpErrorCodeInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.HTTPErrorCodeReporter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.URIExtractor;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;
import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Reports the status code of a Ribbon (RxNetty) client response whose status is an error.
 */
@Singleton
public class RibbonErrorInterceptor extends AHttpErrorCodeInterceptor {
    private static final String NAME = "com.fenvetra.RibbonErrorInterceptor";
    private static final String DESC = "error.RibbonErrorInterceptor";
    private static final int ID = FastInterceptorClassRegistry.Id.RibbonErrorInterceptor.ordinal();

    /**
     * No URI on the response; the one recorded for the call is used.
     */
    static final URIExtractor URI_EXTRACTOR = new URIExtractor() {
        @Override
        public String getUri(IADLogger logger, Object object) {
        return null;
        }
    };

    @Inject
    public RibbonErrorInterceptor(HTTPErrorCodeReporter httpErrorCodeReporter) {
        super(URI_EXTRACTOR, httpErrorCodeReporter);
    }

    @Override
    protected int getErrorCode(Object invokedObject, Object[] paramValues) {
        Object code = ReflectionUtility.getSimpleGetterChainWithoutExceptionAndLogsRecursive(invokedObject, "status.code");
        if (code == null) {
            code = ReflectionUtility.getSimpleGetterChainWithoutExceptionAndLogsRecursive(invokedObject, "getStatusCode");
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
