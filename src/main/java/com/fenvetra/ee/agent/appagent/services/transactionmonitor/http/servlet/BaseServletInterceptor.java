package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.AFastTrackedMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.HTTPInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.RequestReflector;

/**
 * Sits on HttpServlet.service and records the request URI for the thread while the servlet
 * runs, so HTTP error codes are counted against it. Only the outermost service call sets and
 * clears it; nested dispatches keep the original request's URI.
 */
public class BaseServletInterceptor extends AFastTrackedMethodInterceptor {

    private static final int ID = FastInterceptorClassRegistry.Id.BaseServletInterceptor.ordinal();
    private static final String NAME = "com.fenvetra.BaseServletInterceptor";
    private static final String DESCRIPTION = "entry.BaseServlet";

    /** State returned by the call that set the URI, so that only it clears it. */
    private static final Object OWNS_URI = new Object();

    public BaseServletInterceptor() {
    }

    @Override
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues, int transformationId) {
        // A URI already recorded means this is a nested service call, which must keep the outer
        // request's URI and must not become the owner that clears it.
        if (HTTPInfo.getRequestURI() != null || paramValues == null || paramValues.length == 0 || paramValues[0] == null) {
            return null;
        }
        String uri = RequestReflector.getInstance().getURI(paramValues[0]);
        // Without a URI nothing is recorded, and null is returned so the end hook leaves the
        // thread state alone.
        if (uri == null) {
            return null;
        }
        HTTPInfo.setRequestURI(uri);
        // The marker tells the matching end call that this call set the URI.
        return OWNS_URI;
    }

    @Override
    public void onMethodEndTracked(Object state, Object invokedObject, String className, String methodName, Object[] paramValues,
                                   Throwable thrownException, Object returnValue, int transformationId) {
        // Identity check: only the call that set the URI clears it, so a nested dispatch returning
        // first cannot wipe the outer request's URI.
        if (state == OWNS_URI) {
            HTTPInfo.cleanup();
        }
    }

    @Override
    public boolean shouldPassParamsToOnMethodBegin() {
        // The first argument is the request, so parameters must reach the begin hook.
        return true;
    }

    @Override
    public boolean shouldCallOnMethodEnd() {
        // Without the end hook, the thread's URI would never be cleared after the outermost call.
        return true;
    }

    public int getInterceptorId() {
        return ID;
    }

    public String getName() {
        return NAME;
    }

    public String getDescription() {
        return DESCRIPTION;
    }
}
