/*
 * Instruments an asynchronous Jetty 9+ HTTP client exit call, treating the first intercepted
 * argument as the request and using JettyReflector to read host and port from it and to write
 * headers onto it. At each tracked begin, the Jetty async-exit registration id is fetched from the
 * registrar and passed to AsyncExitPointUtil before the base interceptor starts tracking. The same
 * id is added to the caller chain when the correlation header is built, both for the classic
 * header path and for the OpenTelemetry path that provideCorrelationHeader serves. Snapshots from
 * the base class get an extra async-exit property from AsyncExitPointUtil.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.jetty;

import com.appdynamics.opentelemetry.api.OtelPropagator;
import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ADDRegistrationInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.TxCorrelator;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.AHTTPCorrelationInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.HTTPCurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.HTTPHost;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AsyncExitADDRegInfoRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AsyncExitADDRegistrar;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AsyncExitPointUtil;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ComponentLink;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentRequestContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IRequestDataStore;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.spi.IErrorObject;
import com.fenvetra.ee.agent.util.log4j.ADLevel;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;
import com.fenvetra.ee.agent.util.scrub.SensitiveDataScrubber;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;

import java.util.List;

import javax.annotation.Nullable;
import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * One instance is shared through injection, so every field is final, set once in the constructor
 * and only read afterwards.
 */
@Singleton
public class JettyV9HttpExitInterceptor extends AHTTPCorrelationInterceptor
{
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.JettyV9HttpExitInterceptor"); 

    private static final String NAME = "com.fenvetra.JettyV9HttpExitInterceptor";
    private static final String DESC = "exit.JettyV9HttpExitInterceptor";
    /**
     * Ordinal of this interceptor's entry in the registry's Id enum, so reordering that enum
     * changes what getInterceptorId returns.
     */
    private static final int ID =  FastInterceptorClassRegistry.Id.JettyV9HttpExitInterceptor.ordinal();
    private final TxCorrelator txCorrelator;
    private final AsyncExitADDRegistrar asyncExitADDRegistrar;
    /**
     * Jetty registration descriptor, fetched once from the registry; each of the three id lookups
     * in this class passes it to the registrar.
     */
    private final ADDRegistrationInfo jettyADDRegInfo;
    private final TransactionMonitor transactionMonitor;
    private final JettyReflector jettyReflector;

    @Inject
    public JettyV9HttpExitInterceptor(ATEPConstructorArgs args,
                                      AsyncExitADDRegInfoRegistry asyncExitADDRegInfoRegistry,
                                      AsyncExitADDRegistrar asyncExitADDRegistrar,
                                      TxCorrelator txCorrelator,
                                      JettyReflector jettyReflector,
                                      SensitiveDataScrubber sensitiveDataScrubber) {
        super(sensitiveDataScrubber);
        this.transactionMonitor = args.getTransactionMonitor();
        this.txCorrelator = txCorrelator;
        this.asyncExitADDRegistrar = asyncExitADDRegistrar;
        this.jettyADDRegInfo = asyncExitADDRegInfoRegistry.getJettyHTTPADDRegInfo();
        this.jettyReflector = jettyReflector;
    }

    @Override
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues, int transformationId)
    {
        // The id can come back null; the next call is given that null case before the base class
        // begins tracking.
        Long addId = asyncExitADDRegistrar.getRegisteredIdOrQueueForRegistration(jettyADDRegInfo);
        AsyncExitPointUtil.removeAsyncExitInfoIfNullAddId(addId, transactionMonitor);
        return super.onMethodBeginTracked(invokedObject, className, methodName, paramValues, transformationId);
    }

    @Override
    protected HTTPHost getHostAndPortInfo(Object invokedObject, String className, String methodName, Object[] paramValues) {
        // Without arguments there is no request to read, so the host is reported as null.
        if (paramValues == null) {
            logger.debug("paramValues is null");
            return null;
        }

        // The request is the first argument; the reflector reads host and port from it, and a null
        // result is logged below and returned as is.
        HTTPHost httpHost = jettyReflector.createHTTPHostforV9Plus(logger, getRequestObject(paramValues));

        if (httpHost == null)
            logger.debug("Error in tracking HttpHostInfo for Jetty Async Exit Call");

        return httpHost;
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

    @Override
    protected Object getHeaderCarrier(Object invokedObject, Object[] paramValues, Object returnValue) {
        // Precondition: paramValues is non-null with a request at index 0, the same object
        // getRequestObject returns, but read here without its null guard.
        return paramValues[0];
    }

    @Override
    protected String produceCorrelationHeader(@Nullable ICurrentTransactionContext context) {
        // The id is looked up on every header request and put into the caller chain; a null
        // context is passed unchanged to both helpers.
        Long addId = asyncExitADDRegistrar.getRegisteredIdOrQueueForRegistration(jettyADDRegInfo);
        List<ComponentLink> chain = AsyncExitPointUtil.getCallerChainWithAddId(transactionMonitor, addId, context);
        String header = txCorrelator.getCorrelationHeader(context, chain);
        return header;
   }

    @Override
    protected void setHeaderOnCarrier(Object carrier, String headerName, String headerValue) {
        // Header writing goes through the reflector because the request object is only handled as
        // an Object here.
        jettyReflector.addHeaderForV9Plus(logger, carrier, headerName, headerValue);
    }

    @Override
    protected SnapshotExitCall populateSnapshot(Object invokedObject, String className, String methodName, Object[] paramValues,
                                                Throwable thrownException, Object returnValue,
                                                ICurrentTransactionContext context, ICurrentRequestContext requestContext, IRequestDataStore exitCallTracker,
                                                CurrentExitCall currentExitCall, boolean isDBCall, int timeTaken, IErrorObject errorObject, ADLevel logLevel) {
        // The common HTTP snapshot is built first, then AsyncExitPointUtil adds the async-exit
        // property based on the current context.
        SnapshotExitCall snapshotExitCall = super.populateSnapshot(invokedObject, className, methodName, paramValues, thrownException,
                returnValue, context, requestContext, exitCallTracker, currentExitCall, isDBCall, timeTaken, errorObject,logLevel);
        return AsyncExitPointUtil.addAsyncExitPropertyToSnapshot(snapshotExitCall, transactionMonitor, context);
    }

    @Override
    protected boolean isResponseTimeAndErrorReporter() {
        // Returning false tells the base class this interceptor does not report response time or
        // errors for the exit call.
        return false;
    }

    @Override
    protected boolean isAsync() {
        return true;
    }

    @Override
    protected String generateSpanNameFromExitCall(CurrentExitCall currentExitCall) {
        // Example: host api and port 8080 give the span name http:api_8080; any other exit-call
        // type yields an empty name after a debug log.
        if (currentExitCall instanceof HTTPCurrentExitCall) {
            HTTPCurrentExitCall httpHost = (HTTPCurrentExitCall)currentExitCall;
            return "http:" + httpHost.getHost() + "_" + httpHost.getPort();
        }
        logger.debug("CurrentExitCall type mismatch. Failed to generate span name.");
        return "";
    }

    @Override
    public boolean isOpenTelemetrySupportedForFramework() {
        return true;
    }

    /**
     * Returns the first argument as the request, or null when paramValues is null.
     */
    protected Object getRequestObject(Object[] paramValues) {
        if (paramValues == null) {
            logger.debug("Error in extracting request object from crc passed to JettyV9HttpExitInterceptor. Was the interceptor applied correctly?");
            return null;
        }
        return paramValues[0];
    }

    @Override
    protected OtelPropagator provideAppdynamicsPropagator(Object invokedObject, Object[] paramValues, Object returnValue) {
        Object requestObject = getRequestObject(paramValues);
        // The propagator wraps whatever request was found, including null, so OpenTelemetry can
        // write context headers onto it.
        return new JettyHttpRequestPropagator(requestObject);
    }

    @Override
    protected String getHttpMethod(Object invokedObject, Object[] paramValues) {
        Object requestObject = getRequestObject(paramValues);
        // Reads the HTTP method through a reflective getter lookup on the name method; when
        // nothing is found the value defaults to GET, otherwise any returned object is turned into
        // text with String.valueOf.
        Object httpMethod = ReflectionUtility.invokeSimpleGetterRecursiveWithString(requestObject, "method");
        if (httpMethod == null) {
            logger.debugParams("Error in extracting http method from the request Object, Defaulting it to GET");
            return "GET";
        } else {
            return String.valueOf(httpMethod);
        }
    }

    @Override
    protected String provideCorrelationHeader() {
        // Same id-and-chain construction as produceCorrelationHeader, except the context comes
        // from the current transaction of the inherited txMonitor rather than from a parameter.
        ICurrentTransactionContext context = txMonitor.getCurrentTransaction();
        Long addId = asyncExitADDRegistrar.getRegisteredIdOrQueueForRegistration(jettyADDRegInfo);
        List<ComponentLink> chain = AsyncExitPointUtil.getCallerChainWithAddId(txMonitor, addId, context);
        return txCorrelator.getCorrelationHeader(context, chain);
    }
}
