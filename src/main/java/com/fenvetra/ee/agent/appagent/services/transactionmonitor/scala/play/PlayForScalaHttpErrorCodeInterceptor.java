/*
 * Captures the request URI and reports the HTTP status for Play for Scala applications, keeping
 * the URI in HTTPInfo between calls. While HTTPInfo has no URI, a call on "play.api.mvc.Action$"
 * reads "rh$1.uri" from its first argument and stores it; any other call in that state does
 * nothing. Once a URI is stored, each call reads "status" from the invoked object and hands it,
 * with that object and a PlayForScalaURIExtractor, to the error-code reporter. Every method end
 * clears HTTPInfo, so the URI lasts only until the next tracked call ends.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.play;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.AFastTrackedMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.HTTPErrorCodeReporter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.HTTPInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.URIExtractor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ITransactionMonitor;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;

public class PlayForScalaHttpErrorCodeInterceptor extends AFastTrackedMethodInterceptor {

    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.PlayForScalaHttpErrorCodeInterceptor");

    private static final String NAME = "com.fenvetra.PlayForScalaHttpErrorCodeInterceptor";
    private static final String DESCRIPTION = "diag.tx.PlayForScalaHttpErrorCode";
    private static final int ID = FastInterceptorClassRegistry.Id.PlayForScalaHttpErrorCodeInterceptor.ordinal();

    private final URIExtractor uriExtractor = new PlayForScalaURIExtractor();
    private final HTTPErrorCodeReporter errorCodeInterceptorHelper;

    public PlayForScalaHttpErrorCodeInterceptor() {
        ITransactionMonitor txMonitor = TransactionMonitoringService.getTransactionMonitor();
        errorCodeInterceptorHelper = txMonitor.getErrorMonitor().getErrorCodeInterceptorHelper();
    }

    public boolean shouldPassParamsToOnMethodBegin() {
        return true;
    }

    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues,
            int transformationId) {

        // The stored URI switches between the two phases: capture it first, then report the
        // status.
        if (HTTPInfo.getRequestURI() == null) {
            // Only the Action companion object carries the request header needed for the URI.
            if ("play.api.mvc.Action$".equals(className)) {
                try {
                    // the first parameter holds the request header as rh$1
                    String requestUri = (String) ReflectionUtility
                            .getSimpleGetterChainWithoutExceptionAndLogsRecursive(paramValues[0], "rh$1.uri");

                    // If the getter chain yields null, the URI stays unset and the next call takes
                    // this branch again.
                    HTTPInfo.setRequestURI(requestUri);
                } catch (Exception e) {
                    if (logger.isDebugEnabled()) {
                        logger.debug("could not retrieve the URI for the play scala application", e);
                    }
                }
            }
            return null;
        } else {
            // A missing status is skipped, since there is no code to report for it.
            Object status = ReflectionUtility
                    .getSimpleGetterChainWithoutExceptionAndLogsRecursive(invokedObject,
                            "status");
            if (status != null) {
                // The unboxing cast assumes an Integer; unlike the Java interceptor, no catch
                // surrounds this branch.
                int errorCode = (Integer) status;
                errorCodeInterceptorHelper.reportHTTPErrorCode(errorCode, invokedObject, uriExtractor, null);
            }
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

        // Clears the captured URI and related state after every tracked call, whichever branch ran
        // at begin.
        HTTPInfo.cleanup();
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
