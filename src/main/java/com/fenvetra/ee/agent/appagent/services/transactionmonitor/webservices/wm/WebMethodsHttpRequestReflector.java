package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.wm;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.RequestReflector;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Reads webMethods Integration Server HTTP requests. They follow the servlet accessor names,
 * except that the request URL (with its query) comes from getRequestUrl.
 */
@Singleton
public class WebMethodsHttpRequestReflector extends RequestReflector {

    @Inject
    public WebMethodsHttpRequestReflector() {
    }

    /**
     * getRequestUrl when the request has it, else the servlet-style getRequestURI.
     */
    @Override
    public String getURI(Object request) {
        // A null result, for whatever reason, falls back to getRequestURI. toString() also accepts
        // a non-String result such as a URL object.
        Object url = call(request, "getRequestUrl");
        if (url != null) {
            return url.toString();
        }
        return super.getURI(request);
    }
}
