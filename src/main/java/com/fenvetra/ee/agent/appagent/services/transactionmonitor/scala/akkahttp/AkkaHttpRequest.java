/*
 * Request wrapper for akka-http objects that passes an AkkaHttpRequestReflector built around the
 * given utils to ServletRequest, together with the current transaction monitor; the no-argument
 * constructor creates its own utils.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.akkahttp;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.ServletRequest;

public class AkkaHttpRequest extends ServletRequest {

    public AkkaHttpRequest() {
        this(new AkkaHttpReflectorUtils());
    }

    public AkkaHttpRequest(AkkaHttpReflectorUtils akkaHttpReflectorUtils) {
        super(new AkkaHttpRequestReflector(akkaHttpReflectorUtils), TransactionMonitoringService.getTransactionMonitor());
    }
    
}
