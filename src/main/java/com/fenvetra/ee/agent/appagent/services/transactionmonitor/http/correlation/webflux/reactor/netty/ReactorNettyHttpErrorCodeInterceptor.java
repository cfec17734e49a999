package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.webflux.reactor.netty;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.AResponseStatusErrorCodeInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.HTTPErrorCodeReporter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.URIExtractor;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;
import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Reports the status code a Reactor Netty (WebFlux) server response is given (status(HttpResponseStatus)).
 */
@Singleton
public class ReactorNettyHttpErrorCodeInterceptor extends AResponseStatusErrorCodeInterceptor {
    private static final String NAME = "com.fenvetra.ReactorNettyHttpErrorCodeInterceptor";
    private static final String DESC = "error.ReactorNettyHttpErrorCodeInterceptor";
    /**
     * ID is an enum ordinal, so it changes if FastInterceptorClassRegistry.Id is reordered.
     */
    private static final int ID = FastInterceptorClassRegistry.Id.ReactorNettyHttpErrorCodeInterceptor.ordinal();

    /**
     * The request URI of the server operations.
     */
    static final URIExtractor URI_EXTRACTOR = new URIExtractor() {
        @Override
        public String getUri(IADLogger logger, Object object) {
        // The getters are tried in order and the first non-null wins. For example, if uri gives
        // null and fullPath gives "/a", the result is "/a".
        for (String chain : new String[]{"uri", "fullPath"}) {
            Object uri = ReflectionUtility.getSimpleGetterChainWithoutExceptionAndLogsRecursive(object, chain);
            if (uri != null) {
                // Any non-String value is reported by its toString form.
                return uri.toString();
            }
        }
        // Returns null only when both getters give null.
        return null;
        }
    };

    @Inject
    public ReactorNettyHttpErrorCodeInterceptor(HTTPErrorCodeReporter httpErrorCodeReporter) {
        super(URI_EXTRACTOR, httpErrorCodeReporter);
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
