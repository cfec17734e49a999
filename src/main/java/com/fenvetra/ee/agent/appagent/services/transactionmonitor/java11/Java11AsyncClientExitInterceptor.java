/*
 * Instruments the Java 11 asynchronous HTTP client's exit call by working on the object held in
 * the invoked object's "request" field. At method begin it does nothing unless that request is the
 * first exit call in the chain; otherwise it looks up or queues the async exit registration id and
 * hands control to the correlation superclass. The superclass then calls back here for the host,
 * the header carrier, the correlation header value and the header write, which all act on that
 * same request object. Snapshots get an async exit property, and an OpenTelemetry propagator
 * wrapping the request is offered as well.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.java11;

import com.appdynamics.opentelemetry.api.OtelPropagator;
import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ADDRegistrationInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentExitCall;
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
public class Java11AsyncClientExitInterceptor extends AHTTPCorrelationInterceptor {
    /**
     * Shared suffix for NAME and DESC.
     */
    private static final String INTERCEPTOR = "Java11AsyncClientExitInterceptor";

    /**
     * Resolves to "com.fenvetra.java11.Java11AsyncClientExitInterceptor".
     */
    private static final String NAME = "com.fenvetra.java11." + INTERCEPTOR;
    /**
     * Resolves to "exit.http.Java11AsyncClientExitInterceptor".
     */
    private static final String DESC = "exit.http." + INTERCEPTOR;
    /**
     * Taken from the enum constant's position, so reordering FastInterceptorClassRegistry.Id
     * changes the id this interceptor reports.
     */
    private static final int ID = FastInterceptorClassRegistry.Id.Java11AsyncClientExitInterceptor.ordinal();
    /**
     * The logger name contains the full NAME, giving
     * "com.fenvetra.tm.async.java11.client.com.fenvetra.java11.Java11AsyncClientExitInterceptor".
     */
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.async.java11.client." + NAME);

    private final TxCorrelator txCorrelator;
    private final AsyncExitADDRegistrar asyncExitADDRegistrar;
    /**
     * Fetched once in the constructor and reused for every registration lookup in
     * onMethodBeginTracked and produceCorrelationHeader.
     */
    private final ADDRegistrationInfo java11AsyncClientADDRegInfo;
    private final Java11ClientReflectorUtils java11ClientReflectorUtils;

    @Inject
    public Java11AsyncClientExitInterceptor(TxCorrelator txCorrelator, AsyncExitADDRegistrar exitADDRegistrar, AsyncExitADDRegInfoRegistry asyncExitADDRegInfoRegistry, Java11ClientReflectorUtils java11ClientReflectorUtils, SensitiveDataScrubber sensitiveDataScrubber) {
        super(sensitiveDataScrubber);
        this.txCorrelator = txCorrelator;
        this.asyncExitADDRegistrar = exitADDRegistrar;
        this.java11AsyncClientADDRegInfo = asyncExitADDRegInfoRegistry.getJava11AsyncClientADDRegInfo();
        this.java11ClientReflectorUtils = java11ClientReflectorUtils;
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
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues, int transformationId) {
        Object payload = getRequest(invokedObject);
        // The check runs before any registration work, so a call that is not first in the chain
        // returns null without queuing a registration or running the superclass begin logic.
        if (!java11ClientReflectorUtils.isFirstExitCallInChain(payload, txMonitor)) {
            logger.debug("Not treating exit call for Java11 Async Client as first exit call in chain. An earlier exit call was made in the transaction.");
            return null;
        }
        // The id may be null; it is passed on as is, and the null case is left to
        // AsyncExitPointUtil.removeAsyncExitInfoIfNullAddId on the next line.
        Long addId = asyncExitADDRegistrar.getRegisteredIdOrQueueForRegistration(java11AsyncClientADDRegInfo);
        AsyncExitPointUtil.removeAsyncExitInfoIfNullAddId(addId, txMonitor);
        return super.onMethodBeginTracked(invokedObject, className, methodName, paramValues, transformationId);
    }

    @Override
    protected boolean isHostResolverOnMethodBegin(CurrentExitCall currentExitCall) {
        return true;
    }

    @Override
    protected HTTPHost getHostAndPortInfo(Object invokedObject, String className, String methodName, Object[] paramValues) {
        // Reads the request afresh rather than reusing the object read in onMethodBeginTracked.
        Object request = getRequest(invokedObject);
        // A missing request gives no host at all instead of a partial one.
        if (request == null) {
            logger.debug("HttpRequest is null");
            return null;
        }
        return java11ClientReflectorUtils.getHttpHost(request);
    }

    @Override
    protected Object getHeaderCarrier(Object invokedObject, Object[] paramValues, Object returnValue) {
        // The carrier is the request itself, and this same object is what setHeaderOnCarrier later
        // receives to write the correlation header.
        return getRequest(invokedObject);
    }

    @Override
    protected String produceCorrelationHeader(@Nullable ICurrentTransactionContext context) {
        // The id is looked up again here, not carried over from begin, so a registration that
        // finished in between is picked up; context may be null, as the annotation allows.
        Long addId = asyncExitADDRegistrar.getRegisteredIdOrQueueForRegistration(java11AsyncClientADDRegInfo);
        // Builds the caller chain with this exit point's id, which TxCorrelator then encodes into
        // the header value.
        List<ComponentLink> chain = AsyncExitPointUtil.getCallerChainWithAddId(txMonitor, addId, context);
        return txCorrelator.getCorrelationHeader(context, chain);
    }

    @Override
    protected void setHeaderOnCarrier(Object carrier, String headerName, String headerValue) {
        java11ClientReflectorUtils.addHeaderToRequest(carrier, headerName, headerValue);
    }

    private Object getRequest(Object object) {
        // Field access by the fixed name "request"; the logger is handed along so the utility can
        // report read failures under this interceptor's category.
        return java11ClientReflectorUtils.getRequest(object, "request", logger);
    }

    @Override
    protected boolean isAsync() {
        return true;
    }

    @Override
    protected SnapshotExitCall populateSnapshot(Object invokedObject, String classOfMethod, String method, Object[] parameterList, Throwable exitThrewThis, Object result, ICurrentTransactionContext context, ICurrentRequestContext reqCtx, IRequestDataStore mainEctdDataStore, CurrentExitCall currentExitCall, boolean isExitCall, int elapsedTime, IErrorObject anExceptionWasThrown, ADLevel tryUsingThisLogLevel) {
        // The superclass fills the snapshot first, and the async exit property is then added to
        // its result.
        SnapshotExitCall snapshotExitCall = super.populateSnapshot(invokedObject, classOfMethod, method, parameterList, exitThrewThis, result, context, reqCtx, mainEctdDataStore, currentExitCall, isExitCall, elapsedTime, anExceptionWasThrown, tryUsingThisLogLevel);
        return AsyncExitPointUtil.addAsyncExitPropertyToSnapshot(snapshotExitCall, txMonitor, context);
    }

    @Override
    public boolean isOpenTelemetrySupportedForFramework() {
        return true;
    }

    @Override
    protected OtelPropagator<Object> provideAppdynamicsPropagator(Object invokedObject, Object[] parameterList, Object result) {
        // Same lookup as getRequest, so the propagator's carrier is the request that the
        // correlation header is also written to.
        Object request = java11ClientReflectorUtils.getRequest(invokedObject, "request", logger);
        return new Java11AsyncHttpRequestOtelPropagator(request, java11ClientReflectorUtils);
    }
}
