/*
 * Turns begin and end calls on a CustomExternalCallMarker into one tracked exit call. Each marker
 * is fed through the base interceptor's begin/end hooks under the fixed class name "ExternalCall"
 * and method "invoke". Host resolution and correlation both happen at begin, and the same resolver
 * is handed back for every call. The marker acts as the header carrier, and the correlation header
 * is written onto it. The exit type comes from whichever delegate currently holds a marker, and
 * snapshots get the marker's service display name as detail. endExternalCall takes its tracked
 * state from the marker's getTransactionState(), so it needs the same marker that was passed to
 * beginExternalCall.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.custom.api;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFastTransactionExitPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.api.ApiTransactionDelegate;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.api.CustomExternalCallDelegate;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.api.CustomExternalCallMarker;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.CorrelationEntryHeaderType;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.IFastBackendResolver;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.TransactionCorrelator;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.spi.NoStackTraceThrowable;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IRequestDataStore;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class CustomExternalCallExitInterceptor extends AFastTransactionExitPointInterceptor {

    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.CustomExternalCallExitInterceptor");
    
    private static final String NAME = "com.fenvetra.CustomExternalCallExitInterceptor";
    private static final String DESCRIPTION = "exit.custom.external.Call";
    /**
     * Shared zero-length argument array passed as paramValues on every begin and end call; being
     * empty, it holds no per-call data.
     */
    private static final Object[] paramValues = new Object[0];
    
    private ApiTransactionDelegate apiTransactionDelegate;
    private CustomExternalCallDelegate externalCallDelegate;
    /**
     * Built once in the constructor from the two delegates and returned by getBackendResolver for
     * every call; protected, so subclasses see the same instance.
     */
    protected CustomExternalCallHostResolver backendResolver;
    
    @Inject
    public CustomExternalCallExitInterceptor (ApiTransactionDelegate apiTransactionDelegate, CustomExternalCallDelegate externalCallDelegate) {
        super();
        this.apiTransactionDelegate = apiTransactionDelegate;
        this.externalCallDelegate = externalCallDelegate;
        this.backendResolver = new CustomExternalCallHostResolver(apiTransactionDelegate, externalCallDelegate);
    }
    
    public Object beginExternalCall(CustomExternalCallMarker externalCallMarker) {
        // Starts tracking with the marker as invoked object, fixed class and method names, no
        // arguments and transformation id -1; the result is whatever the base tracker yields for
        // this begin.
        return super.onMethodBeginTracked(externalCallMarker, "ExternalCall", "invoke", paramValues, -1);
    }
    
    public void endExternalCall(CustomExternalCallMarker externalCallMarker, boolean error, String errorDetail) {
        Throwable thrownException = null;
        // A failure is recorded only when error is true, with errorDetail as the message of a
        // NoStackTraceThrowable; error=false with any detail string reports no exception.
        if (error) {
          thrownException = new NoStackTraceThrowable(errorDetail);
        }
        // The tracked state comes from the marker itself and is null when no marker is given; the
        // return value passed on is always null.
        onMethodEndTracked((externalCallMarker == null) ? null : externalCallMarker.getTransactionState(), externalCallMarker, "ExternalCall", "invoke", paramValues, thrownException, null, -1);
    }
    
    @Override
    protected CurrentExitCall createCurrentExitCall(IBTContext btContext, AFastTransactionExitPointInterceptor aFastTransactionExitPointInterceptor, Object invokedObject, String className, String methodName, Object[] paramValues, int transformationId) {
        // Only the interceptor is used to build the exit call; the BT context, invoked object,
        // names, arguments and id are all ignored.
        return new CurrentExitCall(aFastTransactionExitPointInterceptor);
    }
    
    protected boolean isMetricsReporter() {
        return true;
    }
    
    protected boolean isHostResolverOnMethodBegin(CurrentExitCall currentExitCall) {
        return true;
    }
    
    protected IFastBackendResolver getBackendResolver(Object invokedObject, String className, String methodName, Object[] paramValues, Throwable thrownException, Object returnValue, IRequestDataStore context, CurrentExitCall exitCall) {
        return this.backendResolver;
    }
    
    /**
     * Correlation runs at begin for every transformation id and never at end, which matches host
     * resolution also running at begin.
     */
    protected boolean isTransactionCorrelationOnMethodBegin(int transformationId) {
        return true;
    }
    
    protected boolean isTransactionCorrelationOnMethodEnd(int transformationId) {
        return false;
    } 
    
    protected Object getHeaderCarrier(Object invokedObject, Object[] arguments, Object returnValue) {
        // The marker doubles as the header carrier; a null marker is logged at debug level and
        // returned as null, and both paths return the same object.
        CustomExternalCallMarker marker = (CustomExternalCallMarker) invokedObject;
        if (marker == null) {
            logger.debug("invoked object is null, so won't propagate the transaction context");
            return marker;
        }
        return marker;
    }
    
    protected String produceCorrelationHeader(ICurrentTransactionContext context, Object carrier) {
        // Without a transaction context, the disabling header from TransactionCorrelator is
        // returned instead of a real one.
        if (context == null) {
          return TransactionCorrelator.getDisablingCorrelationHeader();
        }
        CustomExternalCallMarker marker = (CustomExternalCallMarker) carrier;
        // Duplicate chains are skipped only for asynchronous markers: isSynchronous() false gives
        // skipDupChains true, and true gives false.
        boolean skipDupChains = !marker.isSynchronous();
        // The header uses the current exit call's component id and exit component, the context's
        // correlated exit call counter, the STRING header type and the global transaction
        // monitor's config channel.
        String txnHeader = TransactionCorrelator.getCorrelationHeader(context, getExitPointType(), getExitPointName(), context
            .getCurrentExitCall().getComponentID(), context.getCorrelatedExitCallCounter(), skipDupChains, false, context
            .getCurrentExitCall().getExitComponent(), false, CorrelationEntryHeaderType.STRING, TransactionMonitoringService
            .getTransactionMonitor().getConfigChannel());
        return txnHeader;
    }
            
    protected void setHeaderOnCarrier(Object carrier, String headerName, String headerValue) {
        // Only the header named singularityheader is stored on the marker; every other header name
        // is ignored.
        if (!("singularityheader".equals(headerName))) {
          return;
        }
        CustomExternalCallMarker marker = (CustomExternalCallMarker) carrier;
        marker.setTransactionHeader(headerValue);
    }
    
    protected void addBackendCallDetailsForSnapshot(CurrentExitCall currentExitCall, Object invokedObject, String className, String methodName, Object[] paramValues, Throwable thrownException, Object returnValue, SnapshotExitCall exitCallDetail) {
        CustomExternalCallMarker marker = (CustomExternalCallMarker) invokedObject;
        // A null marker leaves the snapshot's detail string untouched; otherwise the detail string
        // is set to the marker's invoked service display name.
        if (marker != null) {
            exitCallDetail.setDetailString(marker.getInvokedServiceDisplayName());
        }
    }
    
    @Override
    protected TransactionExitPointType getExitPointType() {
        // The API transaction delegate's current marker wins; the external call delegate is asked
        // only when the first has none, and with neither the type falls back to CUSTOM.
        CustomExternalCallMarker marker = apiTransactionDelegate.getCurrentExternalCallMarker();
        if (marker == null) {
            marker = externalCallDelegate.getCurrentExternalCallMarker();
        }
        TransactionExitPointType type;
        if (marker == null) {
            type = TransactionExitPointType.CUSTOM;
        } else {
            type = marker.getExitPointType();
        }
        return type;
    }
    
    public int getInterceptorId() {
        // Fixed id 0 for every instance, including the async subclass, which does not override it.
        return 0;
    }
    
    public String getName() {
        return NAME;
    }
    
    public String getDescription() {
        return DESCRIPTION;
    }
}
