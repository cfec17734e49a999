package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;

/**
 * Entry point on Jetty's handlers (ContextHandler.doHandle, HandlerList.handle,
 * ContextHandlerCollection.handle with (target, baseRequest, request, response)): the servlet
 * request and response are the third and fourth arguments. Bound by class name, so it is built
 * with the no-argument constructor.
 */
public class JettyHandlerInterceptor extends ServletInterceptor {
    private static final int ID = FastInterceptorClassRegistry.Id.JettyHandlerInterceptor.ordinal();
    private static final String NAME = "com.fenvetra.JettyHandlerInterceptor";
    private static final String DESCRIPTION = "entry.JettyHandler";
    public static final String JETTY_HANDLER_DESC = "Jetty Handler - ";

    public JettyHandlerInterceptor() {
        super();
    }

    @Override
    protected Object getHttpRequest(Object[] paramValues, Object invokedObject) {
        // Index 2 follows the (target, baseRequest, request, response) order; the bound method
        // must take at least four arguments.
        return paramValues[2];
    }

    @Override
    protected Object getHttpResponse(Object invokedObject, Object[] paramValues) {
        // Index 3 holds the servlet response in the same four-argument order.
        return paramValues[3];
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

    @Override
    protected String getNamePrefix() {
        // Keeps handler-level entries apart from servlet and filter entries in the names built
        // here.
        return JETTY_HANDLER_DESC;
    }

    @Override
    public String getLoggerName() {
        return "com.fenvetra.tm.JettyHandlerInterceptor";
    }
}
