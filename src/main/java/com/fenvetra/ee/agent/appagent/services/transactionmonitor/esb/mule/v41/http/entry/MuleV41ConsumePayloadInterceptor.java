package com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb.mule.v41.http.entry;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AAsyncContextCompletionInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AsyncPayloadContextMap;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AsyncTransactionUtil;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Ends the transaction of a Mule 4.1 HTTP listener request when its response payload has been
 * written (the request, the first argument, is the payload marked at entry).
 */
@Singleton
public class MuleV41ConsumePayloadInterceptor extends AAsyncContextCompletionInterceptor {

    @Inject
    public MuleV41ConsumePayloadInterceptor(AsyncPayloadContextMap asyncPayloadContextMap, AsyncTransactionUtil transactionUtil) {
        super(asyncPayloadContextMap, transactionUtil);
    }

    @Override
    protected Object getPayload(Object invokedObject, Object[] paramValues) {
        // The request must be the same object marked at entry, or no transaction is found to end.
        // With no arguments the payload is null and nothing is completed.
        return paramValues == null || paramValues.length <= 0 ? null : paramValues[0];
    }

    @Override
    public String getName() {
        return "com.fenvetra.mule.MuleV41ConsumePayloadInterceptor";
    }
}
