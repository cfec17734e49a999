package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.webflux.reactor.netty;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.AHttpErrorCodeInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.HTTPErrorCodeReporter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.URIExtractor;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;
import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Reports 404 for a Reactor Netty (WebFlux) request no route handled (the not-found handler).
 */
@Singleton
public class ReactorNettyHttp404ErrorCodeInterceptor extends AHttpErrorCodeInterceptor {
    private static final String NAME = "com.fenvetra.ReactorNettyHttp404ErrorCodeInterceptor";
    private static final String DESC = "error.ReactorNettyHttp404ErrorCodeInterceptor";
    private static final int ID = FastInterceptorClassRegistry.Id.ReactorNettyHttp404ErrorCodeInterceptor.ordinal();

    /**
     * The request URI of the server operations.
     */
    static final URIExtractor URI_EXTRACTOR = new URIExtractor() {
        @Override
        public String getUri(IADLogger logger, Object object) {
        for (String chain : new String[]{"uri", "fullPath"}) {
            Object uri = ReflectionUtility.getSimpleGetterChainWithoutExceptionAndLogsRecursive(object, chain);
            if (uri != null) {
                return uri.toString();
            }
        }
        return null;
        }
    };

    @Inject
    public ReactorNettyHttp404ErrorCodeInterceptor(HTTPErrorCodeReporter httpErrorCodeReporter) {
        super(URI_EXTRACTOR, httpErrorCodeReporter);
    }

    @Override
    protected int getErrorCode(Object invokedObject, Object[] paramValues) {
        return 404;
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
