package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.services.ThreadLocalManager;
import com.fenvetra.ee.agent.appagent.services.snapshot.Snapshot;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AAsyncHttpEntryInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AsyncConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AsyncPayloadContextMap;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AsyncTransactionUtil;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CorrelationHeaders;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IMatchPointPayload;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.HTTPInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.IHttpRequestReflector;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.ServletRequest;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.NettyHttpResponseReflector;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTContext;
import com.fenvetra.ee.util.string.StringOperations;

/**
 * Entry point of a Scala HTTP server's requests: the method handed the server's HttpRequest as
 * first argument starts the transaction, which stays open under the request until the completion
 * interceptors see its response. Each subclass says which requests it takes and how they are read.
 */
public abstract class AScalaHttpEntryStartInterceptor extends AAsyncHttpEntryInterceptor {

    /**
     * This is kept as well as passed to the superclass, because initPayLoad hands it to every
     * payload.
     */
    private final NettyHttpResponseReflector responseReflector;
    private final ThreadLocalManager threadLocalManager;

    protected AScalaHttpEntryStartInterceptor(ATEPConstructorArgs args, IConfigManager configManager, AsyncConfiguration asyncConfiguration,
                                              AsyncPayloadContextMap asyncPayloadContextMap, AsyncTransactionUtil transactionUtil,
                                              ThreadLocalManager threadLocalManager, NettyHttpResponseReflector responseReflector) {
        super(args, configManager, asyncConfiguration, asyncPayloadContextMap, transactionUtil, threadLocalManager, responseReflector);
        this.responseReflector = responseReflector;
        this.threadLocalManager = threadLocalManager;
    }

    /**
     * Whether the (non-null) first argument is the server's HttpRequest.
     */
    protected abstract boolean acceptsRequest(Object argument);

    /**
     * The thread's cached payload instance the request is read into.
     */
    protected abstract ServletRequest getCachedPayload(IBTContext btContext);

    /**
     * The reflector that reads the request for that payload.
     */
    protected abstract IHttpRequestReflector getRequestReflector(ServletRequest payload);

    /**
     * The correlation headers of the request.
     */
    protected abstract CorrelationHeaders getHttpCorrelation(Object request);

    @Override
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues, int transformationId) {
        // A call whose first argument is not an accepted request returns a null state. Nothing is
        // tracked for it, and the end callback returns early.
        if (getHttpRequest(paramValues, invokedObject) == null) {
            return null;
        }
        return super.onMethodBeginTracked(invokedObject, className, methodName, paramValues, transformationId);
    }

    @Override
    public void onMethodEndTracked(Object state, Object invokedObject, String className, String methodName, Object[] paramValues,
                                   Throwable thrownException, Object returnValue, int transformationId) {
        // Runs before the null-state check, so the URI set in initPayLoad is cleared on every
        // call, tracked or not.
        HTTPInfo.cleanup();
        if (state == null) {
            return;
        }
        super.onMethodEndTracked(state, invokedObject, className, methodName, paramValues, thrownException, returnValue, transformationId);
    }

    /**
     * The HttpRequest, the first argument.
     */
    @Override
    protected Object getHttpRequest(Object[] paramValues, Object invokedObject) {
        // Rules out null, empty or null-first arguments here, so acceptsRequest only ever sees a
        // non-null object.
        if (paramValues == null || paramValues.length == 0 || paramValues[0] == null) {
            return null;
        }
        return acceptsRequest(paramValues[0]) ? paramValues[0] : null;
    }

    @Override
    protected IMatchPointPayload initPayLoad(IBTContext btContext, Object invokedObject, String className, String methodName,
                                             Object[] paramValues, int transformationId) {
        Object request = getHttpRequest(paramValues, invokedObject);
        if (request == null) {
            return null;
        }
        // The payload is a cached instance that init overwrites for each request. Its contents
        // belong to the current request only.
        ServletRequest payload = getCachedPayload(btContext);
        payload.init(request, invokedObject, className, getRequestReflector(payload), responseReflector);
        // The URI stays in HTTPInfo's state until onMethodEndTracked cleans it up.
        HTTPInfo.setRequestURI(payload.getUri());
        return payload;
    }

    @Override
    protected boolean isCorrelationHeaderFound(Object invokedObject, String className, String methodName, Object[] paramValues) {
        Object request = getHttpRequest(paramValues, invokedObject);
        if (request == null) {
            return false;
        }
        CorrelationHeaders headers = getHttpCorrelation(request);
        // Only a non-empty singularity header counts. Null headers, or other headers alone, mean
        // no correlation.
        return headers != null && !StringOperations.isEmpty(headers.getSingularityHeader());
    }

    /**
     * The request, under which the transaction waits for its response.
     */
    @Override
    protected Object getAsyncPayload(Object invokedObject, Object[] paramValues) {
        // The request object is what the transaction is kept under until the completion
        // interceptors see its response.
        return getHttpRequest(paramValues, invokedObject);
    }

    @Override
    protected void addDisplayNameForSnapshot(IBTContext btContext, String className, IMatchPointPayload payload) {
        // The snapshot comes from the thread's current transaction, not from the btContext
        // argument.
        Snapshot snapshot = threadLocalManager.heavyDutyExtractOrCreateBTContext().getCurrentTransaction().getSnapshot();
        // The cast holds because initPayLoad only returns ServletRequest payloads.
        ServletRequest request = (ServletRequest) payload;
        snapshot.scrubAndAddUriProperty(request.getUrl(), request.getUri());
    }
}
