package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.akkahttp;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.AFastTrackedMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AsyncPayloadContextMap;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AsyncTransactionContext;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import java.util.Map;
import java.util.WeakHashMap;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Runs where an Akka HTTP server stage emits the response of a request (the response is the first argument,
 * the stage the invoked object). The request that {@link AkkaHttpRequestStashInterceptor} stashed for the same
 * stage is taken back, and the transaction kept under that request is moved under the response, where the
 * completion interceptors look for it.
 *
 * It also keeps the shared stash: stage to pending request (weakly held, so a closed connection's stage does
 * not keep its request), and the request being handled on the current thread.
 */
@Singleton
public class AkkaHttpStashInterceptor extends AFastTrackedMethodInterceptor {

    private static final int ID = FastInterceptorClassRegistry.Id.AkkaHttpStashInterceptor.ordinal();
    private static final String NAME = "com.fenvetra.AkkaHttpStashInterceptor";
    private static final String DESC = "entry.akka.http.stash";
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.scala.akkahttp.AkkaHttpStashInterceptor");

    /**
     * WeakHashMap holds the stage key weakly, and an entry goes once its stage is collected. The
     * map is not thread-safe, and it also drops stale entries during lookups, so every access
     * holds its lock. Keys are matched by the stage's equals and hashCode.
     */
    private static final Map<Object, Object> REQUESTS_BY_STAGE = new WeakHashMap<Object, Object>();
    /**
     * One current request per thread. It has to be cleared after use, or a reused thread would
     * carry a stale request into unrelated work.
     */
    private static final ThreadLocal<Object> CURRENT_REQUEST = new ThreadLocal<Object>();

    private final AsyncPayloadContextMap asyncPayloadContextMap;

    @Inject
    public AkkaHttpStashInterceptor(AsyncPayloadContextMap asyncPayloadContextMap) {
        this.asyncPayloadContextMap = asyncPayloadContextMap;
    }

    static void stashRequest(Object stage, Object request) {
        // A null stage or request is ignored. WeakHashMap would accept a null key, and all such
        // calls would then share one slot.
        if (stage == null || request == null) {
            return;
        }
        synchronized (REQUESTS_BY_STAGE) {
            REQUESTS_BY_STAGE.put(stage, request);
        }
    }

    /**
     * The request stashed for the stage, removed from the stash; null when none.
     */
    static Object takeRequest(Object stage) {
        if (stage == null) {
            return null;
        }
        synchronized (REQUESTS_BY_STAGE) {
            // remove both returns and deletes, so each stashed request is handed to at most one
            // response.
            return REQUESTS_BY_STAGE.remove(stage);
        }
    }

    static void setCurrentRequest(Object request) {
        CURRENT_REQUEST.set(request);
    }

    static Object getCurrentRequest() {
        return CURRENT_REQUEST.get();
    }

    static void clearCurrentRequest() {
        // remove() drops the thread's entry instead of leaving a null value behind.
        CURRENT_REQUEST.remove();
    }

    /**
     * Moves the transaction kept under the request to the response.
     *
     * @return whether a transaction was moved
     */
    static boolean moveContext(AsyncPayloadContextMap map, Object request, Object response) {
        // The same object as both request and response means there is nothing to move. Returning
        // false keeps callers from clearing the current request.
        if (map == null || request == null || response == null || request == response) {
            return false;
        }
        // Removing before putting keeps the transaction under exactly one key. A request whose
        // transaction was never started, or was already moved, yields null here and leaves the map
        // unchanged.
        AsyncTransactionContext context = map.remove(request);
        if (context == null) {
            return false;
        }
        map.put(response, context);
        return true;
    }

    @Override
    public boolean shouldPassParamsToOnMethodBegin() {
        return true;
    }

    @Override
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues, int transformationId) {
        // Without a response argument the stash is left intact, so a later emission on the same
        // stage can still take its request.
        if (paramValues == null || paramValues.length == 0 || paramValues[0] == null) {
            return null;
        }
        // The stashed request is taken out even when no transaction is found under it, so a later
        // response on this stage is never paired with an older request.
        Object request = takeRequest(invokedObject);
        if (moveContext(asyncPayloadContextMap, request, paramValues[0]) && logger.isDebugEnabled()) {
            logger.debug("Moved the Akka HTTP transaction from its request to its response");
        }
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
