/*
 * Abstract base for interceptors on outgoing Micronaut HTTP calls, adding async exit-call handling
 * to the generic HTTP correlation interceptor. Subclasses supply only getRequestWrapper.
 * getRequest unwraps the result through the request reflector, and that request is used both to
 * read host and port and as the carrier that receives the correlation header. On method begin, and
 * again when the header is produced, the Micronaut async exit id is looked up from the registrar,
 * or queued for registration. After the superclass builds the snapshot, an async exit property is
 * added to it.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.micronaut;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ADDRegistrationInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFTEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentExitCall;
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
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.scrub.SensitiveDataScrubber;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

import java.util.List;

import javax.annotation.Nullable;

abstract class AMicronautHttpExitInterceptor extends
        AHTTPCorrelationInterceptor {
    private final MicronautHttpRequestReflector requestReflector;
    private final AsyncExitADDRegistrar asyncExitADDRegistrar;
    /**
     * Fetched once from the registry at construction; every id lookup in this class passes this
     * same object.
     */
    private final ADDRegistrationInfo micronautADDRegInfo;
    private final IADLogger logger;

    protected AMicronautHttpExitInterceptor(AFTEPConstructorArgs args,
            AsyncExitADDRegInfoRegistry exitADDRegInfoRegistry,
            AsyncExitADDRegistrar exitADDRegistrar,
            MicronautHttpRequestReflector requestReflector,
            SensitiveDataScrubber sensitiveDataScrubber, IADLogger logger) {
        super(args, sensitiveDataScrubber);

        asyncExitADDRegistrar = exitADDRegistrar;
        this.micronautADDRegInfo = exitADDRegInfoRegistry
                .getMicronautADDInfo();
        this.requestReflector = requestReflector;
        this.logger = logger;
    }

    @Override
    public Object onMethodBeginTracked(Object invokedObject, String className,
            String methodName, Object[] paramValues, int transformationId) {
        // The id may come back null. The result, null included, goes to AsyncExitPointUtil before
        // the superclass starts tracking, so this step always comes before the generic begin
        // logic.
        Long addId = asyncExitADDRegistrar
                .getRegisteredIdOrQueueForRegistration(micronautADDRegInfo);
        AsyncExitPointUtil.removeAsyncExitInfoIfNullAddId(addId, txMonitor);
        return super.onMethodBeginTracked(invokedObject, className, methodName,
                paramValues, transformationId);
    }

    @Override
    protected HTTPHost getHostAndPortInfo(Object invokedObject,
            String className, String methodName, Object[] paramValues) {
        // Host and port are read from the unwrapped request, not from the wrapper that subclasses
        // return.
        Object request = getRequest(invokedObject, paramValues);
        return requestReflector.createHttpHost(request);
    }

    @Override
    protected SnapshotExitCall populateSnapshot(Object invokedObject,
            String className, String methodName, Object[] paramValues,
            Throwable thrownException, Object returnValue,
            ICurrentTransactionContext context, ICurrentRequestContext requestContext,
            IRequestDataStore exitCallTracker, CurrentExitCall currentExitCall,
            boolean isDBCall, int timeTaken, IErrorObject errorObject,
            ADLevel logLevel) {
        SnapshotExitCall snapshotExitCall = super.populateSnapshot(
                invokedObject, className, methodName, paramValues,
                thrownException, returnValue, context, requestContext,
                exitCallTracker, currentExitCall, isDBCall, timeTaken,
                errorObject, logLevel);
        // The superclass fills the snapshot first, and the async property is then added to that
        // result, which is what this method returns.
        return AsyncExitPointUtil.addAsyncExitPropertyToSnapshot(snapshotExitCall, txMonitor, context);
    }

    /**
     * Subclasses locate the request wrapper from the invoked object or the parameters; getRequest
     * then unwraps it through the reflector.
     */
    protected abstract Object getRequestWrapper(Object invokedObject,
            Object[] paramValues);

    @Override
    protected Object getHeaderCarrier(Object invokedObject, Object[] paramValues, Object returnValue) {
        // The carrier is the same unwrapped request used for host lookup, and returnValue is
        // ignored, so the header is placed on the outgoing request.
        return getRequest(invokedObject, paramValues);
    }

    @Override
    protected String produceCorrelationHeader(@Nullable ICurrentTransactionContext context) {
        // The id is looked up again here instead of reusing the one from onMethodBeginTracked, so
        // a registration completed in between is picked up.
        Long addId = asyncExitADDRegistrar
                .getRegisteredIdOrQueueForRegistration(micronautADDRegInfo);
        List<ComponentLink> chain = AsyncExitPointUtil.getCallerChainWithAddId(txMonitor, addId,
                context);
        TransactionExitPointType exitPointType = getExitPointType();
        String exitPointTypeString = getExitPointName();
        // The header is built from the caller chain, this interceptor's exit point type and name,
        // and the transaction monitor's correlator.
        String header = AsyncExitPointUtil.getAsyncCorrelationHeader(logger, txMonitor,
                context, txMonitor.getTxCorrelator(), chain, exitPointType,
                exitPointTypeString, false);
        return header;
    }

    @Override
    protected void setHeaderOnCarrier(Object carrier, String headerName,
            String headerValue) {
        // Writing the header goes through the reflector, which receives the carrier only as a
        // plain Object.
        requestReflector.addHeader(carrier, headerName, headerValue);
    }

    private Object getRequest(Object invokedObject, Object[] paramValues) {
        // The wrapper comes from the subclass hook and is unwrapped here, so every caller in this
        // class sees the underlying request.
        Object requestWrapper = getRequestWrapper(invokedObject, paramValues);
        // Get underlying request from the request wrapper
        return requestReflector.getRequestFromWrapper(requestWrapper);
    }
}
