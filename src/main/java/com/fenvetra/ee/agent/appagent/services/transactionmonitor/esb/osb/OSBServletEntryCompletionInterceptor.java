package com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb.osb;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AAsyncContextCompletionInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AsyncPayloadContextMap;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AsyncTransactionUtil;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Ends the transaction of an OSB request handled asynchronously by the servlet layer: runs when the
 * response is sent, on the payload (the second argument) that OSBServletEntryMarkerInterceptor
 * marked at entry.
 */
@Singleton
public class OSBServletEntryCompletionInterceptor extends AAsyncContextCompletionInterceptor {

    @Inject
    public OSBServletEntryCompletionInterceptor(AsyncPayloadContextMap asyncPayloadContextMap, AsyncTransactionUtil transactionUtil) {
        super(asyncPayloadContextMap, transactionUtil);
    }

    @Override
    protected Object getPayload(Object invokedObject, Object[] paramValues) {
        // The payload is the second argument, the object the entry marker recorded; with fewer
        // than two arguments nothing is completed.
        return paramValues == null || paramValues.length < 2 ? null : paramValues[1];
    }

    @Override
    public String getName() {
        return "com.fenvetra.OSBServletEntryCompletionInterceptor";
    }

    @Override
    public String getDescription() {
        return "entry.esb.osbOSBServletEntryCompletionInterceptor";
    }
}
