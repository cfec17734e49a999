package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.play;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.AFastTrackedMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.HTTPErrorCodeReporter;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Runs where Play 2.6+ prepares the cookies of a result (<code>ServerResultUtils.prepareCookies(Result)</code>),
 * the last point where the Play result of a request is seen whatever the server backend. Play results are
 * immutable, so nothing is written on them: the status of the returned result (<code>header().status()</code>)
 * is reported as an HTTP error code, against the URI recorded for the request.
 */
@Singleton
public class PlayResponseInterceptor extends AFastTrackedMethodInterceptor {

    private static final int ID = FastInterceptorClassRegistry.Id.PlayResponseInterceptor.ordinal();
    private static final String NAME = "com.fenvetra.PlayResponseInterceptor";
    private static final String DESC = "entry.play.response";
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.PlayResponseInterceptor");

    private final HTTPErrorCodeReporter errorCodeReporter;
    private final PlayForScalaURIExtractor uriExtractor = new PlayForScalaURIExtractor();

    @Inject
    public PlayResponseInterceptor(HTTPErrorCodeReporter errorCodeReporter) {
        this.errorCodeReporter = errorCodeReporter;
    }

    @Override
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues, int transformationId) {
        // Nothing is needed at the call's start, since the status is only read from the result
        // once the method returns; state is always null.
        return null;
    }

    @Override
    public void onMethodEndTracked(Object state, Object invokedObject, String className, String methodName, Object[] paramValues,
                                   Throwable thrownException, Object returnValue, int transformationId) {
        // The returned result comes first.
        Object result = returnValue;
        // With no result returned, the Result handed in as first argument is read instead. Null or
        // empty arguments leave nothing to report.
        if (result == null && paramValues != null && paramValues.length > 0) {
            result = paramValues[0];
        }
        if (result == null) {
            return;
        }
        // A result without header() or status() yields null here, never an exception, so
        // instrumentation cannot fail the request.
        Object status = ReflectionUtility.getSimpleGetterChainWithoutExceptionAndLogsRecursive(result, "header().status()");
        // Only an Integer status is reported; any other value only gives a debug line.
        if (status instanceof Integer) {
            errorCodeReporter.reportHTTPErrorCode((Integer) status, result, uriExtractor, null);
        } else if (logger.isDebugEnabled()) {
            logger.debug("No status on Play result " + result.getClass().getName());
        }
    }

    @Override
    public boolean shouldPassParamsToOnMethodBegin() {
        // The arguments are asked for so the end can fall back on the first one.
        return true;
    }

    @Override
    public boolean shouldPassReturnValueToOnMethodEnd() {
        // The returned result is where the status is read from first.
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
