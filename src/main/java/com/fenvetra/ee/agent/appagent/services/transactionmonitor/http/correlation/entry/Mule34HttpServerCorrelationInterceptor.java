package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.entry;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.AMuleHttpServerCorrelationInterceptor;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Correlation of requests routed by Mule 3.4+ transports
 * (<code>AbstractTransportMessageProcessTemplate.routeEvent(MuleEvent)</code>); the HTTP headers are inbound properties
 * of the event's message, read with <code>getMessage().getInboundProperty(name)</code>.
 */
@Singleton
public class Mule34HttpServerCorrelationInterceptor extends AMuleHttpServerCorrelationInterceptor {

    /**
     * The id is the enum ordinal, so reordering the registry's Id enum changes it.
     */
    private static final int ID = FastInterceptorClassRegistry.Id.Mule34HttpServerCorrelationInterceptor.ordinal();
    private static final String NAME = "com.fenvetra.Mule34HttpServerCorrelationInterceptor";
    private static final String DESC = "entry.mule34.http.correlation";
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.Mule34HttpServerCorrelationInterceptor");

    @Inject
    public Mule34HttpServerCorrelationInterceptor() {
        // The base class logs under this interceptor's own category.
        super(logger);
    }

    /**
     * The inbound property of that name of the event message, or null.
     */
    @Override
    protected String getHeader(Object muleEvent, String name) {
        // The header name is placed verbatim inside the getter-chain text. Names must therefore be
        // plain header names that cannot change the chain's shape.
        Object value = ReflectionUtility.getSimpleGetterChainWithoutExceptionAndLogsRecursive(muleEvent, "getMessage().getInboundProperty(" + name + ")");
        // A property whose value is not a String, such as a number, gives null rather than its
        // text form.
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
