package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.entry;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.AMuleHttpServerCorrelationInterceptor;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Correlation of HTTP requests received by the Mule 3 HTTP transport
 * (<code>HttpMessageReceiver$HttpWorker.processRequest(HttpRequest)</code>); the Mule <code>HttpRequest</code> is the
 * first argument and its headers are read with <code>getFirstHeader(name).getValue()</code>.
 */
@Singleton
public class MuleHTTPServerCorrelationInterceptor extends AMuleHttpServerCorrelationInterceptor {

    /**
     * The id is the enum ordinal, so reordering the registry's Id enum changes it.
     */
    private static final int ID = FastInterceptorClassRegistry.Id.MuleHTTPServerCorrelationInterceptor.ordinal();
    private static final String NAME = "com.fenvetra.MuleHTTPServerCorrelationInterceptor";
    private static final String DESC = "entry.mule.http.correlation";
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.MuleHTTPServerCorrelationInterceptor");

    @Inject
    public MuleHTTPServerCorrelationInterceptor() {
        // The base class logs under this interceptor's own category.
        super(logger);
    }

    /**
     * The value of the first header of that name, or null.
     */
    @Override
    protected String getHeader(Object httpRequest, String name) {
        // Only the first of repeated headers is read. The name is spliced verbatim into the
        // getter-chain text.
        Object value = ReflectionUtility.getSimpleGetterChainWithoutExceptionAndLogsRecursive(httpRequest, "getFirstHeader(" + name + ").getValue()");
        // A value that is not a String gives null rather than its text form.
        return value instanceof String ? (String) value : null;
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
        return DESC;
    }
}
