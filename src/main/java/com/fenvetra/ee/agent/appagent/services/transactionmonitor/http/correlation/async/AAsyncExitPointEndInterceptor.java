/*
 * Base for interceptors that close an asynchronous exit call when its end point is hit. All of the
 * work runs at method begin. finishTransaction looks up the correlation info stored under the
 * subclass's payload and ends any attached OpenTelemetry span. When the end runs in a different
 * transaction context than the start, it also rebuilds the caller chain and reports
 * business-transaction calls and response time. It then runs the parent's begin and end handling
 * back to back and removes the correlation info in a finally block. Snapshot population reuses the
 * snapshot stored at async start when still in the starting context; otherwise it marks a fresh
 * snapshot as an async end. Subclasses supply the payload, registration info and detail string,
 * and can supply a throwable.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async;

import com.appdynamics.opentelemetry.api.OtelSpan;
import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ADDRegistrationInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFTEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFastTransactionExitPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.BTPerformanceDataHolder;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.sdk.SDKExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.AgentBusinessTransaction;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ComponentLink;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentRequestContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IRequestDataStore;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.spi.IErrorObject;
import com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.boot.IMetricAggregator;
import com.fenvetra.ee.agent.util.log4j.ADLevel;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.scrub.SensitiveDataScrubber;
import com.fenvetra.ee.controller.api.dto.NameValuePair;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.util.clock.ClockUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * This is the superclass of a class of interceptors that handle the ends of async exit calls.
 */
public abstract class AAsyncExitPointEndInterceptor extends AFastTransactionExitPointInterceptor {

    /**
     * Protected so subclasses log through the same logger.
     */
    protected static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.AAsyncExitPointEndInterceptor");
    private static final String NAME = "com.fenvetra.AAsyncExitPointEndInterceptor";
    private static final String DESCRIPTION = "exit.AAsyncExitPointEndInterceptor";
    private static final int ID = FastInterceptorClassRegistry.Id.AAsyncExitPointEndInterceptor.ordinal();

    protected final AsyncExitADDRegistrar asyncExitADDRegistrar;
    protected final SensitiveDataScrubber sensitiveDataScrubber;

    public AAsyncExitPointEndInterceptor(AFTEPConstructorArgs args, AsyncExitADDRegistrar exitADDRegistrar,
                                         SensitiveDataScrubber sensitiveDataScrubber) {
        super(args);
        this.asyncExitADDRegistrar = exitADDRegistrar;
        this.sensitiveDataScrubber = sensitiveDataScrubber;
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
     * The result is handed to the registrar in finishTransaction to obtain the id used to build
     * the caller chain.
     */
    protected abstract ADDRegistrationInfo getADDRegistrationInfo(int transformationId);

    @Override
    protected boolean isMetricsReporter() {
        return true;
    }

    @Override
    protected boolean isHostResolverOnMethodBegin(CurrentExitCall currentExitCall) {
        return true;
    }

    /**
     * Both correlation flags are false and getHeaderCarrier returns null, so this end point
     * injects no correlation header.
     */
    @Override
    protected boolean isTransactionCorrelationOnMethodBegin(int transformationId) {
        return false;
    }

    @Override
    protected boolean isTransactionCorrelationOnMethodEnd(int transformationId) {
        return false;
    }

    @Override
    protected Object getHeaderCarrier(Object invokedObject, Object[] arguments, Object returnValue) {
        return null;
    }

    @Override
    protected void addBackendCallDetailsForSnapshot(CurrentExitCall currentExitCall,
                                                    Object invokedObject, String className, String methodName,
                                                    Object[] paramValues, Throwable thrownException,
                                                    Object returnValue, SnapshotExitCall exitCallDetail) {
    }

    @Override
    protected boolean isResponseTimeAndErrorReporter() {
        return true;
    }

    /**
     * The payload is the lookup key for the async correlation info; a null payload makes
     * finishTransaction return before touching the registry.
     */
    protected abstract Object getPayload(Object invokedObject, Object[] paramValues, Object returnValue, int transformationId);

    @Override
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues, int transformationId) {
        // No return value exists yet at method begin, so null is passed; the whole end handling
        // happens here instead of in onMethodEndTracked.
        finishTransaction(invokedObject, className, methodName, paramValues, null, transformationId);
        return null;
    }

    protected void finishTransaction(Object invokedObject, String className, String methodName,
                                                  Object[] paramValues, Object returnValue, int transformationId) {
        ICurrentTransactionContext ctc = txMonitor.getCurrentTransaction();
        Object payload = getPayload(invokedObject, paramValues, returnValue, transformationId);

        // This early return happens before the try, so nothing is removed from the registry on
        // this path.
        if (payload == null || ctc == null) {
            logger.debug("Returning from async end");
            // either payload is returned as null or transaction context is not initialized, in this case bailout
            return;
        }

        if (logger.isDebugEnabled()) {
            logger.debug("Payload for async start-end-art: " + payload);
        }

        // We should always try to remove the asyncCorrelationInfo from the registry regardless of type of end
        try {
            AsyncExitCorrelationInfo asyncCorrelationInfo = txMonitor.lookupAsyncExitCorrelationInfo(payload);
            // A null id causes the early return below, but the finally block still removes the
            // correlation info.
            Long addId = asyncExitADDRegistrar.getRegisteredIdOrQueueForRegistration(getADDRegistrationInfo(transformationId));

            if (asyncCorrelationInfo == null || addId == null) {
                logger.debug("Returning from async end as either add is null or asyncCorrelationInfo is not available");
                return;
            }

            // Finish the otel span if present, recording the extracted throwable as an error if there is one.
            OtelSpan span = asyncCorrelationInfo.getSpan();
            // The throwable, if any, is recorded on the span before the span is ended.
            if (span != null) {
                logger.debugParams("Ending client span {}", new Object[]{span});
                Throwable throwable = extractThrowable(invokedObject, paramValues);
                if (throwable != null) {
                    logger.debugParams("Client span error recorded {}", new Object[]{throwable});
                    span.recordSpanError(throwable);
                }
                span.endSpan();
            } else {
                logger.trace("No client span to end");
            }

            // Context identity is compared by hashCode: for example, a start recorded under hash
            // 17 and an end running in a context with hash 42 counts as an async hand-off, while
            // equal hashes mean the same context.
            boolean isAsync = ctc.hashCode() != asyncCorrelationInfo.getParentCTCHash();

            /**
             * Using the ADD id, get CallerChain
             */
            if (ctc != null && addId != null && isAsync) {
                List<ComponentLink> chain = AsyncExitPointUtil.getCallerChainWithAddId(txMonitor, addId, ctc);
                ctc.setCallerComponentList(chain);
            }

            //call the super implementation to handle the async end point.
            super.onMethodBeginTracked(invokedObject, className, methodName, paramValues, transformationId);

            /**
             * report BT ART and CPM using ctc, if async hand off
             */
            if (isAsync) {
                // Runs after setCallerComponentList above, so the business-transaction lookup
                // inside sees the rebuilt chain.
                reportADDARTForBT(ctc, asyncCorrelationInfo);
            }

            // extractThrowable is called again rather than reusing the earlier result; with the
            // default implementation both calls return null.
            super.onMethodEndTracked(ctc.getCurrentExitCall(), invokedObject, className, methodName, paramValues,
                    extractThrowable(invokedObject, paramValues), null, transformationId);
            logger.debug("Async end executed successfully");
        }
        finally {
            // Runs on every exit from the try, including the early return and any exception, so
            // each looked-up payload is removed once.
            txMonitor.removeAsyncExitCorrelationInfo(payload);
        }

    }

    /**
     * The default reports no error; subclasses override this to expose a failure so it is recorded
     * on the span and passed to the parent's end handling.
     */
    protected Throwable extractThrowable(Object invokedObject, Object[] paramValues) {
        return null;
    }

    private void reportADDARTForBT(ICurrentTransactionContext ctc, AsyncExitCorrelationInfo asyncCorrelationInfo) {
        // Elapsed time since the async start, for example now 1250 ms minus start 1000 ms gives
        // 250 ms for the response-time aggregator, while calls per minute gets 1.
        long executionTime = ClockUtils.getCurrentTime() - asyncCorrelationInfo.getStartTimeInMS();
        long btId = ctc.getTransactionIdentificationContext().getBtID();
        AgentBusinessTransaction bt = txMonitor.getRemoteRegisteredTransaction(btId,
                ctc.getCallerComponentList());
        // Without a remotely registered transaction or its performance holder, nothing is
        // reported.
        if (bt == null) return;

        BTPerformanceDataHolder perfDataHolder = bt.getPerformanceDataHolder();
        if (perfDataHolder == null) return;

        IMetricAggregator cpmAggr = perfDataHolder.getCallsPerMinAggregator();
        IMetricAggregator artAggr = perfDataHolder.getResponseTimeAggregator();

        if (cpmAggr != null) {
            cpmAggr.report(1L);
        }

        if (artAggr != null) {
            artAggr.report(executionTime);
        }

    }

    @Override
    public void onMethodEndTracked(Object state, Object invokedObject, String className, String methodName,
                                   Object[] paramValues, Throwable thrownException, Object returnValue, int transformationId) {
        // we want to do all the work in begin method
    }

    @Override
    protected SnapshotExitCall populateSnapshot(Object invokedObject, String className, String methodName,
                                                Object[] paramValues, Throwable thrownException, Object returnValue,
                                                ICurrentTransactionContext context, ICurrentRequestContext requestContext,
                                                IRequestDataStore exitCallTracker, CurrentExitCall currentExitCall,
                                                boolean isDBCall, int timeTaken, IErrorObject errorObject, ADLevel logLevel) {


        // Stays 0 unless the exit call is an SDKExitCall, so getPayload receives 0 for other exit
        // calls.
        int transformationId = 0;
        if (currentExitCall instanceof SDKExitCall) {
            transformationId = ((SDKExitCall) currentExitCall).getTransformationId();
        }

        Object payLoad = getPayload(invokedObject, paramValues, returnValue, transformationId);

        AsyncExitCorrelationInfo correlationInfo = txMonitor.lookupAsyncExitCorrelationInfo(payLoad);

        // Same context as the start: the snapshot stored at start is returned (possibly null), the
        // parent's population is skipped, and the time taken is reset to the time elapsed since
        // start.
        if (correlationInfo != null
                && correlationInfo.getParentCTCHash() == txMonitor.getCurrentTransaction().hashCode()) {
            SnapshotExitCall sec = correlationInfo.getSnapshotExitCall();
            if (sec != null) {
                sanitizeSnapshot(sec);
                // Milliseconds since start, narrowed to int.
                int executionTime = (int) (ClockUtils.getCurrentTime() - correlationInfo.getStartTimeInMS());
                sec.setTimeTakenInMillis(executionTime);
            }
            return sec;
        }
        SnapshotExitCall snapshotExitCall = super.populateSnapshot(invokedObject, className, methodName,
                                    paramValues, thrownException, returnValue, context, requestContext,
                                    exitCallTracker, currentExitCall, isDBCall, timeTaken, errorObject, logLevel);

        // A fresh snapshot is marked as an async end only when a payload exists; the sequence
        // counter is copied only when correlation info was found, that is, when it came from
        // another context.
        if (snapshotExitCall != null && payLoad != null) {
            // mark the snapshot exit call as the end of an async exit call
            snapshotExitCall.setDetailString(getSnapshotDetailString(currentExitCall));
            snapshotExitCall.addProperties(AsyncExitPointUtil.ASYNC_EXIT_END_PROPERTY);
            if (correlationInfo != null) {
                snapshotExitCall.setSnapshotSequenceCounter(correlationInfo.getSequenceCounter());
            }
        }

        return snapshotExitCall;
    }

    /**
     * Builds a new property array without entries named "Asynchronous" or valued "AsyncStart", so
     * a reused start snapshot no longer carries the start markers. For example, three properties
     * of which one is named "Asynchronous" leave two.
     */
    private void sanitizeSnapshot(SnapshotExitCall sec) {
        List<NameValuePair> updatedProperties = new ArrayList<NameValuePair>();

        // Remove properties named 'Asynchronous' or with the value 'AsyncStart'
        NameValuePair[] properties = sec.getProperties();

        for (NameValuePair property : properties) {
            if (property.getName().equals("Asynchronous") ||
                    property.getValue().equals("AsyncStart")){
                continue;
            }
            updatedProperties.add(property);
        }
        sec.setProperties(updatedProperties.toArray(new NameValuePair[updatedProperties.size()]));
    }

    /**
     * Provides the detail string set on fresh async-end snapshots in populateSnapshot.
     */
    protected abstract String getSnapshotDetailString(CurrentExitCall currentExitCall);
}
