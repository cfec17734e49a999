package com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb.mule.v41.http.entry;

import com.fenvetra.ee.agent.appagent.services.ThreadLocalManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AAsyncEntryMarkerInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AsyncConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AsyncPayloadContextMap;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AsyncTransactionUtil;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Marks the transaction of a Mule 4.1 HTTP listener request asynchronous on the request (the first
 * argument handed to the listener's request consumer).
 */
@Singleton
public class MuleV41ConsumerInterceptor extends AAsyncEntryMarkerInterceptor {

    /**
     * All dependencies go straight to the async entry marker base class, which does the marking on
     * the payload chosen below.
     */
    @Inject
    public MuleV41ConsumerInterceptor(AsyncConfiguration asyncConfiguration, AsyncPayloadContextMap asyncPayloadContextMap,
              AsyncTransactionUtil transactionUtil, ThreadLocalManager threadLocalManager) {
        super(asyncConfiguration, asyncPayloadContextMap, transactionUtil, threadLocalManager);
    }

    @Override
    protected Object getAsyncPayload(Object invokedObject, String methodName, Object[] paramValues, int transformationId) {
        // The request is the first argument; with no arguments there is no payload, so null is
        // returned and nothing gets marked asynchronous.
        return paramValues == null || paramValues.length <= 0 ? null : paramValues[0];
    }

    @Override
    public String getName() {
        return "com.fenvetra.mule.MuleV41ConsumerInterceptor";
    }
}
