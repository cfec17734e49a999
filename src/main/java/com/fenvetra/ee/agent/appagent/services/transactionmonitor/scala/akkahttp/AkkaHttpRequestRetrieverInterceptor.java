package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.akkahttp;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.AFastTrackedMethodInterceptor;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Runs around the application's handling of an Akka HTTP request (a handler applied to the request, its first
 * argument, or a method of a request context, whose <code>request()</code> is the request, such as
 * <code>RequestContextImpl.complete</code>): while it runs, the request is known as the current request of the thread, so that
 * {@link AkkaHttpResponseInterceptor} can tie a response created there to it. The current request is cleared
 * when the handler returns.
 */
@Singleton
public class AkkaHttpRequestRetrieverInterceptor extends AFastTrackedMethodInterceptor {

    private static final int ID = FastInterceptorClassRegistry.Id.AkkaHttpRequestRetrieverInterceptor.ordinal();
    private static final String NAME = "com.fenvetra.AkkaHttpRequestRetrieverInterceptor";
    private static final String DESC = "entry.akka.http.request.retriever";

    @Inject
    public AkkaHttpRequestRetrieverInterceptor() {
    }

    @Override
    public boolean shouldPassParamsToOnMethodBegin() {
        // The parameters are needed because the request is normally the first argument.
        return true;
    }

    /**
     * @return the request made current, or null when the first argument is no request
     */
    @Override
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues, int transformationId) {
        Object request = null;
        // A request given as the first argument wins. Only when there is none is the invoked
        // object asked for its request().
        if (paramValues != null && paramValues.length > 0 && paramValues[0] != null
                && AkkaHttpEntryStartInterceptor.isHttpRequest(paramValues[0])) {
            request = paramValues[0];
        } else if (invokedObject != null) {
            // Looked up reflectively through the "request()" chain. The result may be null or
            // something other than an HttpRequest; both cases are checked below.
            Object candidate = ReflectionUtility.getSimpleGetterChainWithoutExceptionAndLogsRecursive(invokedObject, "request()");
            if (candidate != null && AkkaHttpEntryStartInterceptor.isHttpRequest(candidate)) {
                request = candidate;
            }
        }
        if (request != null) {
            // Set only when a request was found, so a call that handles no request leaves the
            // thread's current request untouched.
            AkkaHttpStashInterceptor.setCurrentRequest(request);
        }
        // The request becomes the state handed to onMethodEndTracked, which uses it to tell
        // whether this call set the current request.
        return request;
    }

    @Override
    public void onMethodEndTracked(Object state, Object invokedObject, String className, String methodName, Object[] paramValues,
                                   Throwable thrownException, Object returnValue, int transformationId) {
        // Cleared only while the current request is still the one this call set. If
        // AkkaHttpResponseInterceptor has already moved the transaction and cleared it, or another
        // request is current, nothing is undone.
        if (state != null && AkkaHttpStashInterceptor.getCurrentRequest() == state) {
            AkkaHttpStashInterceptor.clearCurrentRequest();
        }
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
}
