/*
 * Instruments an http4s client call as an asynchronous HTTP exit. The first argument of the
 * intercepted method is taken as the request: the host and the HTTP method are read from it, and
 * the correlation header is written onto it, all through Http4sRequestReflector. On each entry the
 * http4s async-exit registration id is looked up, or queued for registration, before the base
 * correlation interceptor takes over. Correlation headers are built from the caller chain extended
 * with that id, on both the native header path and the OpenTelemetry propagator path. Snapshots
 * get an async-exit property on top of the fields the base class fills in.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.http4s;

import com.appdynamics.opentelemetry.api.NoOpPropagator;
import com.appdynamics.opentelemetry.api.OtelPropagator;
import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ADDRegistrationInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFTEPConstructorArgs;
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
import com.fenvetra.ee.util.string.StringOperations;

import java.util.List;

import javax.annotation.Nullable;
import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * One instance serves every intercepted call, and every field is final and set only in the
 * constructor, so per-call data travels through arguments and the transaction monitor.
 */
@Singleton
public class Http4sExitInterceptor extends AHTTPCorrelationInterceptor {

    private static final String INTERCEPTOR = "Http4sExitInterceptor";
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.scala.Http4sExitInterceptor");
    private static final String NAME = "com.fenvetra.scala.Http4sExitInterceptor";
    /**
     * The id is the position of the matching constant in FastInterceptorClassRegistry.Id, so
     * reordering that enum changes the value that getInterceptorId returns.
     */
    private static final int ID = FastInterceptorClassRegistry.Id.Http4sExitInterceptor.ordinal();
    private static final String DESC = "exit.scala.akka.http.Http4sExitInterceptor";

    private final AsyncExitADDRegistrar asyncExitADDRegistrar;
    private final ADDRegistrationInfo http4sADDRegistrationInfo;
    private final TransactionMonitor transactionMonitor;
    private final TxCorrelator txCorrelator;
    private final Http4sRequestReflector http4sRequestReflector;


    @Inject
    public Http4sExitInterceptor(AFTEPConstructorArgs params,
                                AsyncExitADDRegInfoRegistry asyncExitADDRegInfoRegistry,
                                TxCorrelator txCorrelator,
                                AsyncExitADDRegistrar asyncExitADDRegistrar,
                                Http4sRequestReflector http4sRequestReflector,
                                SensitiveDataScrubber sensitiveDataScrubber) {
        super(sensitiveDataScrubber);
        this.asyncExitADDRegistrar = asyncExitADDRegistrar;
        // Looked up once here, and the same registration info is passed to each
        // getRegisteredIdOrQueueForRegistration call below, so all of them ask about the same exit
        // point.
        this.http4sADDRegistrationInfo = asyncExitADDRegInfoRegistry.getHttp4sADDRegInfo();
        this.transactionMonitor = params.getTransactionMonitor();
        this.txCorrelator = txCorrelator;
        this.http4sRequestReflector = http4sRequestReflector;
    }

    @Override
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues, int transformationId) {
        // If no id is assigned yet, this call queues the registration, and the next step removes
        // async exit info when the id is null. Both happen before the base class begins tracking
        // the call.
        Long addId = asyncExitADDRegistrar.getRegisteredIdOrQueueForRegistration(http4sADDRegistrationInfo);
        AsyncExitPointUtil.removeAsyncExitInfoIfNullAddId(addId, transactionMonitor);
        return super.onMethodBeginTracked(invokedObject, className, methodName, paramValues, transformationId);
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

    /**
     * Reads the request from the first argument. With no arguments or a null first argument it
     * returns null instead of passing a missing request to the reflector.
     */
    protected HTTPHost getHostAndPortInfo(Object invokedObject, String className, String methodName, Object[] paramValues) {
        HTTPHost hostInfo;
        if (paramValues != null && paramValues.length>=1 && paramValues[0] != null) {
            hostInfo = http4sRequestReflector.createHttpHost(logger,paramValues[0]);
        } else {
            logger.debug("Unable to create HTTPHost because of error in retrieving paramValues.");
            hostInfo = null;
        }
        return hostInfo;
    }

    @Override
    protected Object getHeaderCarrier(Object invokedObject, Object[] paramValues, Object returnValue) {
        if (paramValues != null && paramValues.length>=1 && paramValues[0] != null) {
            return paramValues[0];
        }

        logger.debug("Failing to add correlation header because of error in retrieving paramValues.");
        return null;
    }

    @Override
    protected String produceCorrelationHeader(@Nullable ICurrentTransactionContext tx) {
        // The transaction comes from the caller here and may be null. The caller chain is extended
        // with the http4s exit id before the correlator turns it into the header value.
        Long addId = asyncExitADDRegistrar.getRegisteredIdOrQueueForRegistration(http4sADDRegistrationInfo);
        List<ComponentLink> chain = AsyncExitPointUtil.getCallerChainWithAddId(transactionMonitor, addId, tx);
        return txCorrelator.getCorrelationHeader(tx, chain);
    }

    @Override
    protected void setHeaderOnCarrier(Object carrier, String headerName, String headerValue) {
        http4sRequestReflector.decorateHeader(logger,carrier,headerName,headerValue);
   }

    @Override
    public boolean isOpenTelemetrySupportedForFramework() {
        return true;
    }

    @Override
    protected OtelPropagator provideAppdynamicsPropagator(Object invokedObject, Object[] paramValues, Object returnValue) {
        if (paramValues != null && paramValues.length >= 1 && paramValues[0] != null) {
            return new Http4sRequestPropagator(paramValues[0], http4sRequestReflector);
        }
        logger.debug("Cannot create Http4s request propagator as carrier is null");
        return NoOpPropagator.INSTANCE;
    }

    @Override
    protected String provideCorrelationHeader() {
        // Same steps as produceCorrelationHeader, except that the transaction is read from the
        // monitor rather than passed in.
        ICurrentTransactionContext txCtx = transactionMonitor.getCurrentTransaction();
        Long addId = asyncExitADDRegistrar.getRegisteredIdOrQueueForRegistration(http4sADDRegistrationInfo);
        List<ComponentLink> chain = AsyncExitPointUtil.getCallerChainWithAddId(transactionMonitor, addId, txCtx);
        String header = txCorrelator.getCorrelationHeader(txCtx, chain);
        return header;
    }

    protected String getHttpMethod(Object invokedObject, Object[] paramValues) {
        String method = http4sRequestReflector.getRequestMethod(logger, paramValues[0]);
        // An empty method name from the reflector falls back to GET, so the exit call always
        // carries a method name.
        if (StringOperations.isEmpty(method)) {
            logger.debug("Unable to get the http method from the request defaulting to GET.");
            return "GET";
        }
        return method;
    }


    protected SnapshotExitCall populateSnapshot(Object invokedObject,
                                                String className,
                                                String methodName,
                                                Object[] paramValues,
                                                Throwable thrownException,
                                                Object returnValue,
                                                ICurrentTransactionContext transactionContext,
                                                ICurrentRequestContext requestContext,
                                                IRequestDataStore exitCallTracker,
                                                CurrentExitCall currentExitCall,
                                                boolean isDBCall,
                                                int responseTime,
                                                IErrorObject errorObject,
                                                ADLevel logLevel) {
        // The base snapshot is built first, then the async-exit property is added from the
        // transaction context. The result is whatever addAsyncExitPropertyToSnapshot returns.
        SnapshotExitCall snapshotExitCall = super.populateSnapshot(invokedObject, className, methodName, paramValues, thrownException, returnValue, transactionContext, requestContext, exitCallTracker, currentExitCall, isDBCall, responseTime, errorObject, logLevel);
        return AsyncExitPointUtil.addAsyncExitPropertyToSnapshot(snapshotExitCall,transactionMonitor,transactionContext);
    }

    @Override
    protected boolean isAsync() {
        // The base interceptor treats this exit as asynchronous, which matches the async-exit
        // registration id and snapshot property used above.
        return true;
    }

    @Override
    protected boolean isResponseTimeAndErrorReporter() {
        // Tells the base class that this interceptor does not act as the reporter of response time
        // and errors.
        return false;
    }
}
