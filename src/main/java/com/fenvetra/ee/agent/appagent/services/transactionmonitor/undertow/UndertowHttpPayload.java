/*
 * Servlet request payload for Undertow whose parameter values come from the query string alone.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.undertow;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.ServletRequest;

public class UndertowHttpPayload extends ServletRequest {

    @Override
    public String[] getParameterValues(String name) {
        return getParameterValuesFromQueryString(name);
    }
}
