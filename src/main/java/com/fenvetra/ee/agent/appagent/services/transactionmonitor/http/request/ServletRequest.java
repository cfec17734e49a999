package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;

/**
 * Match-point payload of a servlet-style request: what servlet match rules, naming schemes and
 * snapshots read (URI, URL, headers, cookies, parameters, the servlet's name). By default it
 * reads servlet API objects; other servers pass their own reflectors to init.
 */
public class ServletRequest extends AHttpRequestPayload {

    private final TransactionMonitor transactionMonitor;
    private boolean appHasLoadedParameters;

    public ServletRequest() {
        // Without a reflector argument, reads go through the servlet API reflector singleton and
        // no transaction monitor is attached.
        this(RequestReflector.getInstance(), null);
    }

    public ServletRequest(IHttpRequestReflector requestReflector, TransactionMonitor transactionMonitor) {
        super(requestReflector);
        this.transactionMonitor = transactionMonitor;
    }

    /**
     * A servlet request read with the reflector this payload was made with.
     */
    public ServletRequest init(Object httpRequest, Object invokedObject, String className) {
        // Null reflectors are passed on to the five-argument init rather than chosen here.
        return init(httpRequest, invokedObject, className, null, null);
    }

    @Override
    public ServletRequest init(Object request, Object invokedObject, String className,
                               IHttpRequestReflector requestReflector, IHttpResponseReflector responseReflector) {
        super.init(request, invokedObject, className, requestReflector, responseReflector);
        return this;
    }

    @Override
    public void reset() {
        // Cleared before the base reset so a reused payload never carries the previous request's
        // flag into the next one.
        appHasLoadedParameters = false;
        super.reset();
    }

    public TransactionMonitor getTransactionMonitor() {
        return transactionMonitor;
    }

    /**
     * The servlet's configured name, read from the invoked servlet.
     */
    public String getServletName() {
        // With no invoked servlet, the reflector is not called at all.
        return invokedObject == null ? null : requestReflector.getServletName(invokedObject);
    }

    public boolean isAppHasLoadedParameters() {
        return appHasLoadedParameters;
    }

    /**
     * Whether the application has already read the request parameters; until then, reading them
     * for a match rule could consume a posted body the application still needs.
     */
    public void setAppHasLoadedParameters(boolean appHasLoadedParameters) {
        this.appHasLoadedParameters = appHasLoadedParameters;
    }

    /**
     * The request's content length, -1 when unknown or when there is no request.
     */
    public int getContentLength() {
        // Either missing piece gives -1, so callers see one "unknown" value instead of an
        // exception.
        if (requestObject == null || requestReflector == null) {
            return -1;
        }
        return requestReflector.getContentLength(requestObject);
    }
}
