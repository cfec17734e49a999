package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.akkahttp;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.AFastTrackedMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AsyncPayloadContextMap;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Runs where an Akka HTTP response is created (the <code>HttpResponse</code> constructor; the response is the
 * constructed object). When the thread is handling a request ({@link AkkaHttpRequestRetrieverInterceptor}), the
 * transaction kept under that request is moved under the new response, where the completion interceptors
 * look for it.
 */
@Singleton
public class AkkaHttpResponseInterceptor extends AFastTrackedMethodInterceptor {

    private static final int ID = FastInterceptorClassRegistry.Id.AkkaHttpResponseInterceptor.ordinal();
    private static final String NAME = "com.fenvetra.AkkaHttpResponseInterceptor";
    private static final String DESC = "entry.akka.http.response";
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.scala.akkahttp.AkkaHttpResponseInterceptor");

    private final AsyncPayloadContextMap asyncPayloadContextMap;

    @Inject
    public AkkaHttpResponseInterceptor(AsyncPayloadContextMap asyncPayloadContextMap) {
        this.asyncPayloadContextMap = asyncPayloadContextMap;
    }

    @Override
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues, int transformationId) {
        // Nothing is done at begin: the response exists only once construction has finished.
        return null;
    }

    @Override
    public void onMethodEndTracked(Object state, Object invokedObject, String className, String methodName, Object[] paramValues,
                                   Throwable thrownException, Object returnValue, int transformationId) {
        // A construction that threw produced no response to move the transaction to.
        if (thrownException != null) {
            return;
        }
        // A non-null return value is taken as the response. Otherwise the invoked object is, as
        // for a constructor.
        Object response = returnValue != null ? returnValue : invokedObject;
        Object request = AkkaHttpStashInterceptor.getCurrentRequest();
        // Returns false, and changes nothing, when no request is current or no transaction is kept
        // under it.
        if (AkkaHttpStashInterceptor.moveContext(asyncPayloadContextMap, request, response)) {
            // Cleared after a move so that a later response created on this thread is not paired
            // with the request already answered. The retriever's end check then finds no request
            // of its own to clear.
            AkkaHttpStashInterceptor.clearCurrentRequest();
            if (logger.isDebugEnabled()) {
                logger.debug("Moved the Akka HTTP transaction from the current request to its new response");
            }
        }
    }

    @Override
    public boolean shouldPassReturnValueToOnMethodEnd() {
        return true;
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
