/*
 * Instruments outgoing Akka HTTP client calls as asynchronous exit points by filling in the hooks
 * of the inherited HTTP correlation flow. Host and port, header carrier, HTTP method and
 * OpenTelemetry propagator all come from the request that AkkaHttpReflectorUtils pulls out of the
 * first call argument. On entry to a tracked method, and again whenever a correlation header is
 * built, the interceptor looks up the registered async exit id, or queues it for registration.
 * That id is combined with the caller chain to form the header. All fields are assigned once in
 * the constructor and only read afterwards.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.akkahttp;

import com.appdynamics.opentelemetry.api.OtelPropagator;
import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ADDRegistrationInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.TxCorrelator;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.AHTTPCorrelationInterceptor;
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
import com.fenvetra.ee.agent.util.scrub.SensitiveDataScrubber;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;

import java.util.List;

import javax.annotation.Nullable;
import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class AkkaHttpExitInterceptor extends AHTTPCorrelationInterceptor {
    private static final String INTERCEPTOR = "AkkaHttpExitInterceptor";
    private static final String NAME = "com.fenvetra.scala." + INTERCEPTOR;
    private static final String DESC = "exit.scala.akka.http." + INTERCEPTOR;
    /**
     * The id is the enum constant's ordinal, so it changes if constants ahead of
     * AkkaHttpExitInterceptor in FastInterceptorClassRegistry.Id are reordered or inserted.
     */
    private static final int ID = FastInterceptorClassRegistry.Id.AkkaHttpExitInterceptor.ordinal();
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.scala." + INTERCEPTOR);
    private final TransactionMonitor txMonitor;
    private final TxCorrelator txCorrelator;
    private final AsyncExitADDRegistrar asyncExitADDRegistrar;
    /**
     * Akka HTTP registration info is fetched once here and passed on every registrar lookup, so
     * all lookups in this class use the same key.
     */
    private final ADDRegistrationInfo akkaHTTPADDRegInfo;
    private final AkkaHttpReflectorUtils akkaHttpReflectorUtils;

    @Inject
    public AkkaHttpExitInterceptor(TxCorrelator txCorrelator, ATEPConstructorArgs args,
                                   AsyncExitADDRegInfoRegistry asyncExitADDRegInfoRegistry,
                                   AsyncExitADDRegistrar exitADDRegistrar, AkkaHttpReflectorUtils akkaHttpReflectorUtils,
                                   SensitiveDataScrubber sensitiveDataScrubber) {
        super(sensitiveDataScrubber);
        this.txMonitor = args.getTransactionMonitor();
        this.txCorrelator = txCorrelator;
        this.asyncExitADDRegistrar = exitADDRegistrar;
        this.akkaHttpReflectorUtils = akkaHttpReflectorUtils;
        this.akkaHTTPADDRegInfo = asyncExitADDRegInfoRegistry.getAkkaHTTPADDRegInfo();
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
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName,
                                       Object[] paramValues, int transformationId) {
        // The registrar returns the id if registration has already completed, otherwise it queues
        // registration and the result may be null. The id is handled before delegating to the
        // superclass, so any adjustment to async exit info is in place before tracking starts.
        Long addId = asyncExitADDRegistrar.getRegisteredIdOrQueueForRegistration(akkaHTTPADDRegInfo);
        AsyncExitPointUtil.removeAsyncExitInfoIfNullAddId(addId, txMonitor);
        return super.onMethodBeginTracked(invokedObject, className, methodName, paramValues, transformationId);
    }

    @Override
    protected boolean isAsync() {
        // Tells the inherited correlation flow to treat this exit call as asynchronous.
        return true;
    }

    @Override
    protected boolean isResponseTimeAndErrorReporter() {
        // Returning false keeps the inherited flow from treating this interceptor as the one that
        // records response time and errors.
        return false;
    }

    @Override
    protected HTTPHost getHostAndPortInfo(Object invokedObject, String className, String methodName,
                                          Object[] paramValues) {
        // A null or empty argument array, or a null first argument, yields no host; the case is
        // only logged at debug.
        if (paramValues == null || paramValues.length == 0 || paramValues[0] == null) {
            logger.debugParams("Invalid params {}", paramValues);
            return null;
        }
        // Extraction can return null when the first argument does not hold a recognisable request,
        // and then no host is reported.
        Object httpRequest = akkaHttpReflectorUtils.extractHttpRequestFromCtx(logger, paramValues[0]);
        if (httpRequest == null) {
            logger.debug("HttpRequest is null");
            return null;
        }
        return akkaHttpReflectorUtils.createHTTPHost(logger, httpRequest);
    }

    @Override
    protected Object getHeaderCarrier(Object invokedObject, Object[] paramValues, Object returnValue) {
        // Same guard as the host lookup; the request returned here becomes the carrier that
        // setHeaderOnCarrier later writes the correlation header onto.
        if (paramValues == null || paramValues.length == 0 || paramValues[0] == null) {
            logger.debug("Invalid params");
            return null;
        }
        return akkaHttpReflectorUtils.extractHttpRequestFromCtx(logger, paramValues[0]);
    }

    @Override
    protected String produceCorrelationHeader(@Nullable ICurrentTransactionContext context) {
        // The context may be null. The id, which may still be null if registration is pending, is
        // merged with the caller chain that TxCorrelator encodes into the header.
        Long addId = asyncExitADDRegistrar.getRegisteredIdOrQueueForRegistration(akkaHTTPADDRegInfo);
        List<ComponentLink> chain = AsyncExitPointUtil.getCallerChainWithAddId(txMonitor, addId, context);
        return txCorrelator.getCorrelationHeader(context, chain);
    }

    @Override
    protected void setHeaderOnCarrier(Object carrier, String headerName, String headerValue) {
        // Header writing is delegated to the reflector because the carrier is only known here as
        // an Object.
        akkaHttpReflectorUtils.decorateHeader(logger, carrier, headerName, headerValue);
    }

    @Override
    protected SnapshotExitCall populateSnapshot(Object invokedObject, String className, String methodName,
                                                Object[] paramValues, Throwable thrownException, Object returnValue,
                                                ICurrentTransactionContext context,
                                                ICurrentRequestContext requestContext,
                                                IRequestDataStore exitCallTracker, CurrentExitCall currentExitCall,
                                                boolean isDBCall, int timeTaken, IErrorObject errorObject,
                                                ADLevel logLevel) {
        SnapshotExitCall snapshotExitCall = super.populateSnapshot(invokedObject, className, methodName, paramValues,
                thrownException, returnValue, context, requestContext, exitCallTracker, currentExitCall, isDBCall,
                timeTaken, errorObject, logLevel);
        // The superclass builds the standard exit-call snapshot first; the async exit property is
        // then added to that result using the current transaction context.
        return AsyncExitPointUtil.addAsyncExitPropertyToSnapshot(snapshotExitCall, txMonitor, context);
    }

    @Override
    public boolean isOpenTelemetrySupportedForFramework(){
        // Enables the OpenTelemetry path, which relies on getHttpMethod and
        // provideAppdynamicsPropagator below.
        return true;
    }

    protected Object getRequestObject(Object[] paramValues){
        // Unlike the other guards, this one does not test the first element for null, so a null
        // first argument is passed straight to extractHttpRequestFromCtx.
        if (paramValues == null || paramValues.length == 0) {
            logger.debug("Invalid params while getting request object.");
            return null;
        }
        return akkaHttpReflectorUtils.extractHttpRequestFromCtx(logger, paramValues[0]);
    }

    @Override
    protected String getHttpMethod(Object invokedObject, Object[] paramValues){
        Object requestObject = getRequestObject(paramValues);
        // The request object may be null here; getMethod receives it as is.
        return akkaHttpReflectorUtils.getMethod(logger, requestObject);
    }

    @Override
    protected OtelPropagator provideAppdynamicsPropagator(
            Object invokedObject,
            Object[] paramValues,
            Object returnValue
    ) {
        Object requestObject = getRequestObject(paramValues);
        // A new propagator wrapping the possibly-null request is built on each call.
        return new AkkaHttpRequestPropagator(requestObject, akkaHttpReflectorUtils);
    }

    @Override
    protected String provideCorrelationHeader() {
        // Same steps as produceCorrelationHeader, except the transaction context is read from the
        // transaction monitor rather than passed in by the caller.
        ICurrentTransactionContext context = txMonitor.getCurrentTransaction();
        Long addId = asyncExitADDRegistrar.getRegisteredIdOrQueueForRegistration(akkaHTTPADDRegInfo);
        List<ComponentLink> chain = AsyncExitPointUtil.getCallerChainWithAddId(txMonitor, addId, context);
        return txCorrelator.getCorrelationHeader(context, chain);
    }
}
