package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.akkahttp;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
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
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.ServletRequest;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.NettyHttpResponseReflector;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTContext;
import com.fenvetra.ee.util.string.StringOperations;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Entry point of Akka HTTP server requests: the method handed the <code>akka.http.scaladsl.model.HttpRequest</code>
 * as first argument starts the transaction, read through {@link AkkaHttpRequest}. The transaction stays open
 * under the request until the response is emitted: {@link AkkaHttpStashInterceptor} and
 * {@link AkkaHttpResponseInterceptor} move it from the request to its response, which the completion
 * interceptors see.
 */
@Singleton
public class AkkaHttpEntryStartInterceptor extends AAsyncHttpEntryInterceptor {
    private static final String INTERCEPTOR = "AkkaHttpEntryStartInterceptor";
    private static final String NAME = "com.fenvetra." + INTERCEPTOR;
    private static final String DESC = "entry.akka.http." + INTERCEPTOR;
    private static final int ID = FastInterceptorClassRegistry.Id.AkkaHttpEntryStartInterceptor.ordinal();
    static final String HTTP_REQUEST_CLASS = "akka.http.scaladsl.model.HttpRequest";

    private final AkkaHttpReflectorUtils reflectorUtils;
    private final NettyHttpResponseReflector responseReflector;
    private final ThreadLocalManager threadLocalManager;

    @Inject
    public AkkaHttpEntryStartInterceptor(ATEPConstructorArgs args, IConfigManager configManager, AsyncConfiguration asyncConfiguration,
                                         AsyncPayloadContextMap asyncPayloadContextMap, AsyncTransactionUtil transactionUtil,
                                         ThreadLocalManager threadLocalManager, AkkaHttpReflectorUtils reflectorUtils,
                                         NettyHttpResponseReflector responseReflector) {
        super(args, configManager, asyncConfiguration, asyncPayloadContextMap, transactionUtil, threadLocalManager, responseReflector);
        this.reflectorUtils = reflectorUtils;
        this.responseReflector = responseReflector;
        this.threadLocalManager = threadLocalManager;
    }

    @Override
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues, int transformationId) {
        if (getHttpRequest(paramValues, invokedObject) == null) {
            return null;
        }
        return super.onMethodBeginTracked(invokedObject, className, methodName, paramValues, transformationId);
    }

    @Override
    public void onMethodEndTracked(Object state, Object invokedObject, String className, String methodName, Object[] paramValues,
                                   Throwable thrownException, Object returnValue, int transformationId) {
        HTTPInfo.cleanup();
        if (state == null) {
            return;
        }
        super.onMethodEndTracked(state, invokedObject, className, methodName, paramValues, thrownException, returnValue, transformationId);
    }

    /**
     * The HttpRequest, the first argument (a subclass of it, such as the request of a stream server, is accepted).
     */
    @Override
    protected Object getHttpRequest(Object[] paramValues, Object invokedObject) {
        if (paramValues == null || paramValues.length == 0 || paramValues[0] == null) {
            return null;
        }
        return isHttpRequest(paramValues[0]) ? paramValues[0] : null;
    }

    static boolean isHttpRequest(Object object) {
        for (Class<?> c = object.getClass(); c != null; c = c.getSuperclass()) {
            if (HTTP_REQUEST_CLASS.equals(c.getName())) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected IMatchPointPayload initPayLoad(IBTContext btContext, Object invokedObject, String className, String methodName,
                                             Object[] paramValues, int transformationId) {
        Object request = getHttpRequest(paramValues, invokedObject);
        if (request == null) {
            return null;
        }
        ServletRequest payload = (ServletRequest) btContext.getCachedPayloadInstance(AkkaHttpRequest.class);
        payload.init(request, invokedObject, className, payload.getRequestReflector(), responseReflector);
        HTTPInfo.setRequestURI(payload.getUri());
        return payload;
    }

    @Override
    protected boolean isCorrelationHeaderFound(Object invokedObject, String className, String methodName, Object[] paramValues) {
        Object request = getHttpRequest(paramValues, invokedObject);
        if (request == null) {
            return false;
        }
        CorrelationHeaders headers = reflectorUtils.getHttpCorrelation(request);
        return headers != null && !StringOperations.isEmpty(headers.getSingularityHeader());
    }

    /**
     * The request; the stash interceptors move the transaction to the response once it exists.
     */
    @Override
    protected Object getAsyncPayload(Object invokedObject, Object[] paramValues) {
        return getHttpRequest(paramValues, invokedObject);
    }

    @Override
    protected void addDisplayNameForSnapshot(IBTContext btContext, String className, IMatchPointPayload payload) {
        Snapshot snapshot = threadLocalManager.heavyDutyExtractOrCreateBTContext().getCurrentTransaction().getSnapshot();
        ServletRequest request = (ServletRequest) payload;
        snapshot.scrubAndAddUriProperty(request.getUrl(), request.getUri());
    }

    @Override
    public int getInterceptorId() {
        return ID;
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public String getDescription() {
        return DESC;
    }

    @Override
    public String getLoggerName() {
        return "com.fenvetra.tm.scala.akkahttp." + INTERCEPTOR;
    }
}
