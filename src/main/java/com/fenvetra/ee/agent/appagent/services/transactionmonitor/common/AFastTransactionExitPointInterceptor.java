/*
 * Base class for interceptors placed around an application's outgoing calls (exit calls). It
 * tracks each call from start to end, names its backend, writes correlation headers and reports
 * timing, errors and snapshot data. onMethodBeginTracked runs before the intercepted method. It
 * creates or reuses a CurrentExitCall stored on the thread's transaction context, or else on its
 * request context, and returns that exit call only when this invocation created it.
 * onMethodEndTracked receives that return value as its state, so only the originating invocation
 * ends the exit call, reports it, clears it from the context and ends its OpenTelemetry span.
 * Subclasses supply the framework-specific hooks: exit call creation, backend resolver, header
 * carrier, exit point type, and where host resolution and correlation happen.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.appdynamics.opentelemetry.NoopOtelSDK;
import com.appdynamics.opentelemetry.api.NoOpPropagator;
import com.appdynamics.opentelemetry.api.OtelPropagator;
import com.appdynamics.opentelemetry.api.OtelSdk;
import com.appdynamics.opentelemetry.api.OtelSpan;
import com.appdynamics.opentelemetry.api.OtelSpanAttribute;
import com.appdynamics.opentelemetry.context.propagation.OtelTraceContextProvider;
import com.fenvetra.ee.agent.appagent.boot.heapcount.AHeapCounter;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.kernel.LifeCycleManager;
import com.fenvetra.ee.agent.appagent.kernel.ServiceComponent;
import com.fenvetra.ee.agent.appagent.kernel.config.opentelemetry.AppdOpenTelemetryConfiguration;
import com.fenvetra.ee.agent.appagent.services.ThreadLocalManager;
import com.fenvetra.ee.agent.appagent.services.analytics.IAnalyticsCollector;
import com.fenvetra.ee.agent.appagent.services.bciengine.AFastTrackedMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.findentrypoint.FindEntryPointConfiguration;
import com.fenvetra.ee.agent.appagent.services.findentrypoint.FindEntryPointEventChannel;
import com.fenvetra.ee.agent.appagent.services.snapshot.callstack.BasicCallGraphGenerator;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.IFastBackendResolver;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.tracing.TraceContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.tracing.TraceContextConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.ErrorObjectFactory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum.EUMContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.exitpoint.CustomCurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.HTTPHost;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.cache.ResultSetTracker;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netviz.ISocketInfoExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netviz.NetVizExitNotificationHandler;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.network.socketevents.SocketEventManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.AgentBusinessTransaction;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ComponentLink;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentRequestContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IHeapAllocationTracer;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IHeapCountController;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IRequestDataStore;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ITransactionContinuationInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.spi.ICurrentTransactionContextBase;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.spi.IErrorObject;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.transientoperations.TransientBTDiscoveryOperationsHandler;
import com.fenvetra.ee.agent.util.log4j.ADLevel;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.transactionmonitor.EntryExitPointTypeUtils;
import com.fenvetra.ee.agent.util.transactionmonitor.EntryExitPointTypeUtilsHelper;
import com.fenvetra.ee.controller.api.dto.NameValuePair;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.ee.util.clock.ClockUtilsHelper;
import com.fenvetra.ee.util.enums.EnumHelper;
import com.fenvetra.ee.util.string.StringOperations;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

/**
 * Concrete interceptors must implement the abstract hooks. They can override the protected
 * defaults, which mostly turn features off: no OpenTelemetry support, no async behaviour, no
 * header writing and no custom exit point id.
 */
public abstract class AFastTransactionExitPointInterceptor extends AFastTrackedMethodInterceptor {
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.AFastTransactionExitPointInterceptor");
    /**
     * Static, so every interceptor instance shares one generator for the transient and
     * find-entry-point stack trace reports in onMethodBeginTracked.
     */
    private static final BasicCallGraphGenerator basicCallGraphGenerator = new BasicCallGraphGenerator();

    protected final static int DEFAULT_TRANSFORMATION_ID = -1;

    /**
     * Separator placed between the context and the method environment in the trace and error log
     * messages below.
     */
    private static final String ENV = "< env > ";
    /**
     * Obtained from TransactionMonitoringService in both constructors. Every configuration,
     * snapshot, error and metric reporter lookup goes through it.
     */
    protected final TransactionMonitor txMonitor;
    /**
     * Read on every begin, end and analytics call to extract or create the thread's IBTContext. It
     * is null only when the default constructor finds no injector.
     */
    protected final ThreadLocalManager threadLocalManager;
    protected final TraceContextConfiguration traceContextConfiguration;
    private final TransientBTDiscoveryOperationsHandler transientBTOpHandler;
    private final NetVizExitNotificationHandler netVizExitNotificationHandler;
    private final SocketEventManager socketEventManager;
    /**
     * Never assigned null by the constructors in the no-injector case: it falls back to
     * NoopOtelSDK.INSTANCE, so span calls need no null check.
     */
    protected final OtelSdk otelSdk;
    /**
     * Null without an injector. isOpentelemetryTracingEnabled checks it for null, so the
     * OpenTelemetry paths then stay off.
     */
    protected final AppdOpenTelemetryConfiguration otelConfiguration;
    /**
     * Null without an injector. onMethodBeginTracked checks it before reporting find-entry-point
     * stack traces, and that reporting also needs isRunning() to be true.
     */
    private final FindEntryPointConfiguration findEntryPointConfiguration;
    private final FindEntryPointEventChannel findEntryPointEventChannel;

    /**
     * Sentinel returned by the default getCustomExitPointId. hasCustomExitPoint treats any other
     * value as a registered custom exit point, which selects the OOTB custom reporting paths in
     * reportTimeTaken.
     */
    protected final static long NO_CUSTOM_EXIT_POINT = -1;

    /**
     * Looks up every collaborator through LifeCycleManager's injector. With no injector, each
     * collaborator field is null except otelSdk, which becomes the no-op SDK.
     */
    public AFastTransactionExitPointInterceptor() {
        this.txMonitor = TransactionMonitoringService.getTransactionMonitor();
        if (LifeCycleManager.getInjector() != null) {
            this.netVizExitNotificationHandler = LifeCycleManager.getInjector().netVizExitNotificationHandler();
            this.threadLocalManager = LifeCycleManager.getInjector().getThreadLocalManager();
            this.transientBTOpHandler = LifeCycleManager.getInjector().getTransientBTDiscoveryOperationsHandler();
            this.socketEventManager = LifeCycleManager.getInjector().socketEventManager();
            this.traceContextConfiguration = LifeCycleManager.getInjector().getTraceContextConfiguration();
            this.otelSdk = LifeCycleManager.getInjector().getOpenTelemetryModule().getOtelSdk();
            this.otelConfiguration = LifeCycleManager.getInjector().getAppdOpenTelemetryConfiguration();
            this.findEntryPointConfiguration = LifeCycleManager.getInjector().findEntryPointReporter();
            this.findEntryPointEventChannel = LifeCycleManager.getInjector().getFindEntryPointEventChannel();
        } else {
            logger.error("LifeCycleManager.getInjector() is null, setting netVizExitNotificationHandler and threadLocalManager as null.");
            this.netVizExitNotificationHandler = null;
            this.threadLocalManager = null;
            this.transientBTOpHandler = null;
            this.socketEventManager = null;
            this.traceContextConfiguration = null;
            // The no-op SDK stands in so that code calling otelSdk does not have to branch on a
            // missing injector.
            this.otelSdk = NoopOtelSDK.INSTANCE;
            this.otelConfiguration = null;
            this.findEntryPointConfiguration = null;
            this.findEntryPointEventChannel = null;
        }
    }

    /**
     * Takes the collaborators from the given arguments instead of looking them up through the injector.
     */
    public AFastTransactionExitPointInterceptor(AFTEPConstructorArgs constructorArgs) {
        // The monitoring collaborators come from the argument object. The OpenTelemetry and
        // find-entry-point ones are still looked up through the injector below, with the same
        // no-op and null fallbacks as the default constructor.
        this.txMonitor = constructorArgs.getTransactionMonitor();
        this.transientBTOpHandler = constructorArgs.getTransientBTOpHandler();
        this.netVizExitNotificationHandler = constructorArgs.getNetVizExitNotificationHandler();
        this.threadLocalManager = constructorArgs.getThreadLocalManager();
        this.socketEventManager = constructorArgs.getSocketEventManager();
        this.traceContextConfiguration = constructorArgs.getTraceContextConfiguration();
        ServiceComponent serviceComponent = LifeCycleManager.getInjector();
        if (serviceComponent != null) {
            this.otelSdk = serviceComponent.getOpenTelemetryModule().getOtelSdk();
            this.otelConfiguration = serviceComponent.getAppdOpenTelemetryConfiguration();
            this.findEntryPointConfiguration = serviceComponent.findEntryPointReporter();
            this.findEntryPointEventChannel = serviceComponent.getFindEntryPointEventChannel();
        } else {
            // no injector available
            this.otelSdk = NoopOtelSDK.INSTANCE;
            this.otelConfiguration = null;
            this.findEntryPointConfiguration = null;
            this.findEntryPointEventChannel = null;
        }
    }

    /**
     * Null-safe: returns false when there is no configuration, as happens without an injector.
     */
    protected boolean isOpentelemetryTracingEnabled() {
        return this.otelConfiguration != null && this.otelConfiguration.isTracingEnabled();
    }

    /*
     * Override in individual interceptors if the framework is supported by OpenTelemetry
     */
    public boolean isOpenTelemetrySupportedForFramework() {
        return false;
    }

    /**
     * Both the global tracing switch and framework support must be on. Every span operation in
     * this class checks this first.
     */
    public boolean isOpenTelemetryEnabled() {
        return isOpentelemetryTracingEnabled() && isOpenTelemetrySupportedForFramework();
    }

    /**
     * Called from onMethodBeginTracked only for the invocation that created the exit call. The new
     * span's parent is the OpenTelemetry span held by the continuation info, or none when that
     * info is null. The span is stored on the transaction identification context so the exit start
     * can use it to set correlation data.
     */
    protected void createOutgoingSpan(Object invokedObject, String className, String methodName,
                                        Object[] paramValues, int transformationId,
                                        CurrentExitCall currentExitCall, IBTContext btContext,
                                        ITransactionContinuationInfo correlationInfo) {
        if (!isOpenTelemetryEnabled()) {
            return;
        }

        OtelTraceContextProvider contextProvider = provideAppdynamicsTraceContextProvider(
                                                        invokedObject, className, methodName, paramValues,
                                                        transformationId, currentExitCall);

        OtelSpan otelSpan;
        // The continuation info comes from getTransactionContinuationInfo. When it is present, its
        // span becomes the parent of the outgoing span.
        if (correlationInfo != null) {
            otelSpan = otelSdk.createOutgoingSpan(contextProvider, correlationInfo.getOtelSpan());
        } else {
            otelSpan = otelSdk.createOutgoingSpan(contextProvider, null);
        }

        //to set on transactioncontext so that it can set correlationid; a request context alone has none
        ICurrentTransactionContext ctContext = btContext.getCurrentTransaction();
        if (ctContext != null) {
            TransactionIdentificationContext tic = ctContext.getTransactionIdentificationContext();
            logger.debug("setting otel span in tic, later used to set correlationInfo at exitstart");
            tic.setOtelSpan(otelSpan);
        }
    }

    /*
     * Override in individual interceptors which support MQ
     */
    protected boolean isFrameworkMQ() {
        return false;
    }

    /**
     * Provide a OpenTelemetryTraceContextProvider with all the values that are to be set on the traceContext
     * such as the span name, the propagator and the span attributes
     */
    protected OtelTraceContextProvider provideAppdynamicsTraceContextProvider(
                                Object invokedObject, String className, String methodName,
                                Object[] paramValues, int transformationId, CurrentExitCall currentExitCall) {
        String spanName = getSpanName(currentExitCall, className, methodName, paramValues);
        OtelPropagator propagator = provideAppdynamicsPropagator(invokedObject, paramValues, null);

        return otelSdk.createOtelTraceContextProvider(spanName, propagator,
                    provideAppdynamicsSpanAttributes(invokedObject, paramValues, currentExitCall), isFrameworkMQ());
    }

    /**
     * Override in individual agent code to generate a meaningful name for the outgoing span
     */
    protected String getSpanName(CurrentExitCall currentExitCall, String className, String methodName, Object[] paramValues) {
        String spanName = generateSpanNameFromExitCall(currentExitCall);
        if (StringOperations.isNotEmpty(spanName)) {
            return spanName;
        } else {
            logger.trace("Host not found. Using a default className:methodName span name");
        }
        return className + ":" + methodName;
    }

    /**
     * Default returns an empty string, which makes getSpanName use the className:methodName
     * fallback.
     */
    protected String generateSpanNameFromExitCall(CurrentExitCall currentExitCall) {
        return "";
    }

    /**
     * Default no-op propagator: no OpenTelemetry context is injected into the outgoing call unless
     * a subclass overrides this.
     */
    protected OtelPropagator<Object> provideAppdynamicsPropagator(Object invokedObject, Object[] paramValues, Object returnValue) {
        return NoOpPropagator.INSTANCE;
    }

    /**
     * Returns a new mutable list on each call, so a subclass may add attributes to it.
     */
    protected List<OtelSpanAttribute> provideAppdynamicsSpanAttributes(Object invokedObject, Object[] paramValues, CurrentExitCall currentExitCall) {
        return new ArrayList<>();
    }

    // Override in individual agent code to provide an http method
    protected String getHttpMethod(Object invokedObject, Object[] paramValues) {
        return "GET";
    }

    // Override in individual agent code to provide a host and port
    protected HTTPHost getHostAndPortInfo(Object invokedObject, String className, String methodName, Object[] paramValues) {
        return null;
    }

    /**
     * With subclass overriding if necessary
     */
    protected String provideCorrelationHeader() {
        return null;
    }

    /**
     * Only synchronous interceptors record the exception on the current span. For async
     * interceptors endSpan only pops the span, so nothing is recorded on it here.
     */
    protected void recordSpanError(Throwable thrownException) {
        if (isOpenTelemetryEnabled() && !isAsync()) {
            otelSdk.recordSpanError(thrownException);
        }
    }

    /**
     * Picks how the span is closed: async interceptors pop it from the SDK's stack, MQ
     * interceptors end a producer span, and all others end a client span.
     */
    private void endSpan() {
        if (isOpenTelemetryEnabled()) {
            if (isAsync()) {
                otelSdk.popSpan();
            } else if (isFrameworkMQ()) {
                otelSdk.endProducerSpan();
            } else {
                otelSdk.endClientSpan();
            }
        }
    }

    /**
     * These three flags tell the instrumentation engine to pass parameters to begin, to call
     * onMethodEndTracked, and to pass the return value to it. The whole begin/end pairing depends
     * on them.
     */
    public boolean shouldPassParamsToOnMethodBegin() {
        return true;
    }

    @Override
    public boolean shouldCallOnMethodEnd() {
        return true;
    }

    public boolean shouldPassReturnValueToOnMethodEnd() {
        return true;
    }

    /**
     * Returns the CurrentExitCall only when this invocation created it, and null otherwise,
     * including nested calls, skipped calls and failures before creation. The engine hands this
     * value back as the state argument of onMethodEndTracked. There it decides which invocation
     * ends the exit call, and whether a span is ended.
     */
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues, int transformationId) {
        // Log levels are read once so the many logging branches below do not query the logger
        // repeatedly.
        boolean debugEnabled = logger.isDebugEnabled();
        boolean traceEnabled = logger.isTraceEnabled();

        logTraceOnMethodBegin(invokedObject, className, methodName, transformationId, traceEnabled);
        // Obtains the thread's BT context, creating it when absent, so the rest of the method can
        // assume a non-null btContext.
        IBTContext btContext = this.threadLocalManager.heavyDutyExtractOrCreateBTContext();
        ICurrentTransactionContext ctContext = btContext.getCurrentTransaction();
        ICurrentRequestContext requestContext = btContext.getCurrentRequestContext();

        // An exit call with neither a transaction nor a request context may be reported as a
        // transient stack trace. This reporting is skipped while the thread is already inside a
        // transient BT.
        if (!btContext.isInsideTransientBT()) {
            UninstrumentedCodeUtils.reportTransientStackTraceIfEnabled(
                    ctContext == null && requestContext == null,
                    transientBTOpHandler, basicCallGraphGenerator,
                    getExitPointName(), getExitPointType());
        }

        // Find-entry-point reporting runs whatever the context state is, as long as the feature is
        // configured and running.
        if (findEntryPointConfiguration != null && findEntryPointConfiguration.isRunning()) {
            HTTPHost hostAndPortInfo = getHostAndPortInfo(invokedObject, className, methodName, paramValues);
            UninstrumentedCodeUtils.reportTransientStackTraceIfFEPEnabled(findEntryPointEventChannel,
                    basicCallGraphGenerator,
                    getExitPointName(), getExitPointType(), hostAndPortInfo);
        }

        // No transaction, and either no request or a request created by a service endpoint: no
        // exit call is tracked. A correlation header may still be written with a null context, but
        // only when downstream transaction detection is disabled and correlation is not disabled
        // for this exit point. Returning null makes onMethodEndTracked treat the invocation as
        // non-originating.
        if (ctContext == null && (requestContext == null || requestContext.isCreatedByServiceEndpoint())) {
            if (isTransactionCorrelationOnMethodBegin(transformationId)) {
                if (txMonitor.isDownstreamTransactionDetectionDisabled() &&
                        !txMonitor.getExitCallMonitoringConfig().disableCorrelation(getExitPointType(), getExitPointName(), null)) {
                    propagateTransactionContext(invokedObject, className, methodName, paramValues, null, null, null, transformationId);
                }
            }
            logRequestStackIfEnabled();
            logDebugContextAreNull(className, methodName, debugEnabled);
            return null;
        }

        // Stays null unless this invocation creates the exit call. That is what separates the
        // originating call from nested ones at method end.
        Object methodContext = null;
        // Checked after the transient and find-entry-point reporting, so those reports still
        // happen for exit points with monitoring disabled.
        if (disableMonitoring(ctContext)) {
            logger.debug("onMethodBeginTracked exiting because monitoring is disabled");
            return null;
        }
        try {
            boolean firstInChainExitCall = false;
            // Prefers the transaction context. Reaching here with ctContext null means a request
            // context exists that was not created by a service endpoint.
            IRequestDataStore exitCallTracker = ctContext;
            if (ctContext == null) {
                exitCallTracker = requestContext;
            }
            CurrentExitCall currentExitCall = exitCallTracker.getCurrentExitCall();
            // An exit call already on the tracker means an outer intercepted method is still
            // running for this request. The nested invocation then reuses that exit call and does
            // not create its own.
            if (currentExitCall == null) {
                // The subclass builds the exit call and may return null, in which case the call is
                // not tracked.
                currentExitCall = createCurrentExitCall(btContext, this, invokedObject, className, methodName, paramValues, transformationId);

                logTraceFirstInChain(invokedObject, className, methodName, paramValues, traceEnabled, ctContext, currentExitCall);

                if (currentExitCall == null) {
                    logger.debug("onMethodBeginTracked exiting because could not create currentExitCall");
                    return null;
                }

                //The Current ExitCall is set in the async local storage before it is set
                //on the transaction context.
                boolean netvizEnabled = socketEventManager != null && socketEventManager.isEnabled();
                if (netvizEnabled) {
                    if (LifeCycleManager.getInjector() != null)
                        LifeCycleManager.getInjector().getAsyncLocalStorageManager().setCurrentExitCall(currentExitCall);
                }

                // The exit call becomes the tracker's current exit call and is returned as
                // methodContext. That marks this invocation as first in chain for the counter, the
                // snapshot sample and span creation below.
                exitCallTracker.setCurrentExitCall(currentExitCall);
                firstInChainExitCall = true;
                methodContext = currentExitCall;

                // Registration for network visibility happens only after the exit call is on both
                // the async local storage and the tracker.
                if (netvizEnabled) {
                    socketEventManager.registerExitForNetviz();
                }

            } else {
                logTraceTransactionContext(invokedObject, className, methodName, paramValues, traceEnabled, ctContext);
            }
            // Subclasses choose whether the backend is resolved at begin, here, or at end in
            // onMethodEndTracked.
            if (isHostResolverOnMethodBegin(currentExitCall)) {
                if (debugEnabled) {
                    logger.debug("hostResolver=true, compId=" + currentExitCall.getComponentID());
                }

                // Resolves only when no component id or exit call info is set yet. A nested
                // invocation may resolve an exit call made by an outer one, unless that exit call
                // is a CustomCurrentExitCall.
                if (currentExitCall.getComponentID() == null && currentExitCall.getExitCallInfo() == null && isFirstInChainOrNotCustomExitCall(currentExitCall, firstInChainExitCall)) {
                    //Flag below passed as null to avoid Host Decoration for onMethodBegin.
                    boolean validHost = identifyBackend(currentExitCall, invokedObject, className, methodName, paramValues, null, null, ctContext);
                    // No valid host: the call is treated as a transient backend. Correlation may
                    // still be set up, but the exit call is removed from the tracker and null is
                    // returned. onMethodEndTracked then finds no exit call and returns early.
                    if (!validHost) {
                        //Host is not valid. Consider this a transient backend call, so setup
                        //correlation if it is enabled.
                        if (isTransactionCorrelationOnMethodBegin(transformationId)) {
                            setupCorrelation(ctContext, currentExitCall, invokedObject, className, methodName,
                                    paramValues, null, null, transformationId, btContext.isDoNotPropagate());
                        }
                        exitCallTracker.setCurrentExitCall(null);

                        if (debugEnabled) {
                            logger.debug("onMethodBeginTracked exiting because not validHost");
                        }
                        return null;
                    }
                }
                // Socket-level exit calls are handed to the network visibility handler once their
                // backend is known.
                if (currentExitCall instanceof ISocketInfoExitCall) {
                    netVizExitNotificationHandler.registerExitCall((ISocketInfoExitCall) currentExitCall);
                }
            }
            // The counter orders exit calls within the transaction or request. It is incremented
            // unless the interceptor is synchronous and isSyncExitEnd is true, in which case the
            // current value is reused. Example: with the counter at 3, an async call gets 4, while
            // a sync call whose exit end completes it gets 3.
            if (firstInChainExitCall) {
                int correlatedExitCallCount = exitCallTracker.getCorrelatedExitCallCounter();
                if (isAsync() || (!isAsync() && !isSyncExitEnd())) {
                    correlatedExitCallCount = exitCallTracker.incrementAndGetExitCallCounter();
                }
                currentExitCall.setExitCallCounter(correlatedExitCallCount);
                // A snapshot sample at exit begin needs a transaction context with snapshots on, a
                // call that is not high volume, and a per-transaction exit call limit that has not
                // been reached.
                if (ctContext != null && ctContext.isSnapshotEnabled()
                        && !currentExitCall.isHighVolume() && !ctContext.isExitCallLimitReached()) {
                    txMonitor.getSnapshotService().collectSampleForExitCallBegin(ctContext, getExitPointType(), currentExitCall);
                }
            }
            // Correlation runs for nested invocations too. setupCorrelation marks the exit call as
            // propagated, so the headers are written at most once per exit call.
            if (isTransactionCorrelationOnMethodBegin(transformationId)) {
                setupCorrelation(ctContext, currentExitCall, invokedObject, className, methodName,
                        paramValues, null, null, transformationId, btContext.isDoNotPropagate());
            }
            // Only the invocation that created the exit call opens a span. This matches endSpan at
            // method end, which runs only when state is non-null.
            if (methodContext != null) {
                createOutgoingSpan(invokedObject, className, methodName, paramValues,
                                    transformationId, currentExitCall, btContext, getTransactionContinuationInfo(btContext));
            }
            if (debugEnabled) {
                logger.debug("Exit call set to " + currentExitCall);
            }
        } catch (Throwable e) {
            logger.error("Error in onMethodBeginTracked for exit call  "
                            + MethodExecutionEnvironment.toString(invokedObject, className, methodName, paramValues, null, null)
                            + " of the type " + getExitPointType() + ", Current TC : " + ctContext,
                    e);
        }
        logTraceOnMethodBeginExiting(traceEnabled, methodContext);
        return methodContext;
    }

    /**
     * Override to return true when a synchronous exit call is completed at exit end;
     * the exit call counter is then not incremented when the exit call begins.
     */
    protected boolean isSyncExitEnd() {
        return false;
    }

    /**
     * Picks the parent for the outgoing span: the in-process correlation info, or else the current
     * transaction's identification context. Null means the span gets no parent.
     */
    private ITransactionContinuationInfo getTransactionContinuationInfo(IBTContext btContext) {
        ITransactionContinuationInfo correlationInfo = btContext.getInProcessCorrelationInfo();

        if (correlationInfo == null) {
            ICurrentTransactionContext ctContext = btContext.getCurrentTransaction();
            if (ctContext != null) {
                correlationInfo = ctContext.getTransactionIdentificationContext();
            }
        }
        if (correlationInfo == null) {
            logger.debug("returning ContinuationInfo is null, not able to propagate otelSpan correctly");
        }
        return correlationInfo;
    }

    private void logTraceOnMethodBeginExiting(boolean traceEnabled, Object methodContext) {
        if (traceEnabled) {
            logger.trace("onMethodBeginTracked exiting normally with methodContext " + methodContext);
        }
    }

    private void logTraceTransactionContext(Object invokedObject, String className, String methodName, Object[] paramValues, boolean traceEnabled, ICurrentTransactionContext ctContext) {
        if (traceEnabled) {
            logger.trace("** TEXP Nested : Begin Context > " + ctContext
                    + ENV + MethodExecutionEnvironment.toString(invokedObject, className, methodName, paramValues, null, null) + "<");
        }
    }

    private void logTraceFirstInChain(Object invokedObject, String className, String methodName, Object[] paramValues, boolean traceEnabled, ICurrentTransactionContext context, CurrentExitCall currentExitCall) {
        if (traceEnabled) {
            logger.trace("## TEXP First in chain: Begin Context > " + context
                    + ENV + MethodExecutionEnvironment.toString(invokedObject, className, methodName, paramValues, null, null) + "<"
                    + " + Created Exit Call " + currentExitCall);
        }
    }

    private void logTraceOnMethodBegin(Object invokedObject, String className, String methodName, int transformationId, boolean traceEnabled) {
        if (traceEnabled) {
            logger.trace("onMethodBeginTracked entered for invoked object "
                            + ((invokedObject != null) ? invokedObject.toString() : "null")
                            + " className " + className
                            + "method name " + methodName
                            + " transformationId " + Integer.toString(transformationId)
            );
        }
    }

    /**
     * Returns false only for a CustomCurrentExitCall that this invocation did not create. A nested
     * custom call therefore never resolves the backend of an exit call created elsewhere.
     */
    private boolean isFirstInChainOrNotCustomExitCall(CurrentExitCall currentExitCall, boolean isFirstInChainExitCall) {
        return isFirstInChainExitCall || !(currentExitCall instanceof CustomCurrentExitCall);
    }

    /**
     * Receives this interceptor as an argument. A null return makes onMethodBeginTracked skip
     * tracking for this call.
     */
    protected abstract CurrentExitCall createCurrentExitCall(IBTContext btContext, AFastTransactionExitPointInterceptor abstractFastGenericExitPointInterceptor, Object invokedObject, String className, String methodName, Object[] paramValues, int transformationId);

    /**
     * Writes correlation data once per exit call. It returns early when correlation is disabled
     * for this exit point, when the BT asks not to propagate, or when the exit call has already
     * propagated. The order below matters: the disable-propagation flag is set before the header
     * is produced, and the propagated flag is set after all headers are written.
     */
    private void setupCorrelation(
            ICurrentTransactionContext context,
            CurrentExitCall currentExitCall,
            Object invokedObject,
            String className,
            String methodName,
            Object[] paramValues,
            Throwable thrownException,
            Object returnValue,
            int transformationId,
            boolean isDoNotPropagate) {
        if (txMonitor.getExitCallMonitoringConfig().disableCorrelation(getExitPointType(), getExitPointName(), currentExitCall) ||
                isDoNotPropagate || currentExitCall.hasPropogatedContext()) {
            return;
        }
        // An exit call without a resolved component id is flagged to disable propagation before
        // the correlation header is produced.
        if (currentExitCall.getComponentID() == null) {
            currentExitCall.setDisablePropogation(true);
        }
        propagateTransactionContext(invokedObject, className, methodName, paramValues,
                thrownException, returnValue, context, transformationId);
        // Trace context headers are written only when propagation is configured and the
        // transaction carries a trace context. A request-only or null context skips them.
        if (traceContextConfiguration.isPropagationEnabled() && context != null && context.getTraceContext() != null) {
            propagateTraceContext(invokedObject, paramValues, thrownException, returnValue, context.getTraceContext());
        }
        // Marking the exit call here makes later setupCorrelation calls for it return at once,
        // including the one at method end after a call made at begin.
        currentExitCall.setPropogatedContext(true);

        // Propagate the span of the transaction if it has not been propagated yet.
        if (context != null && context.getTransactionIdentificationContext() != null) {
            // The transaction's span is propagated at most once, guarded by its own
            // isSpanPropagated flag, with the same propagator used for span creation.
            OtelSpan otelSpan = context.getTransactionIdentificationContext().getOtelSpan();
            if (!otelSpan.isSpanPropagated()) {
                otelSdk.propagateSpan(otelSpan, provideAppdynamicsPropagator(invokedObject, paramValues, returnValue));
            }
        }
    }

    /**
     * state is the value onMethodBeginTracked returned. Non-null marks the originating invocation,
     * which ends and reports the exit call and closes the span. Nested invocations only resolve
     * backends, set up correlation and re-identify backends on an exit call that an outer
     * invocation still owns.
     */
    public void onMethodEndTracked(Object state, Object invokedObject, String className, String methodName, Object[] paramValues, Throwable thrownException, Object returnValue, int transformationId) {

        // The level is captured once and passed to reportMetric and populateSnapshot, which
        // compare it against fixed levels.
        ADLevel logLevel = logger.getLevel();
        boolean debugEnabled = logger.isDebugEnabled();
        boolean traceEnabled = logger.isTraceEnabled();

        logTraceOnMethodEnd(state, invokedObject, className, methodName, transformationId, traceEnabled);
        // Clears UninstrumentedCodeUtils' thread-local flag on every end, before any early return
        // below.
        UninstrumentedCodeUtils.clearFlagThreadLocal();
        IBTContext btContext = this.threadLocalManager.heavyDutyExtractOrCreateBTContext();

        ICurrentTransactionContext context = btContext.getCurrentTransaction();
        ICurrentRequestContext requestContext = btContext.getCurrentRequestContext();

        // With no transaction and no request context, nothing is tracked, but correlation at end
        // and error reporting still run, without a context. Unlike begin, a request created by a
        // service endpoint does not take this branch. It proceeds to the lookup below and returns
        // there if its tracker holds no exit call.
        if (context == null && requestContext == null) {
            if (isTransactionCorrelationOnMethodEnd(transformationId)) {
                if (txMonitor.isDownstreamTransactionDetectionDisabled() &&
                        !txMonitor.getExitCallMonitoringConfig().disableCorrelation(getExitPointType(), getExitPointName(), null)) {
                    propagateTransactionContext(invokedObject, className, methodName, paramValues, thrownException,
                            returnValue, null, transformationId);
                }
            }
            IErrorObject errorObject = getError(invokedObject, paramValues, thrownException, returnValue, null, null);
            if (errorObject != null) {
                txMonitor.getErrorMonitor().reportError(errorObject);
            }
            logDebugContextAreNull(className, methodName, debugEnabled);
            return;
        }

        // The same tracker choice as at begin, so the exit call set then is found here.
        IRequestDataStore exitCallTracker = (context != null) ? context : requestContext;
        CurrentExitCall currentExitCall = exitCallTracker.getCurrentExitCall();

        logDebugCurrentExitCall(debugEnabled, currentExitCall);

        // No exit call means begin skipped or dropped it, for example because monitoring was
        // disabled, creation failed or the host was invalid. There is then nothing to end or
        // report.
        if (currentExitCall == null) {
            logger.debug("onMethodEndTracked exiting because currentExitCall is null");
            return;
        }
        // The database flag changes the snapshot thresholds and the SQL limits in
        // populateSnapshot.
        boolean isDBCall = EntryExitPointTypeUtils.isDatabaseType(getExitPointType());

        // Cleared only on the invalid-host path, so the finally block skips analytics for an exit
        // call that never got a backend.
        boolean collectDataForAnalytics = true;
        try {
            if (isHostResolverOnMethodEnd(currentExitCall)) {
                // state != null stands for first in chain, the same rule used at begin with the
                // created-here flag.
                if (currentExitCall.getComponentID() == null && currentExitCall.getExitCallInfo() == null && isFirstInChainOrNotCustomExitCall(currentExitCall, state != null)) {
                    boolean validHost = identifyBackend(currentExitCall, invokedObject, className, methodName, paramValues, thrownException, returnValue, exitCallTracker);
                    // Invalid host at end: correlation may still run, and a paused snapshot of the
                    // transaction is resumed. The return still passes through the finally block,
                    // which clears the exit call if this invocation originated it and ends the
                    // span when state is non-null.
                    if (!validHost) {
                        //No valid backend can be found. Consider this a case of transient backend,
                        //and set up correlation if enabled.
                        if (isTransactionCorrelationOnMethodEnd(transformationId)) {
                            setupCorrelation(context, currentExitCall, invokedObject, className, methodName,
                                    paramValues, thrownException, returnValue, transformationId, btContext.isDoNotPropagate());
                        }
                        if (context != null) {
                            txMonitor.getSnapshotService().resumeSnapshot(context);
                        }
                        logger.debug("onMethodEndTracked exiting because not validHost");

                        collectDataForAnalytics = false;
                        return;
                    }
                }

                if (currentExitCall instanceof ISocketInfoExitCall) {
                    netVizExitNotificationHandler.registerExitCall((ISocketInfoExitCall) currentExitCall);
                }
            }
            // Correlation for interceptors that can only write headers once the call has
            // completed, for example on the return value.
            if (isTransactionCorrelationOnMethodEnd(transformationId)) {
                setupCorrelation(context, currentExitCall, invokedObject, className, methodName,
                        paramValues, thrownException, returnValue, transformationId, btContext.isDoNotPropagate());
            }
            // Hook that lets subclasses update the backend from the response; the base does
            // nothing.
            if(this.txMonitor.isBackendResponseDecorationEnabled()) {
                reidentifyBackend(currentExitCall, invokedObject, className, methodName, paramValues, thrownException, returnValue, exitCallTracker);
            }
            // Only the invocation that owns the exit call ends it and reports it.
            if (currentExitCall.isOriginatingCall(state)) {
                try {
                    // The exit call must be ended before getElapsedTime, so the time taken covers
                    // the whole call.
                    currentExitCall.endExitCall();
                    // The error comes from the thrown exception if there is one, and otherwise
                    // from the framework-specific hook. The exit point context string is passed
                    // along for the error object.
                    IErrorObject errorObject = getError(invokedObject, paramValues, thrownException, returnValue, currentExitCall.getExitPointContext(), context);
                    int timeTaken = currentExitCall.getElapsedTime();
                    // Metrics and snapshot data are produced only by metrics reporters; the
                    // SnapshotExitCall returned by populateSnapshot is not used here.
                    if (isMetricsReporter()) {
                        reportMetric(invokedObject, className, methodName, paramValues, thrownException, returnValue, context, requestContext, currentExitCall, logLevel, errorObject, timeTaken);
                        populateSnapshot(invokedObject, className, methodName, paramValues, thrownException, returnValue, context, requestContext, exitCallTracker, currentExitCall,
                                isDBCall, timeTaken, errorObject, logLevel);

                    }
                    btContext.getAnalyticsAutoDataCollector().collectStackTrace();
                    notifyExitCall(currentExitCall, context);
                    // When all exit calls are saved, the tracker keeps this call's summary,
                    // flagged as an error when an error object was found.
                    if (txMonitor.isSaveAllExitCalls()) {
                        exitCallTracker.retainExitCallSummaryIfNotSaved(errorObject != null, context);
                    }
                } catch (Throwable e) {
                    // The inner catch logs reporting failures so the finally block still clears
                    // the exit call and ends the span.
                    logErrorMethodEndThrowable(invokedObject, className, methodName, paramValues, thrownException, returnValue, context, e);
                }
            }
        } finally {
            // Runs even after the early return above. analytics reads currentExitCall before the
            // tracker's current exit call is cleared, so a new exit call can start on this context
            // afterwards.
            if (currentExitCall.isOriginatingCall(state)) {
                if (traceEnabled) {
                    logger.trace("onMethodEndTracked is clearing current exit call for " + exitCallTracker.toString());
                }
                EUMContext.notifyEUMContextOnExitCallEnd(context);
                addDataForAnalytics(invokedObject, className, paramValues, context, currentExitCall, collectDataForAnalytics);
                exitCallTracker.setCurrentExitCall(null);
            }
            // The error is recorded before endSpan, while the span is still current. Only the
            // call that opened the span records on it and ends it.
            if (state != null) {
                if (thrownException != null) {
                    recordSpanError(thrownException);
                }
                endSpan();
            }
        }
        if (traceEnabled) {
            logger.trace("onMethodEndTracked exiting normally");
        }
    }


    private void logErrorMethodEndThrowable(Object invokedObject, String className, String methodName, Object[] paramValues, Throwable thrownException, Object returnValue, ICurrentTransactionContext context, Throwable e) {
        logger.error("Error in onMethodEndTracked for exit call  "
                        + MethodExecutionEnvironment.toString(invokedObject, className, methodName, paramValues, thrownException, returnValue)
                        + " of the type " + getExitPointType() + ", Current TC :" + context
                , e);
    }

    private void logDebugCurrentExitCall(boolean debugEnabled, CurrentExitCall currentExitCall) {
        if (debugEnabled) {
            logger.debug("onMethodEndTracked found CurrentExitCall "
                    + ((currentExitCall != null) ? currentExitCall.toString() : "null"));
        }
    }

    private void logDebugContextAreNull(String className, String methodName, boolean debugEnabled) {
        if (debugEnabled) {
            logger.debug("onMethodBeginTracked exiting because context and request context are null for class=" + className + " and method=" + methodName);
        }
    }

    private void logTraceOnMethodEnd(Object state, Object invokedObject, String className, String methodName, int transformationId, boolean traceEnabled) {
        if (traceEnabled) {
            logger.trace("onMethodEndTracked entered for invoked object "
                            + ((invokedObject != null) ? invokedObject.toString() : "null")
                            + " state "
                            + ((state != null) ? state.toString() : "null")
                            + " className " + className
                            + "method name " + methodName
                            + " transformationId " + Integer.toString(transformationId)
            );
        }
    }

    /**
     * Socket event notification happens only while network visibility is enabled.
     */
    private void notifyExitCall(CurrentExitCall exitCall, ICurrentTransactionContextBase context) {
        if (socketEventManager != null && socketEventManager.isEnabled())
            socketEventManager.notifyExitCall(exitCall, context);
    }

    /**
     * Override in individual exit point interceptors if needed to decorate an exit call
     * after onMethodEnd has been called.
     */
    protected void reidentifyBackend(CurrentExitCall currentExitCall, Object invokedObject, String className, String methodName, Object[] paramValues, Throwable thrownException, Object returnValue, IRequestDataStore exitCallTracker) {

    }

    /**
     * Re-extracts the BT context from the thread local. Exit calls go to analytics only for
     * synchronous metrics reporters, with analytics enabled, when the transaction should be
     * reported, and unless the invalid-host path cleared the flag.
     */
    protected void addDataForAnalytics(Object invokedObject, String className, Object[] paramValues, ICurrentTransactionContext context, CurrentExitCall currentExitCall, boolean collectDataForAnalytics) {

        IBTContext btContext = this.threadLocalManager.heavyDutyExtractOrCreateBTContext();
        IAnalyticsCollector analyticsCollector = btContext.getAnalyticsCollector();
        if (isMetricsReporter() && !isAsync() && analyticsCollector.isEnabled() && txMonitor.shouldReportToAnalytics(context) && collectDataForAnalytics) {
            analyticsCollector.addExitCall(currentExitCall);
        }
    }

    /**
     * Response time is reported only for synchronous interceptors through reportTimeTaken, but an
     * error object is reported for both kinds.
     */
    protected void reportMetric(Object invokedObject, String className, String methodName, Object[] paramValues, Throwable thrownException, Object returnValue,
                                ICurrentTransactionContext context, ICurrentRequestContext requestContext, CurrentExitCall currentExitCall,
                                ADLevel logLevel, IErrorObject errorObject, int timeTaken) {
        if (ADLevel.TRACE.compareTo(logLevel) > 0) {
            logger.trace("TEXP : End Context > " + context
                    + ENV + MethodExecutionEnvironment.toString(invokedObject, className, methodName, paramValues, thrownException, returnValue) + "<");
        }

        if (!isAsync()) {
            reportTimeTaken(context, currentExitCall, requestContext, invokedObject, className, methodName,
                    paramValues, errorObject, returnValue, timeTaken, logLevel, thrownException);
        }
        if (errorObject != null) {
            txMonitor.getErrorMonitor().reportError(errorObject);
        }
    }

    /**
     * Decides whether an exit call is kept in an active snapshot. Calls with nested async calls
     * are always kept. Database calls are kept when slow or failed, for example 120 ms against a
     * 100 ms minimum. Other calls are kept unless they are high volume and faster than the save
     * minimum: a high-volume 20 ms call against a 50 ms minimum is dropped.
     */
    protected boolean shouldTakeExitSnapshot(CurrentExitCall currentExitCall, int timeTaken, boolean isDBCall, IErrorObject errorObject) {
        if (currentExitCall.hasNestedAsyncCallsWhenSnapshotIsEnabled()) {
            return true;
        } else if (
                isDBCall && (
                        timeTaken >= txMonitor.getSnapshotService().getAppropriateMinDurationForJDBCCallSample()
                                || errorObject != null)) {
            return true;
        } else if (!isDBCall && (!currentExitCall.isHighVolume() || timeTaken >= txMonitor.getSnapshotService().getMinDurationForExitCallSave())) {
            return true;
        }
        return false;
    }

    /**
     * Builds or records snapshot data for an ended exit call. It needs a resolved component id and
     * an exit call limit that has not been reached. Then it branches on database versus other
     * calls and on whether a snapshot is active. The result may be null, and
     * decorateSnapshotExitCall is always called afterwards.
     */
    protected SnapshotExitCall populateSnapshot(Object invokedObject, String className, String methodName, Object[] paramValues,
                                                Throwable thrownException, Object returnValue, ICurrentTransactionContext context,
                                                ICurrentRequestContext requestContext, IRequestDataStore exitCallTracker,
                                                CurrentExitCall currentExitCall, boolean isDBCall, int timeTaken,
                                                IErrorObject errorObject, ADLevel logLevel) {
        SnapshotExitCall snapshotExitCall = null;

        // Both flags are false for a request-only context, since there is no transaction to ask.
        boolean isSnapshotActive = context != null && context.isSnapshotEnabled();
        boolean isDevMode = context != null && context.isDevModeEnabled();

        if (currentExitCall.getComponentID() != null && !exitCallTracker.isExitCallLimitReached()) {
            // Once the SQL capture limit is reached, database calls are dropped from snapshots,
            // unless they carry nested async calls.
            if (isDBCall && exitCallTracker.isSQLCaptureLimitReached() &&
                    !currentExitCall.hasNestedAsyncCallsWhenSnapshotIsEnabled()) {
                logger.debugParams("DB calls over limit, dropping DB call for snapshot, CEC={}, time taken={}",
                        currentExitCall, timeTaken);
            } else if (isSnapshotActive) {
                // In dev mode every database call is captured; otherwise shouldTakeExitSnapshot
                // applies its thresholds.
                if ((isDBCall && isDevMode) || shouldTakeExitSnapshot(currentExitCall, timeTaken, isDBCall, errorObject)) {
                    logger.debugParams("Populating snapshot with exit call {}, time taken={}", currentExitCall, timeTaken);
                    snapshotExitCall = createSnapshotExitCall(context, className, methodName, timeTaken, errorObject, currentExitCall, requestContext);
                    exitCallTracker.incrementGlobalExitCallCounter();
                } else {
                    logger.debugParams("Dropping exit call for snapshot, CEC={}, time taken={}, db_call={}",
                            currentExitCall, timeTaken, isDBCall);
                }
            } else if (isDBCall &&
                    (errorObject != null || timeTaken >= txMonitor.getSnapshotService().getAppropriateMinDurationForJDBCCallSample() ||
                            currentExitCall.hasNestedAsyncCallsWhenSnapshotIsEnabled())) {
                snapshotExitCall = createSnapshotExitCall(context, className, methodName, timeTaken, errorObject, currentExitCall, requestContext);
                exitCallTracker.incrementGlobalExitCallCounter();
            } else if (!isDBCall &&
                    (errorObject != null || EntryExitPointTypeUtils.isAsyncMessaging(getExitPointType()) ||
                            timeTaken >= txMonitor.getSnapshotService().getMinDurationForExitCallSave() || currentExitCall.hasNestedAsyncCallsWhenSnapshotIsEnabled())) {
                snapshotExitCall = exitCallTracker.getSnapshotExitCall(true);
                exitCallTracker.saveCurrentExitCall(errorObject);
                exitCallTracker.incrementGlobalExitCallCounter();
            } else if (!isDBCall && context == null && requestContext != null && !currentExitCall.isHighVolume()) {
                exitCallTracker.saveCurrentExitCall(errorObject);
                exitCallTracker.incrementGlobalExitCallCounter();
            }
        } else {
            if (currentExitCall.getComponentID() == null) {
                logger.debugParams("The component ID of CEC is null, no snapshot exit call at class {} method {} is created, CEC: {}",
                        className, methodName, currentExitCall);
            } else if (exitCallTracker.isExitCallLimitReached() && logger.isDebugEnabled()) {
                logger.debugParams("Exit call limit {} is reached (currently {}) , no snapshot exit calll created",
                        txMonitor.getSnapshotService().getMaxExitCalls(), exitCallTracker.getGlobalExitCallCounter());
            }
        }

        // Called even with a null snapshot exit call, so an active snapshot can be resumed when
        // nothing was captured.
        snapshotExitCall = decorateSnapshotExitCall(snapshotExitCall, currentExitCall, invokedObject, className, methodName,
                paramValues, thrownException, returnValue, context, exitCallTracker, isSnapshotActive, isDBCall, logLevel, errorObject);

        return snapshotExitCall;
    }

    /**
     * Enriches a non-null snapshot exit call in a fixed order. First come network stats, then heap
     * allocations when the heap counter is enabled, then backend details while the gatherer limit
     * allows, with the properties string as a fallback detail. Database calls are then added as
     * queries, and the call is reported when a snapshot is active. A null exit call with an active
     * snapshot only resumes the snapshot.
     */
    protected SnapshotExitCall decorateSnapshotExitCall(SnapshotExitCall snapshotExitCall, CurrentExitCall currentExitCall,
                                                        Object invokedObject, String className, String methodName, Object[] paramValues,
                                                        Throwable thrownException, Object returnValue,
                                                        ICurrentTransactionContext context, IRequestDataStore exitCallTracker,
                                                        boolean isSnapshotActive, boolean isDBCall,
                                                        ADLevel logLevel, IErrorObject errorObject) {
        if (snapshotExitCall != null) {
            addNetworkStatsToSnapshotExitCall(snapshotExitCall, currentExitCall);
            if (AHeapCounter.currentHeapCounter.isEnabled()) {
                addHeapAllocationsToSnapshotExitCall(snapshotExitCall, currentExitCall);
            }
            if (!exitCallTracker.isPojoDataGathererLimitReached()) {
                addBackendCallDetailsForSnapshot(currentExitCall, invokedObject, className, methodName, paramValues, thrownException, returnValue, snapshotExitCall);
                if (StringOperations.isEmpty(snapshotExitCall.getDetailString())) {
                    if (logger.isDebugEnabled()) {
                        logger.debugParams("No detail string for snapshot exit call, adding properties string instead.");
                    }
                    // The properties string becomes the detail string when the subclass added
                    // none. It already holds the start time and any socket or heap properties
                    // added above.
                    snapshotExitCall.setDetailString(snapshotExitCall.getPropertiesAsString());
                }
            }
            if (isDBCall) {
                exitCallTracker.addQuery(snapshotExitCall);
            }
            if (isSnapshotActive) {
                reportExitCallForSnapshot(context, invokedObject, className, methodName,
                        paramValues, thrownException, returnValue, snapshotExitCall, currentExitCall,
                        logLevel, errorObject);
            }
        } else if (isSnapshotActive) {
            txMonitor.getSnapshotService().resumeSnapshot(context);
        }
        return snapshotExitCall;
    }

    private boolean isJDBCResultSet(Object returnValue) {
        return EntryExitPointTypeUtilsHelper.isResultSet(returnValue);
    }

    /**
     * Hands the finished exit call to the snapshot service. A JDBC result set return value is
     * linked to this snapshot exit call through ResultSetTracker.
     */
    private void reportExitCallForSnapshot(ICurrentTransactionContext context, Object invokedObject, String className, String methodName, Object[] paramValues, Throwable thrownException, Object returnValue, SnapshotExitCall snapshotExitCall, CurrentExitCall currentExitCall, ADLevel logLevel, IErrorObject errorObject) {

        txMonitor.getSnapshotService().collectSampleForExitCallEnd(context, snapshotExitCall, getExitPointType(), currentExitCall);

        if (ADLevel.DEBUG.compareTo(logLevel) >= 0) {
            logger.debug("Snapshot reported for "
                    + MethodExecutionEnvironment.toString(invokedObject, className, methodName, paramValues, thrownException, returnValue)
                    + ": timetaken :" + snapshotExitCall.getTimeTakenInMillis() + ": type :" + getExitPointType() + ": errorObject: " + errorObject
            );
        }

        if (isJDBCResultSet(returnValue)) {
            ResultSetTracker.trackResultSetWithSECPartOfCGCorrespondingToStmt(returnValue, snapshotExitCall);
        }
    }

    /**
     * Builds the snapshot exit call. The sequence counter joins the transaction's correlated
     * sequence string and the exit call counter: a sequence "1|2" with counter 5 gives "1|2|5",
     * while no context or no sequence gives "5". The error count is 1 when an error object exists.
     */
    private SnapshotExitCall createSnapshotExitCall(ICurrentTransactionContext context,
                                                    String className, String methodName,
                                                    int timeTaken, IErrorObject errorObject,
                                                    CurrentExitCall currentExitCall, ICurrentRequestContext requestContext) {
        boolean isElapsedTimeInNanos = currentExitCall.isTimeElapsedInNanos();
        SnapshotExitCall snapshotExitCall = new SnapshotExitCall();
        if (errorObject != null) {
            snapshotExitCall.setErrorCount(1);
            snapshotExitCall.setErrorDetails(getErrorMessage(errorObject));
        }
        snapshotExitCall.setCallingMethod(className + "." + methodName);
        int exitCallCount = currentExitCall.getExitCallCounter();

        String seqString = (context != null) ? context.getCorrelatedSequenceString() : null;
        if (seqString != null) {
            snapshotExitCall.setSnapshotSequenceCounter(seqString + "|" + exitCallCount);
        } else {
            snapshotExitCall.setSnapshotSequenceCounter(String.valueOf(exitCallCount));
        }

        // Time is set only for response time and error reporters. Async non-reporters get -1
        // milliseconds, and other non-reporters leave the time unset.
        if (isResponseTimeAndErrorReporter()) {
            // When the elapsed time is in nanos, the time taken in millis is derived from it,
            // so a very low timeTaken can result in a timeTakenInMillis of 0.
            if (isElapsedTimeInNanos) {
                snapshotExitCall.setTimeTakenInNanos(timeTaken);
                snapshotExitCall.setTimeTakenInMillis((int) ClockUtilsHelper.convertNanoSecstoMilliSecs(timeTaken));
            } else
                snapshotExitCall.setTimeTakenInMillis(timeTaken);
        } else if (isAsync()) {
            snapshotExitCall.setTimeTakenInMillis(-1);
        }
        // Records the component id, exit point type, name, custom exit point id, start time and
        // nested async calls taken from the exit call.
        snapshotExitCall.setToComponentId(currentExitCall.getComponentIDForSnapshotExitCall());
        snapshotExitCall.setType(getExitPointType());
        snapshotExitCall.setExitPointName(getExitPointName());
        snapshotExitCall.setCustomExitPointId(getCustomExitPointId(currentExitCall));
        NameValuePair nameValuePair = new NameValuePair("Start Time", Long.toString(currentExitCall.getStartTimeInMillis()));
        snapshotExitCall.addProperties(nameValuePair);
        snapshotExitCall.setNestedAsyncCalls(currentExitCall.getNestedAsyncCallsWhenSnapshotIsEnabled());
        logger.debugParams("Created SnapshotExitCall [{}]", snapshotExitCall);

        return snapshotExitCall;
    }

    /**
     * Subclasses may override this to give a different error text. By default it is the error
     * object's event summary.
     */
    protected String getErrorMessage(IErrorObject errorObject) {
        return errorObject.getEventSummary();
    }

    abstract public int getInterceptorId();

    @Override
    abstract public String getName();

    abstract public String getDescription();

    /**
     * Returns true when the exit point is disabled in the delegate configuration, or when
     * monitoring is disabled and no snapshot is active. If monitoring is disabled but a snapshot
     * is active, the snapshot-disable setting decides. Example: monitoring off, snapshot on and
     * snapshots not disabled gives false, so the call is still tracked for the snapshot.
     */
    protected boolean disableMonitoring(ICurrentTransactionContext context) {
        if (txMonitor.getExitCallMonitoringConfig().isDisabledInExitPointDelegate(getExitPointType())) {
            return true;
        }
        if (txMonitor.getExitCallMonitoringConfig().disableMonitoring(getExitPointType(), getExitPointName())) {
            if (context == null || !context.isSnapshotEnabled()) {
                if (logger.isTraceEnabled()) {
                    logger.trace("Exit call monitoring disabled for [" + getExitPointType() + "]");
                }
                return true;
            } else
                return txMonitor.getExitCallMonitoringConfig().disableSnapshots(getExitPointType(), getExitPointName());
        }

        return false;
    }

    /**
     * Returns true only when a valid host was found. That needs an initialized resolver from the
     * subclass, and, for an overflow backend, one that is registered. Overflow backends always get
     * propagation disabled, and registered ones give their overflow backend as the backend call
     * id. The component id is resolved before the result is taken from hasHostInfo.
     */
    public boolean identifyBackend(CurrentExitCall currentExitCall, Object invokedObject, String className, String methodName, Object[] paramValues, Throwable thrownException, Object returnValue, IRequestDataStore exitCallTracker) {
        IFastBackendResolver backendResolver = getBackendResolver(invokedObject, className, methodName, paramValues, thrownException, returnValue, exitCallTracker, currentExitCall);
        if (backendResolver == null) {
            return false;
        }
        if (!backendResolver.isInitialized()) {
            return false;
        }
        backendResolver.identifyBackendHost(invokedObject, className, methodName, paramValues, thrownException, returnValue, exitCallTracker, currentExitCall);

        if (currentExitCall.getExitCallInfo() != null) {
            if (currentExitCall.getExitCallInfo().isOverflowBackend()) {
                currentExitCall.setDisablePropogation(true);
                if (!currentExitCall.getExitCallInfo().isOverflowBackendRegistered()) {
                    return false;
                }
                currentExitCall.setBackendCallID(currentExitCall.getExitCallInfo().getOverflowBackend());
            }
        }
        ComponentResolver.resolveComponentID(currentExitCall);
        return currentExitCall.hasHostInfo();
    }

    /**
     * The base never has a custom exit point id; subclasses return their own id to take the OOTB
     * custom reporting paths.
     */
    protected long getCustomExitPointId(CurrentExitCall exitCall) {
        return NO_CUSTOM_EXIT_POINT;
    }

    private boolean hasCustomExitPoint(CurrentExitCall exitCall) {
        return getCustomExitPointId(exitCall) != NO_CUSTOM_EXIT_POINT;
    }

    /**
     * Captures what a deferred metric needs when only a request context exists. The response time
     * and error metric is off when monitoring is disabled for this exit point, and otherwise
     * follows isResponseTimeAndErrorReporter.
     */
    private DeferredExitCallMetric createDeferredExitPointMetric(CurrentExitCall exitCall, IErrorObject errorObject, int timeTaken,
                                                                 String componentId, ExitCallInfo exitCallInfo) {
        DeferredExitCallMetric metric = new DeferredExitCallMetric();
        metric.exitPointType = getExitPointType();
        metric.customExitPointId = getCustomExitPointId(exitCall);
        metric.exitPointName = getExitPointName();
        metric.hasCustomExitPoint = hasCustomExitPoint(exitCall);
        metric.componentId = componentId;
        metric.exitCallInfo = exitCallInfo;
        metric.isError = (errorObject != null);
        metric.timeTaken = timeTaken;
        boolean isExitPointDisabledInConfig = txMonitor.getExitCallMonitoringConfig().
                disableMonitoring(getExitPointType(), getExitPointName());
        metric.toReportARTAndErrorMetric = isExitPointDisabledInConfig ? false : isResponseTimeAndErrorReporter();
        return metric;
    }

    /**
     * Reports the exit call's time and error state. Request-only calls are deferred on the exit
     * call. For transaction calls the path depends on the component id: with one, registered data
     * goes to the BT performance holder and the component reporter, and also to the backend and
     * cross-app reporters where they apply. Without one, unregistered data is taken from the exit
     * call info. Failures are logged as warnings and never thrown.
     */
    protected void reportTimeTaken(ICurrentTransactionContext context, CurrentExitCall exitCall,
                                   ICurrentRequestContext requestContext, Object obj, String className,
                                   String methodName, Object[] paramValues, IErrorObject errorObject,
                                   Object returnValue, int timeTaken, ADLevel logLevel, Throwable thrownException) {

        // With no transaction, the metric is attached to the exit call only while the request
        // context allows another deferred exit call; otherwise nothing is recorded.
        if (context == null && requestContext != null) {
            if (exitCall != null && requestContext.incrementDeferredExitCallCounterIfPossible()) {
                exitCall.setDeferredExitCallMetric(createDeferredExitPointMetric(exitCall, errorObject, timeTaken, exitCall.getComponentID(), exitCall.getExitCallInfo()));
            }
            return;
        }

        try {
            String componentId = exitCall.getComponentID();
            List<ComponentLink> callerChain = context.getCallerComponentList();
            AgentBusinessTransaction bt = context.getTransaction();
            if (bt != null) {
                boolean isExitPointDisabledInConfig = txMonitor.getExitCallMonitoringConfig().
                        disableMonitoring(getExitPointType(), getExitPointName());
                // Monitoring disabled in the configuration turns off the response time and error
                // metric, while call data is still reported.
                boolean toReportARTAndErrorMetric =
                        isExitPointDisabledInConfig ? false : isResponseTimeAndErrorReporter();
                long heapAllocations = exitCall.getHeapAllocationsInExit();
                if (componentId != null) {
                    // The OOTB custom path needs both a CUSTOM or CUSTOM_ASYNC type and a custom
                    // exit point id other than NO_CUSTOM_EXIT_POINT.
                    if ((getExitPointType() == TransactionExitPointType.CUSTOM ||
                            getExitPointType() == TransactionExitPointType.CUSTOM_ASYNC) && hasCustomExitPoint(exitCall)) {
                        bt.getPerformanceDataHolder().reportOOTBCustomRegisteredExitCallData(context, componentId, getExitPointType(),
                                callerChain, getExitPointName(), toReportARTAndErrorMetric,
                                timeTaken, errorObject != null, exitCall.isTimeElapsedInNanos(),
                                exitCall, exitCall.getExitComponent(), heapAllocations);
                        txMonitor.getComponentMetricReporter().reportOOTBCustomRegisteredExitCallData(context,
                                componentId, getExitPointType(), callerChain, getExitPointName(),
                                toReportARTAndErrorMetric, timeTaken, errorObject != null,
                                exitCall.isTimeElapsedInNanos(), exitCall, exitCall.getExitComponent());
                    } else {
                        bt.getPerformanceDataHolder().reportRegisteredExitCallData(context, componentId,
                                getExitPointType(), getExitPointName(), callerChain, toReportARTAndErrorMetric,
                                timeTaken, errorObject != null, exitCall.isTimeElapsedInNanos(),
                                exitCall, exitCall.getExitComponent(), heapAllocations);

                        txMonitor.getComponentMetricReporter().reportRegisteredExitCallData(
                                context, callerChain, componentId, getExitPointType(),
                                getExitPointName(), toReportARTAndErrorMetric, timeTaken,
                                errorObject != null, exitCall.isTimeElapsedInNanos(), exitCall,
                                exitCall.getExitComponent(), heapAllocations);
                        // Backend metrics are sent only on the non-custom path and only when a
                        // backend call id is set, for example the overflow backend set in
                        // identifyBackend.
                        if (exitCall.getBackendCallID() != null)
                            txMonitor.getBackendMetricReporter()
                                    .reportExitCallData(getExitPointType(), getExitPointName(), timeTaken, errorObject != null);
                    }

                    // In slow heap counting mode, hand all allocation counts of the current thread
                    // to the heap allocation tracer at exit end.
                    if (heapAllocations > 0 && AHeapCounter.currentHeapCounter.getCurrentMode() == AHeapCounter.Mode.SLOW) {
                        IHeapCountController heapCountController = TransactionMonitoringService.getHeapCountController();
                        if (heapCountController != null) {
                            IHeapAllocationTracer heapAllocationTracer = heapCountController.getHeapAllocationTracer();
                            if (heapAllocationTracer != null) {
                                heapAllocationTracer.setAllAllocationCountsAtExitEnd(context, exitCall, AHeapCounter.currentHeapCounter.getAllAllocationCountsForCurrentThread());
                            }
                        }
                    }

                    AExitComponent exitComponent = exitCall.getExitComponent();
                    // Calls to a component that ExitComponentHelper classes as foreign are also
                    // reported as cross-application metrics.
                    if (ExitComponentHelper.isForeignComponent(exitComponent)) {
                        txMonitor.getCrossAppMetricReporter().reportRegisteredExitCallData(getExitPointType(), getExitPointName(),
                                toReportARTAndErrorMetric, timeTaken, errorObject != null, exitCall.isTimeElapsedInNanos(), exitComponent);
                    }
                } else {
                    // The exit call info is read from the transaction's current exit call. The
                    // exit call is cleared only in onMethodEndTracked's finally block, which runs
                    // after this.
                    ExitCallInfo exitCallInfo = context.getCurrentExitCall().getExitCallInfo();
                    if (exitCallInfo != null) {
                        if ((getExitPointType() == TransactionExitPointType.CUSTOM ||
                                getExitPointType() == TransactionExitPointType.CUSTOM_ASYNC) && hasCustomExitPoint(exitCall)) {
                            bt.getPerformanceDataHolder().reportOOTBCustomUnregisteredExitCallData(context, exitCallInfo, getExitPointType(),
                                    callerChain, getExitPointName(), toReportARTAndErrorMetric, timeTaken, errorObject != null,
                                    exitCall.isTimeElapsedInNanos(), exitCall, exitCall.getExitComponent(), exitCall.getHeapAllocationsInExit());
                        } else {
                            bt.getPerformanceDataHolder().reportUnregisteredExitCallData(context, exitCallInfo, getExitPointType(),
                                    getExitPointName(), callerChain, toReportARTAndErrorMetric,
                                    timeTaken, errorObject != null, exitCall.isTimeElapsedInNanos(), exitCall,
                                    exitCall.getExitComponent(), exitCall.getHeapAllocationsInExit());
                        }
                    }
                }
                if (ADLevel.DEBUG.compareTo(logLevel) > 0) {
                    logger.debug("Reported Exit Point Metrics for bt : " + bt + ", toReportARTAndErrorMetric :" + toReportARTAndErrorMetric);
                }
            }
        } catch (Throwable e) {
            logger.warn("Error in reporting exit point metrics for bt "
                            + MethodExecutionEnvironment.toString(requestContext, className, methodName, paramValues, thrownException, returnValue)
                            + " of exit point type " + getExitPointType() + ", context :" + context,
                    e);
        }
    }

    /**
     * Defaults to isMetricsReporter. It controls whether response time and errors are reported and
     * whether a snapshot exit call gets a time.
     */
    protected boolean isResponseTimeAndErrorReporter() {
        return isMetricsReporter();
    }

    /**
     * Defaults to false. When true, the exit call counter always increments, span errors are not
     * recorded, spans are popped instead of ended, time is not reported, analytics are skipped and
     * snapshot time is -1.
     */
    protected boolean isAsync() {
        return false;
    }

    /**
     * Defaults to false, so the backend is resolved at method end only for subclasses that ask for
     * it.
     */
    protected boolean isHostResolverOnMethodEnd(CurrentExitCall currentExitCall) {
        return false;
    }

    /**
     * Walks the stack only when the "find-entry-points" toggle is on and monitoring is not
     * disabled for this exit point. Any failure is logged at debug level and swallowed.
     */
    protected void logRequestStackIfEnabled() {
        try {
            if (!txMonitor.getTogglePropertyHandler().isPropertyEnabled("find-entry-points")) {
                return;
            }

            if (txMonitor.getExitCallMonitoringConfig().disableMonitoring(getExitPointType(), getExitPointName())) {
                return;
            }
            walkStackTrace();
        } catch (Throwable e) {
            logger.debug("Beanstalk error ", e);
        }
    }

    protected void walkStackTrace() {
        BeanstalkWalker.walk();
    }

    protected abstract boolean isMetricsReporter();

    protected abstract boolean isHostResolverOnMethodBegin(CurrentExitCall currentExitCall);

    /**
     * May return null; identifyBackend then treats the host as invalid.
     */
    protected abstract IFastBackendResolver getBackendResolver(Object invokedObject, String className, String methodName, Object[] paramValues, Throwable thrownException, Object returnValue, IRequestDataStore exitCallTracker, CurrentExitCall currentExitCall);

    /**
     * These two decide, per transformation id, whether correlation headers are written at method
     * begin, at method end, or both.
     */
    protected abstract boolean isTransactionCorrelationOnMethodBegin(int transformationId);

    protected abstract boolean isTransactionCorrelationOnMethodEnd(int transformationId);

    /**
     * Writes the "singularityheader" header. It needs a carrier from getHeaderCarrier and a
     * non-empty correlation header, and writes nothing otherwise. The context may be null, as in
     * the no-context branches at begin and end.
     */
    protected void propagateTransactionContext(@Nullable Object invokedObject, String className, String methodName, Object[] paramValues, @Nullable Throwable thrownException, @Nullable Object returnValue, @Nullable ICurrentTransactionContext context, int transformationId) {
        Object carrier = getHeaderCarrier(invokedObject, paramValues, returnValue);
        if (carrier == null)
            return;

        String correlationHeader = produceCorrelationHeader(context, carrier);
        if (StringOperations.isEmpty(correlationHeader))
            return;

        setHeaderOnCarrier(carrier, "singularityheader", correlationHeader);
    }

    /**
     * Write the trace context headers (traceparent and tracestate) on the outgoing HTTP request/messaging message.
     * Nothing is written unless canWriteExtraHeaders() returns true.
     */
    protected void propagateTraceContext(@Nullable Object invokedObject, Object[] paramValues, @Nullable Throwable thrownException, @Nullable Object returnValue, TraceContext traceContext) {
        if (!canWriteExtraHeaders())
            return;

        Object carrier = getHeaderCarrier(invokedObject, paramValues, returnValue);
        if (carrier == null)
            return;

        // A missing traceparent also skips tracestate, which is written only after a traceparent.
        String traceparentHeader = traceContext.getTraceparent();
        if (traceparentHeader == null)
            return;

        setHeaderOnCarrier(carrier, "traceparent", traceparentHeader);

        String tracestateHeader = traceContext.getTracestate();
        if (tracestateHeader == null)
            return;

        setHeaderOnCarrier(carrier, "tracestate", tracestateHeader);
    }

    /**
     * Returns the object headers are written to, such as a request or message. Null stops both
     * propagation methods.
     */
    @Nullable
    protected abstract Object getHeaderCarrier(@Nullable Object invokedObject, Object[] paramValues, @Nullable Object returnValue);

    /**
     * The base produces an empty header, so propagateTransactionContext writes nothing unless a
     * subclass overrides this or its two-argument form.
     */
    protected String produceCorrelationHeader(@Nullable ICurrentTransactionContext context) {
        return "";
    }

    // The carrier is not used here, but overriding interceptors may use it.
    protected String produceCorrelationHeader(@Nullable ICurrentTransactionContext context, Object carrier) {
        return produceCorrelationHeader(context);
    }

    /**
     * No-op in the base. Every header write in this class, including addHttpHeader, has no effect
     * until a subclass implements it.
     */
    protected void setHeaderOnCarrier(Object carrier, String headerName, String headerValue) {
    }

    /**
     * Delegates to setHeaderOnCarrier().
     */
    protected void addHttpHeader(Object carrier, String headerName, String headerValue) {
        setHeaderOnCarrier(carrier, headerName, headerValue);
    }

    /**
     * Defaults to false, which blocks traceparent and tracestate writes.
     */
    protected boolean canWriteExtraHeaders() {
        return false;
    }

    abstract protected void addBackendCallDetailsForSnapshot(CurrentExitCall exitCall, Object invokedObject, String className, String methodName, Object[] paramValues, Throwable thrownException, Object returnValue, SnapshotExitCall snapshotExitCall);

    abstract protected TransactionExitPointType getExitPointType();

    /**
     * Derived from the exit point type through EnumHelper. Together with the type, it is the key
     * for the exit call monitoring configuration lookups in this class.
     */
    protected String getExitPointName() {
        TransactionExitPointType exitPointType = getExitPointType();
        return EnumHelper.getName(exitPointType, exitPointType);
    }

    public int getPriority() {
        return 6000;
    }

    /**
     * Adds socket properties only when the exit call saw at least one read or write, and each
     * property only when its value is positive. Example: 3 reads of 512 bytes and no writes give
     * the read count and the bytes read, plus the read time if it is above zero.
     */
    private void addNetworkStatsToSnapshotExitCall(SnapshotExitCall snapshotExitCall, CurrentExitCall currentExitCall) {
        if (snapshotExitCall != null && currentExitCall != null && (currentExitCall.getNumSocketReads() > 0 || currentExitCall.getNumSocketWrites() > 0)) {
            List<NameValuePair> listOfSocketProps = new ArrayList<NameValuePair>(6);
            if (currentExitCall.getNumSocketReads() > 0) {
                NameValuePair nvp = new NameValuePair("Number of socket reads", Long.toString(currentExitCall.getNumSocketReads()));
                listOfSocketProps.add(nvp);
            }
            if (currentExitCall.getSocketReadBytes() > 0) {
                NameValuePair nvp = new NameValuePair("Number of bytes read from socket", Long.toString(currentExitCall.getSocketReadBytes()));
                listOfSocketProps.add(nvp);
            }
            if (currentExitCall.getSocketReadTime() > 0) {
                NameValuePair nvp = new NameValuePair("Socket read time", Long.toString(currentExitCall.getSocketReadTime()));
                listOfSocketProps.add(nvp);
            }
            if (currentExitCall.getNumSocketWrites() > 0) {
                NameValuePair nvp = new NameValuePair("Number of socket writes", Long.toString(currentExitCall.getNumSocketWrites()));
                listOfSocketProps.add(nvp);
            }
            if (currentExitCall.getSocketWriteBytes() > 0) {
                NameValuePair nvp = new NameValuePair("Number of bytes written to socket", Long.toString(currentExitCall.getSocketWriteBytes()));
                listOfSocketProps.add(nvp);
            }
            if (currentExitCall.getSocketWriteTime() > 0) {
                NameValuePair nvp = new NameValuePair("Socket write time", Long.toString(currentExitCall.getSocketWriteTime()));
                listOfSocketProps.add(nvp);
            }
            snapshotExitCall.addProperties(listOfSocketProps);
        }
    }

    /**
     * Adds the heap allocation count only when it is above zero.
     */
    private void addHeapAllocationsToSnapshotExitCall(SnapshotExitCall snapshotExitCall, CurrentExitCall currentExitCall) {
        if (snapshotExitCall != null && currentExitCall != null) {
            long heapAllocations = currentExitCall.getHeapAllocationsInExit();
            if (heapAllocations > 0) {
                NameValuePair nvp = new NameValuePair("Number of Heap Allocations", Long.toString(heapAllocations));
                snapshotExitCall.addProperties(nvp);
            }
        }
    }

    /**
     * A thrown exception takes precedence and becomes the error object. Only when there is none
     * does the framework hook inspect the return value. The context argument is the exit point
     * context string, not a transaction context.
     */
    protected IErrorObject getError(Object invokedObject, Object[] paramValues, Throwable thrownException, Object returnValue, String context, ICurrentTransactionContext ctc) {

        IErrorObject errorObject = null;
        if (thrownException != null) {
            errorObject = ErrorObjectFactory.getErrorObject(thrownException, context, -1L);
        } else {
            errorObject = getFrameworkSpecificErrorObject(invokedObject, paramValues, returnValue, context, ctc);
        }
        return errorObject;
    }

    /**
     * The base finds no framework-specific error, so without an exception getError returns null.
     */
    protected IErrorObject getFrameworkSpecificErrorObject(Object invokedObject, Object[] paramValues, Object returnValue, String context, ICurrentTransactionContext ctc) {
        return null;
    }

}
