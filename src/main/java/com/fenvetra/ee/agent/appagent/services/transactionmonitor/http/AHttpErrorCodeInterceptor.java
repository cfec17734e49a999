/*
 * Reports an HTTP status code when an intercepted method begins, and clears the report state when
 * it ends. At method begin, the subclass supplies the code, and the request is chosen from the
 * invoked object and arguments. Both go to the shared reporter, which sets an in-HTTP-error flag
 * on the current context. The end hook is always requested, so closeErrorReport clears that flag
 * after each intercepted call.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http;

import com.fenvetra.ee.agent.appagent.services.bciengine.AFastTrackedMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.URIExtractor;

public abstract class AHttpErrorCodeInterceptor extends AFastTrackedMethodInterceptor
{

    private final URIExtractor uriExtractor;
    private final HTTPErrorCodeReporter httpErrorCodeReporter;


    public AHttpErrorCodeInterceptor(URIExtractor uriExtractor, HTTPErrorCodeReporter httpErrorCodeReporter)
    {
        this.uriExtractor = uriExtractor;
        this.httpErrorCodeReporter = httpErrorCodeReporter;
    }

    /**
     * Implementations read the status from the invoked object or its arguments; the reporter
     * itself drops 200 and codes outside its min/max range.
     */
    protected abstract int getErrorCode(final Object invokedObject, final Object[] paramValues);

    @Override
    public Object onMethodBeginTracked(final Object invokedObject,
                                final String className, final String methodName,
                                final Object[] paramValues, final int transformationId)
    {
        // The code is computed before the null-request check, so getErrorCode runs even when
        // nothing is reported.
        final int errorCode = getErrorCode(invokedObject, paramValues);
        final Object request = getRequest(invokedObject, paramValues);
        if (request != null) {
            httpErrorCodeReporter.reportHTTPErrorCode(errorCode, request, uriExtractor, getPayload(invokedObject, paramValues));
        }
        // No state is handed to the end hook, which only talks to the reporter.
        return null;
    }

    @Override
    public void onMethodEndTracked(final Object state, final Object invokedObject,
                            final String className, final String methodName,
                            final Object[] paramValues, final Throwable thrownException,
                            final Object returnValue, final int transformationId)
    {
        // Clears the flag even if begin reported nothing or the method threw, so a later status in
        // the same context is not suppressed.
        httpErrorCodeReporter.closeErrorReport();
    }

    @Override
    public boolean shouldPassParamsToOnMethodBegin() {
        // Needed because getErrorCode, getRequest and getPayload receive paramValues.
        return true;
    }

    @Override
    public boolean shouldCallOnMethodEnd() {
        return true;
    }


    /**
     * Returns the request object to report the error code against; no error is reported when this is null.
     */
    protected Object getRequest(Object invokedObject, Object[] paramValues) {
        return invokedObject; // default to invokedObject
    }

    /**
     * With a null payload, the reporter skips the async payload lookup and uses only the current
     * or ended transaction.
     */
    protected Object getPayload(Object invokedObject, Object[] paramValues) {
        return null;
    }

}
