/*
 * Reports the HTTP status of a Play for Java result to the agent's error-code reporter when an
 * instrumented method begins, then closes that report when the method ends. The status is read by
 * reflection from the second argument, first as "header.status" and then as
 * "wrappedResult.header.status". The first argument and a PlayForJavaURIExtractor go to the
 * reporter so that it can find the request URI. Every failure path returns null and nothing is
 * reported.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.play;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.AFastTrackedMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.HTTPErrorCodeReporter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.URIExtractor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ITransactionMonitor;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;

public class PlayForJavaHttpErrorCodeInterceptor extends AFastTrackedMethodInterceptor {

    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.PlayForJavaHttpErrorCodeInterceptor");

    private static final String NAME = "com.fenvetra.PlayForJavaHttpErrorCodeInterceptor";
    private static final String DESCRIPTION = "diag.tx.PlayForJavaHttpErrorCode";
    /**
     * The ordinal of this interceptor's entry in the registry enum serves as its numeric id.
     */
    private static final int ID = FastInterceptorClassRegistry.Id.PlayForJavaHttpErrorCodeInterceptor.ordinal();

    private final URIExtractor uriExtractor = new PlayForJavaURIExtractor();
    /**
     * Obtained once from the transaction monitor, so that monitor must be available when the
     * interceptor is constructed.
     */
    private final HTTPErrorCodeReporter errorCodeInterceptorHelper;

    public PlayForJavaHttpErrorCodeInterceptor() {
        ITransactionMonitor txMonitor = TransactionMonitoringService.getTransactionMonitor();
        errorCodeInterceptorHelper = txMonitor.getErrorMonitor().getErrorCodeInterceptorHelper();
    }

    /**
     * Must be true, because the status and the request are both read from the method arguments.
     */
    public boolean shouldPassParamsToOnMethodBegin() {
        return true;
    }

    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues,
            int transformationId) {
        try {
            // A call with fewer than two arguments has no result to inspect, so it is ignored.
            if (paramValues == null || paramValues.length < 2) {
                return null;
            } else {
                Object errorCode = ReflectionUtility
                        .getSimpleGetterChainWithoutExceptionAndLogsRecursive(paramValues[1], "header.status");
                if (errorCode == null) {
                    // Fallback path for a result wrapped in another object, where the header sits
                    // one level deeper.
                    errorCode = ReflectionUtility
                            .invokeSimpleGetterRecursiveWithString(paramValues[1], "wrappedResult.header.status");
                }
                if (errorCode == null) {
                    logger.error("Could not extract the status code");
                    return null;
                }
                // A status that is not an Integer throws ClassCastException, which the catch below
                // logs at debug level without reporting anything.
                errorCodeInterceptorHelper.reportHTTPErrorCode((Integer) errorCode, paramValues[0], uriExtractor, null);
            }
        } catch (Exception e) {
            logger.debug("Could not extract the status code", e);
            return null;
        }
        return null;
    }

    @Override
    public String getName() {
        return NAME;
    }

    public String getDescription() {
        return DESCRIPTION;
    }

    public void onMethodEndTracked(Object state, Object invokedObject, String className, String methodName, Object[] params,
            Throwable thrown, Object returnValue, int transformationId) {
        // Runs after every tracked call, including those where nothing was reported at begin.
        errorCodeInterceptorHelper.closeErrorReport();
    }

    @Override
    public boolean shouldCallOnMethodEnd() {
        return true;
    }

    @Override
    public int getInterceptorId() {
        return ID;
    }
}
