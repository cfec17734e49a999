package com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb.mule.v38.http.entry;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AAsyncContextCompletionInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AsyncPayloadContextMap;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AsyncTransactionUtil;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Ends the transaction of a Mule 3.8 HTTP listener request when its response is sent (the request
 * context, the first argument of the response callback, is the payload marked at entry).
 */
@Singleton
public class MuleV38HTTPServerEntryCompletionInterceptor extends AAsyncContextCompletionInterceptor {

    @Inject
    public MuleV38HTTPServerEntryCompletionInterceptor(AsyncPayloadContextMap asyncPayloadContextMap, AsyncTransactionUtil transactionUtil) {
        super(asyncPayloadContextMap, transactionUtil);
    }

    @Override
    protected Object getPayload(Object invokedObject, Object[] paramValues) {
        // The request context must be the same object MuleV38HTTPServerEntryInterceptor marked at
        // entry, or no transaction is found. With no arguments the payload is null and nothing is
        // completed.
        return paramValues == null || paramValues.length <= 0 ? null : paramValues[0];
    }

    @Override
    public String getName() {
        return "com.fenvetra.mule.MuleV38HTTPServerEntryCompletionInterceptor";
    }
}
