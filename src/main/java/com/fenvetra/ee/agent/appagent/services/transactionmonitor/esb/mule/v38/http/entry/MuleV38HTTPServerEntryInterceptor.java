package com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb.mule.v38.http.entry;

import com.fenvetra.ee.agent.appagent.services.ThreadLocalManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AAsyncEntryMarkerInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AsyncConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AsyncPayloadContextMap;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AsyncTransactionUtil;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Marks the transaction of a Mule 3.8 HTTP listener request asynchronous on the request context (the
 * first argument of the listener's request handler), since the flow answers on another thread.
 */
@Singleton
public class MuleV38HTTPServerEntryInterceptor extends AAsyncEntryMarkerInterceptor {

    @Inject
    public MuleV38HTTPServerEntryInterceptor(AsyncConfiguration asyncConfiguration, AsyncPayloadContextMap asyncPayloadContextMap,
              AsyncTransactionUtil transactionUtil, ThreadLocalManager threadLocalManager) {
        super(asyncConfiguration, asyncPayloadContextMap, transactionUtil, threadLocalManager);
    }

    @Override
    protected Object getAsyncPayload(Object invokedObject, String methodName, Object[] paramValues, int transformationId) {
        // The request context is the object the transaction is marked on;
        // MuleV38HTTPServerEntryCompletionInterceptor later looks it up by the same object. With
        // no arguments the payload is null and nothing is marked.
        return paramValues == null || paramValues.length <= 0 ? null : paramValues[0];
    }

    @Override
    public String getName() {
        return "com.fenvetra.mule.MuleV38HTTPServerEntryInterceptor";
    }
}
