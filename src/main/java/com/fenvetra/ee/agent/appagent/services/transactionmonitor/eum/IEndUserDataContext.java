/*
 * Per-request end-user-monitoring state, driven by notify callbacks at each stage. These stages
 * are filter start and end, receiving the request and response with their reflectors, business
 * transaction start and end, and response commit checks. The has methods report the header and
 * footer injection that the notify methods record. generateHeader and generateFooter produce the
 * injected markup.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.IHttpRequestReflector;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.IHttpResponseReflector;

public interface IEndUserDataContext {

    boolean isInClientRequest();
    String getClientRequestGUID();
    boolean isAutomaticInjectionEnabled();

    void notifyFilterStart();
    void notifyFilterStart(IEndUserDataContext context);
    void notifyFilterEnd();

    void notifyGotRequestResponse(Object request,
                                  Object response,
                                  IHttpRequestReflector requestReflector,
                                  IHttpResponseReflector responseReflector);

    void notifyBTStart(String jobName);
    void notifyBTEnd(int btId);

    void notifyIsResponseCommitted();

    void notifyAboutToInjectFooter();

    /**
     * Each notifyInjected call is paired with a has query, which lets callers check whether a
     * header or footer was already injected.
     */
    void notifyInjectedFooter();
    boolean hasInjectedFooter();

    void notifyFoundHookForAutomaticHeaderInjection();

    void notifyInjectedHeader();
    boolean hasInjectedHeader();

    void notifySnapshotTaken(String filename, boolean active);

    String generateHeader();
    StringBuilder generateFooter(StringBuilder buf);

    public void notifyUncaughtExceptionFromBTEntryPoint();

    void safeToWritePendingMetadataToResponseStream();
}
