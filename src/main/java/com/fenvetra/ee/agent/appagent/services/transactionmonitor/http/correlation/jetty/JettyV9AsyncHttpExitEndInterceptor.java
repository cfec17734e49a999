/*
 * Handles the end side of asynchronous HTTP exits made through the Jetty 9 or later client. The
 * payload is the request object, got by calling getRequest reflectively on the second intercepted
 * parameter. createCurrentExitCall turns that request into an HTTPHost and also uses it as the key
 * to look up correlation info in the transaction monitor. If correlation info is found, the exit
 * call is built from it; otherwise a plain HTTPCurrentExitCall is made. Every exit is classed as
 * HTTP, resolved with the shared HTTP backend resolver, and shown in snapshots by its scrubbed
 * display URL.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.jetty;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ADDRegistrationInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFTEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFastTransactionExitPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.IFastBackendResolver;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.HTTPBackendResolver;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.HTTPCurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.HTTPHost;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AAsyncExitPointEndInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AsyncExitADDRegInfoRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AsyncExitADDRegistrar;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AsyncExitCorrelationInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AsyncExitPointUtil;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IRequestDataStore;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;
import com.fenvetra.ee.agent.util.scrub.SensitiveDataScrubber;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * This class intercepts the jetty async calls (Exit point Interception)
 **/
@Singleton
public class JettyV9AsyncHttpExitEndInterceptor extends AAsyncExitPointEndInterceptor {
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.JettyV9AsyncHttpExitEndInterceptor");
    private static final String NAME = "com.fenvetra.JettyV9AsyncHttpExitEndInterceptor";
    private static final String DESCRIPTION = "exit.JettyV9AsyncHttpExitEndInterceptor";
    /**
     * The id is an ordinal, so its value depends on the position of this constant in the registry
     * enum.
     */
    private static final int ID = FastInterceptorClassRegistry.Id.JettyV9AsyncHttpExitEndInterceptor.ordinal();

    /**
     * Taken from the registry once at construction and returned for every transformation id.
     */
    private final ADDRegistrationInfo jettyADDRegInfo;
    private final JettyReflector jettyReflector;

    @Inject
    public JettyV9AsyncHttpExitEndInterceptor(AFTEPConstructorArgs args,
                                              AsyncExitADDRegInfoRegistry asyncExitADDRegInfoRegistry,
                                              AsyncExitADDRegistrar exitADDRegistrar,
                                              JettyReflector jettyReflector,
                                              SensitiveDataScrubber sensitiveDataScrubber) {
        // The registrar goes only to the superclass; this class keeps the registration info but
        // not the registrar.
        super(args, exitADDRegistrar, sensitiveDataScrubber);
        this.jettyADDRegInfo = asyncExitADDRegInfoRegistry.getJettyHTTPADDRegInfo();
        this.jettyReflector = jettyReflector;
    }

    @Override
    protected ADDRegistrationInfo getADDRegistrationInfo(int transformationId) {
        return jettyADDRegInfo;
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

    @Override
    protected Object getPayload(Object invokedObject, Object[] paramValues, Object returnValue, int transformationId) {
        // The request is read from index 1, so fewer than two parameters gives null. For example,
        // an array of length 1 returns null without attempting reflection.
        if (paramValues == null || paramValues.length < 2) {
            logger.debug("Error retrieving paramValues");
            return null;
        }

        try {
            // A ReflectionException is logged at debug level and turned into a null payload, so a
            // failed extraction never propagates to the caller.
            return ReflectionUtility.invokeMethod(paramValues[1], "getRequest");
        } catch (ReflectionException e) {
            logger.debug("Error extracting request object");
            return null;
        }
    }

    @Override
    protected String getSnapshotDetailString(CurrentExitCall currentExitCall) {
        // The cast expects an HTTPCurrentExitCall; any other CurrentExitCall type would throw
        // ClassCastException here.
        HTTPCurrentExitCall exitCall = (HTTPCurrentExitCall) currentExitCall;
        // The URL is scrubbed before it reaches the snapshot detail, so sensitive parts of the
        // display URL are filtered first.
        return sensitiveDataScrubber.scrubURL(exitCall.getHttpHost().getDisplayURL());
    }

    @Override
    protected CurrentExitCall createCurrentExitCall(IBTContext btContext,
                                                    AFastTransactionExitPointInterceptor aFastTransactionExitPointInterceptor,
                                                    Object invokedObject,
                                                    String className,
                                                    String methodName,
                                                    Object[] paramValues,
                                                    int transformationId) {
        // This passes null for returnValue, which getPayload here never reads. The payload is
        // itself null when the parameters are short or the reflective call failed.
        Object payload = getPayload(invokedObject, paramValues, null, transformationId);
        // A null host ends creation with a null exit call, before the correlation lookup is
        // attempted.
        HTTPHost httpHost = jettyReflector.createHTTPHostforV9Plus(logger, payload);
        if (httpHost == null) {
            logger.debug("httpHost is null");
            return null;
        }
        // The request object itself is the lookup key, so correlation info is found only for this
        // very instance.
        AsyncExitCorrelationInfo correlationInfo = txMonitor.lookupAsyncExitCorrelationInfo(payload);

        if (correlationInfo != null) {
            // When correlation info exists, the exit call is built from it instead of a plain one.
            return AsyncExitPointUtil.generateHttpCurrentExitCall(this, httpHost, correlationInfo);
        }

        return new HTTPCurrentExitCall(this, httpHost);
    }

    @Override
    protected IFastBackendResolver getBackendResolver(Object invokedObject, String className, String methodName,
                                                      Object[] paramValues, Throwable thrownException, Object returnValue,
                                                      IRequestDataStore context, CurrentExitCall exitCall) {
        // The arguments are ignored; every exit gets the same shared HTTP resolver.
        return HTTPBackendResolver.getInstance();
    }

    @Override
    protected TransactionExitPointType getExitPointType() {
        return TransactionExitPointType.HTTP;
    }
}
