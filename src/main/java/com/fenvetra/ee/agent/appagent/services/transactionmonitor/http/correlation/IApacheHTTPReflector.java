/*
 * Contract for setting one named header on an untyped Apache HTTP request.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation;

public interface IApacheHTTPReflector {

    void setHeader(Object httpRequest, String headerName, String headerValue);
}
