package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.tibco;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.ApacheHttpNioInterceptor;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Entry point of TIBCO BusinessWorks HTTP requests served by its HttpComponents binding
 * (<code>BwHttpRequestHandler.handle(HttpRequest, HttpResponse, HttpContext)</code>). The arguments are the
 * Apache HttpCore request and response themselves, so everything else (headers through
 * <code>getFirstHeader</code>, correlation and trace context set up, the Apache request payload) is the
 * Apache HTTP NIO entry's.
 */
@Singleton
public class TibcoHttpEntryPointInterceptor extends ApacheHttpNioInterceptor {

    private static final int ID = FastInterceptorClassRegistry.Id.TibcoHttpEntryPointInterceptor.ordinal();
    /**
     * This gives "com.fenvetra.tm.TibcoHttpEntryPointInterceptor". Renaming the class changes the
     * name.
     */
    private static final String NAME = "com.fenvetra.tm." + TibcoHttpEntryPointInterceptor.class.getSimpleName();
    private static final String DESC = "entry.tibco.bw.http";

    @Inject
    public TibcoHttpEntryPointInterceptor(ATEPConstructorArgs args, IConfigManager configManager) {
        super(args, configManager);
    }

    /**
     * The request is the first argument.
     */
    @Override
    protected Object getHttpRequest(Object[] paramValues, Object invokedObject) {
        // With no arguments there is no request, and null is returned. The parameter order here is
        // the reverse of getHttpResponse's, and both follow the overridden signatures.
        if (paramValues != null && paramValues.length > 0) {
            return paramValues[0];
        }
        return null;
    }

    /**
     * The response is the second argument.
     */
    @Override
    protected Object getHttpResponse(Object invokedObject, Object[] paramValues) {
        // This needs at least two arguments. The third argument of handle, the HttpContext, is
        // never read here.
        if (paramValues != null && paramValues.length > 1) {
            return paramValues[1];
        }
        return null;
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
