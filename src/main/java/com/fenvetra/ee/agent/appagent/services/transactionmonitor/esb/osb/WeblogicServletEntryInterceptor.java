package com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb.osb;

import com.fenvetra.ee.agent.appagent.services.ThreadLocalManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AsyncConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AsyncPayloadContextMap;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AsyncTransactionUtil;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Marks an OSB request's entry at WebLogic's servlet stub (execute(request, response)), where the
 * request, the first argument, is the payload the asynchronous processing carries; otherwise as
 * the OSB servlet entry marker.
 */
@Singleton
public class WeblogicServletEntryInterceptor extends OSBServletEntryMarkerInterceptor {

    @Inject
    public WeblogicServletEntryInterceptor(AsyncConfiguration asyncConfiguration, AsyncPayloadContextMap asyncPayloadContextMap,
                                           AsyncTransactionUtil transactionUtil, ThreadLocalManager threadLocalManager) {
        super(asyncConfiguration, asyncPayloadContextMap, transactionUtil, threadLocalManager);
    }

    @Override
    protected Object getAsyncPayload(Object invokedObject, String methodName, Object[] paramValues, int transformationId) {
        // Overrides the parent's payload choice with the request, the first argument; with no
        // arguments there is no payload.
        return paramValues == null || paramValues.length == 0 ? null : paramValues[0];
    }

    @Override
    public int getInterceptorId() {
        // Returns -1 instead of inheriting the parent marker's id.
        return -1;
    }

    @Override
    public String getName() {
        return "com.fenvetra.WeblogicServletEntryInterceptor";
    }

    @Override
    public String getDescription() {
        return "entry.esb.osbWeblogicServletEntryInterceptor";
    }
}
