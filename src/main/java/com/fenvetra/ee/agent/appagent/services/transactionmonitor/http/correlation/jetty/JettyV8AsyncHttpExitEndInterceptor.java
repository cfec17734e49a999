package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.jetty;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFTEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFastTransactionExitPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.HTTPCurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.HTTPHost;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AAsyncHttpExitPointEndInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AsyncExitADDRegInfoRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AsyncExitADDRegistrar;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AsyncExitCorrelationInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AsyncExitPointUtil;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTContext;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.scrub.SensitiveDataScrubber;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * This class intercepts the jetty async calls (Exit point Interception)
 **/
/**
 * End of a Jetty 8 async HTTP client call: reports the exit call when the exchange completes,
 * timed from the start recorded when it was sent.
 */
@Singleton
public class JettyV8AsyncHttpExitEndInterceptor extends AAsyncHttpExitPointEndInterceptor {
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.JettyV8AsyncHttpExitEndInterceptor");
    private static final String NAME = "com.fenvetra.JettyV8AsyncHttpExitEndInterceptor";
    private static final String DESCRIPTION = "exit.JettyV8AsyncHttpExitEndInterceptor";
    /**
     * The id is the enum ordinal, so reordering the registry's Id enum changes it.
     */
    private static final int ID = FastInterceptorClassRegistry.Id.JettyV8AsyncHttpExitEndInterceptor.ordinal();

    private final JettyReflector jettyReflector;

    @Inject
    public JettyV8AsyncHttpExitEndInterceptor(AFTEPConstructorArgs args,
                                              AsyncExitADDRegInfoRegistry asyncExitADDRegInfoRegistry,
                                              AsyncExitADDRegistrar exitADDRegistrar,
                                              JettyReflector jettyReflector,
                                              SensitiveDataScrubber sensitiveDataScrubber) {
        // The end side uses the registry's Jetty HTTP ADD registration info.
        super(args, exitADDRegistrar, sensitiveDataScrubber, asyncExitADDRegInfoRegistry.getJettyHTTPADDRegInfo());
        this.jettyReflector = jettyReflector;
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
        return DESCRIPTION;
    }

    /**
     * The Jetty 8 HttpExchange whose completion callback (onResponseComplete, onException,
     * onConnectionFailed, onExpire) is intercepted; the start interceptor recorded the call under
     * the same exchange.
     */
    @Override
    protected Object getPayload(Object invokedObject, Object[] paramValues, Object returnValue, int transformationId) {
        // The exchange itself is the payload, and it is the key for the correlation lookup below.
        // Arguments and the return value play no part.
        return invokedObject;
    }

    /**
     * A failure callback's Throwable argument is the call's error.
     */
    @Override
    protected Throwable extractThrowable(Object invokedObject, Object[] paramValues) {
        // Only a Throwable in the first argument counts. onResponseComplete has no such argument,
        // so it gives null.
        if (paramValues != null && paramValues.length > 0 && paramValues[0] instanceof Throwable) {
            return (Throwable) paramValues[0];
        }
        return null;
    }

    /**
     * Builds the exit call from the exchange. Returns null when no host can be derived, so no exit
     * call is tracked.
     */
    @Override
    protected CurrentExitCall createCurrentExitCall(IBTContext btContext,
                                                    AFastTransactionExitPointInterceptor aFastTransactionExitPointInterceptor,
                                                    Object invokedObject,
                                                    String className,
                                                    String methodName,
                                                    Object[] paramValues,
                                                    int transformationId) {
        // The return value is passed as null because getPayload here reads only the invoked
        // object.
        Object payload = getPayload(invokedObject, paramValues, null, transformationId);
        // The exchange is wrapped in an array because createHTTPHostforV8 reads its first element.
        HTTPHost httpHost = jettyReflector.createHTTPHostforV8(logger, new Object[]{payload});
        if (httpHost == null) {
            logger.debug("httpHost is null");
            return null;
        }
        // With correlation info recorded under the same exchange the exit call is joined to the
        // originating transaction; without it a standalone HTTP exit call is created.
        AsyncExitCorrelationInfo correlationInfo = txMonitor.lookupAsyncExitCorrelationInfo(payload);
        if (correlationInfo != null) {
            // The exit call is timed from the recorded start, so the response time covers the
            // whole async call.
            return AsyncExitPointUtil.generateHttpCurrentExitCall(this, httpHost, correlationInfo);
        }
        return new HTTPCurrentExitCall(this, httpHost);
    }
}
