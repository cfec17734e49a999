package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.akkahttp;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.AFastTrackedMethodInterceptor;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Runs where an Akka HTTP server stage takes in a request (the request is the first argument, the stage the
 * invoked object): the request is stashed for the stage, so that {@link AkkaHttpStashInterceptor} finds it when
 * the same stage emits the response.
 */
@Singleton
public class AkkaHttpRequestStashInterceptor extends AFastTrackedMethodInterceptor {

    private static final int ID = FastInterceptorClassRegistry.Id.AkkaHttpRequestStashInterceptor.ordinal();
    private static final String NAME = "com.fenvetra.AkkaHttpRequestStashInterceptor";
    private static final String DESC = "entry.akka.http.request.stash";

    @Inject
    public AkkaHttpRequestStashInterceptor() {
    }

    @Override
    public boolean shouldPassParamsToOnMethodBegin() {
        return true;
    }

    @Override
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues, int transformationId) {
        // Only an HttpRequest first argument is stashed; other calls through the same method are
        // ignored.
        if (paramValues != null && paramValues.length > 0 && paramValues[0] != null
                && AkkaHttpEntryStartInterceptor.isHttpRequest(paramValues[0])) {
            // The stash keeps one request per stage: a later request on the same stage replaces
            // one not yet taken.
            AkkaHttpStashInterceptor.stashRequest(invokedObject, paramValues[0]);
        }
        // Nothing has to be carried to the end of the call, which does nothing.
        return null;
    }

    @Override
    public void onMethodEndTracked(Object state, Object invokedObject, String className, String methodName, Object[] paramValues,
                                   Throwable thrownException, Object returnValue, int transformationId) {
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
