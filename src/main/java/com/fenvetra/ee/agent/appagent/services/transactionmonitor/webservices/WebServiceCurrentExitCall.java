/*
 * Exit call that carries web-service invoke info and, when built with an original snapshot exit
 * call, copies its elapsed time onto that snapshot as the call ends. The one-argument constructor
 * leaves both the invoke info and the original snapshot unset, while the longer one takes start
 * times and sets both.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFastTransactionExitPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.RequestDataStoreMetadata;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;

public class WebServiceCurrentExitCall extends CurrentExitCall implements RequestDataStoreMetadata {

    private IWebServiceInvokeInfo serviceInfo;

    /**
     * Null unless the five-argument constructor supplied one; final, so it cannot be attached
     * later.
     */
    private final SnapshotExitCall originalSEC;

    public WebServiceCurrentExitCall(AFastTransactionExitPointInterceptor exitInterceptor) {
        super(exitInterceptor);
        this.originalSEC = null;
    }

    public WebServiceCurrentExitCall(AFastTransactionExitPointInterceptor exitInterceptor, long startTimeInMS,
                                     long startTimeInNS, SnapshotExitCall originalSEC, IWebServiceInvokeInfo serviceInvokeInfo) {
        super(exitInterceptor, startTimeInMS, startTimeInNS);
        this.serviceInfo = serviceInvokeInfo;
        this.originalSEC = originalSEC;
    }

    public void setServiceInfo(IWebServiceInvokeInfo serviceInfo) {
        this.serviceInfo = serviceInfo;
    }

    public IWebServiceInvokeInfo getServiceInfo() {
        return serviceInfo;
    }

    @Override
    public void endExitCall() {
        super.endExitCall();
        if (originalSEC != null) {
            // Runs after super.endExitCall() so the base class has ended the call before its
            // elapsed time is read.
            originalSEC.setTimeTakenInMillis(this.getElapsedTime());
        }
    }
}
