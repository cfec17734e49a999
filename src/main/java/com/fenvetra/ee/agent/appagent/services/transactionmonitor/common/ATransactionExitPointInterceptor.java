/*
 * Base interceptor for instrumented exit calls, which are outgoing calls from a monitored
 * transaction to a backend. On method begin it finds the current transaction or request context,
 * starts or reuses a CurrentExitCall stored on that context, resolves the backend, writes
 * correlation and trace headers and may open an OpenTelemetry client or producer span. On method
 * end it finishes the exit call, reports metrics, snapshot records, errors and analytics, then
 * clears the exit call and ends the span. Subclasses supply the exit point type, backend resolver,
 * header carrier and header writing, and choose whether resolution and correlation run at begin or
 * end. The static reportTimeTaken overloads also report metrics later, once deferred
 * request-context data has a business transaction.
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
import com.fenvetra.ee.agent.appagent.services.analytics.IAnalyticsCollector;
import com.fenvetra.ee.agent.appagent.services.findentrypoint.FindEntryPointConfiguration;
import com.fenvetra.ee.agent.appagent.services.findentrypoint.FindEntryPointEventChannel;
import com.fenvetra.ee.agent.appagent.services.snapshot.callstack.BasicCallGraphGenerator;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async.messagetypes.AsyncMessagingType;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.boot.ATrackedMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.boot.InterceptorExceptionLogging;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.IBackendResolver;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.tracing.TraceContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.tracing.TraceContextConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.xml.TransactionConfigChannel;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.ErrorObjectFactory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum.EUMContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.network.socketevents.SocketEventManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.AgentBusinessTransaction;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ComponentLink;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentRequestContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IHeapAllocationTracer;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IHeapCountController;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IRequestDataStore;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.spi.IErrorObject;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.spi.ITransactionExitPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.transientoperations.TransientBTDiscoveryOperationsHandler;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;
import com.fenvetra.ee.agent.util.transactionmonitor.EntryExitPointTypeUtils;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.ee.util.enums.EnumHelper;
import com.fenvetra.ee.util.string.StringOperations;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

/**
 * The base of an Interceptor intended to be used in the context of reacting to an exit point
 * An Example of usage is allowing tracking the start and end of a JDBC Query in callback provided by the executeQuery() method of the
 * Statement interface
 * <br/><br/>
 * A Backend in turn is the downstream data store such as the db or cache.  A BT usually makes many
 * calls to a backend and these calls form a part of the BT response time.
 * <br/><br/>
 * In the context of a BT that starts at a servlet or web service endpoint, a downstream web service call or efferent
 * http call would be treated as and exit point. A transaction initiated at one of the exit point would end up being
 * an entry point from the context of the transaction initiating at that agent.  It is possible that a back end
 * interacted with by an exit point could also link via correlation to another transaction further downstream.
 */
public abstract class ATransactionExitPointInterceptor extends ATrackedMethodInterceptor implements ITransactionExitPointInterceptor {

    /**
     * Shared by every subclass and named by a fixed category string rather than by the concrete
     * class, so all exit point interceptors log under one category.
     */
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.ATransactionExitPointInterceptor");
    /**
     * These flags are sampled once at construction. The begin and end callbacks re-read the logger
     * into locals of the same names, but helpers such as identifyBackend, debugIfNotJDBC,
     * reportExitCallForSnapshot and getValidatedExitCall use these captured values, so a later log
     * level change does not reach those helpers on existing instances.
     */
    private boolean isDebug = logger.isDebugEnabled();
    private boolean isTrace = logger.isTraceEnabled();

    /**
     * A single generator shared by all instances on all threads, handed to the stack trace
     * reporting for uninstrumented code.
     */
    private static final BasicCallGraphGenerator basicCallGraphGenerator = new BasicCallGraphGenerator();

    // common dependencies
    private final TransactionMonitor transactionMonitor;
    /**
     * Without an injector these collaborators are null; socketEventManager, otelConfiguration and
     * findEntryPointConfiguration are null-checked where they are used.
     */
    private final TraceContextConfiguration traceContextConfiguration;
    private final TransientBTDiscoveryOperationsHandler transientHandler;
    private final SocketEventManager socketEventManager;
    /**
     * Never null: with no injector it is the no-op SDK, so span calls need no null check. It is
     * protected so subclasses can use the same SDK.
     */
    protected final OtelSdk otelSdk;
    private final AppdOpenTelemetryConfiguration otelConfiguration;
    private final FindEntryPointConfiguration findEntryPointConfiguration;
    private final FindEntryPointEventChannel findEntryPointEventChannel;

    /**
     * Marks the absence of a custom exit point; getCustomExitPointId returns the literal -1, and
     * the static reporting compares against -1 directly, which is the same value.
     */
    protected static final long NO_CUSTOM_EXIT_POINT = -1L;

    /**
     * Pulls every dependency from the global agent singletons rather than from an argument object.
     */
    public ATransactionExitPointInterceptor() {
        transactionMonitor = TransactionMonitoringService.getTransactionMonitor();
        // The transient BT discovery handler is kept only when the event manager exists and its
        // handler is the concrete TransientBTDiscoveryOperationsHandler; any other handler type
        // leaves the field null.
        if (LifeCycleManager.getAgentTransientEventManager() != null) {
            // The stack trace reporting below works with the session handler implementation only.
            Object handler = LifeCycleManager.getAgentTransientEventManager().getTransientBTDiscoveryOperationsHandler();
            transientHandler = handler instanceof TransientBTDiscoveryOperationsHandler ? (TransientBTDiscoveryOperationsHandler) handler : null;
        } else {
            transientHandler = null;
        }
        // With no injector, all injected collaborators stay null and OpenTelemetry falls back to
        // the no-op SDK.
        ServiceComponent dagger = LifeCycleManager.getInjector();
        if (dagger != null){
            socketEventManager = dagger.socketEventManager();
            traceContextConfiguration = dagger.getTraceContextConfiguration();
            otelSdk = dagger.getOpenTelemetryModule().getOtelSdk();
            otelConfiguration = dagger.getAppdOpenTelemetryConfiguration();
            findEntryPointConfiguration = dagger.findEntryPointReporter();
            findEntryPointEventChannel = dagger.getFindEntryPointEventChannel();
        }
        else{
            socketEventManager = null;
            traceContextConfiguration = null;
            otelSdk = NoopOtelSDK.INSTANCE;
            otelConfiguration = null;
            findEntryPointConfiguration = null;
            findEntryPointEventChannel = null;
        }
    }

    /**
     * Takes the transaction monitor, transient handler, socket manager and trace context
     * configuration from the argument object, but still looks up the OpenTelemetry and
     * find-entry-point collaborators from the global injector.
     */
    public ATransactionExitPointInterceptor(AFTEPConstructorArgs constructorArgs) {
        transactionMonitor = constructorArgs.getTransactionMonitor();
        transientHandler = constructorArgs.getTransientBTOpHandler();
        socketEventManager = constructorArgs.getSocketEventManager();
        traceContextConfiguration = constructorArgs.getTraceContextConfiguration();
        ServiceComponent serviceComponent = LifeCycleManager.getInjector();
        if (serviceComponent != null){
            otelSdk = serviceComponent.getOpenTelemetryModule().getOtelSdk();
            otelConfiguration = serviceComponent.getAppdOpenTelemetryConfiguration();
            findEntryPointConfiguration = serviceComponent.findEntryPointReporter();
            findEntryPointEventChannel = serviceComponent.getFindEntryPointEventChannel();
        }
        else{
            otelSdk = NoopOtelSDK.INSTANCE;
            otelConfiguration = null;
            findEntryPointConfiguration = null;
            findEntryPointEventChannel = null;
        }
    }

    /**
     * Whether opentelemetry is enabled or not for the App
     *
     * @return Returns boolean
     */
    public boolean isOpenTelemetryEnabled(){
        // Both conditions must hold: tracing is on in configuration and the subclass opts in. The
        // base class opts out, so spans are created only for frameworks that override
        // isOpenTelemetrySupportedForFramework.
        return isOpentelemetryTracingEnabled() && isOpenTelemetrySupportedForFramework();
    }

    /**
     * Whether opentelemetry tracing is enabled in app or not
     * @return boolean
     */
    protected boolean isOpentelemetryTracingEnabled(){
        // False when no configuration was injected.
        return otelConfiguration != null && otelConfiguration.isTracingEnabled();
    }

    /**
     * Whether opentelemetry is supported or not for the framework.
     * Override in subclass if supported
     * @return boolean as false
     */
    public boolean isOpenTelemetrySupportedForFramework(){
        return false; //by default false
    }

    /**
     * To check if framework is MQ or not
     * @return boolean
     */
    protected boolean isFrameworkMQ() {
        // When true, endSpan ends a producer span instead of a client span; the flag is also
        // passed in when the trace context provider is built.
        return false;
    }

    /**
     * Runs before the instrumented call. A new exit call is started only when none is in progress
     * on the current data store, so nested instrumented calls inside one outgoing call share it.
     * Only the interceptor that created it (firstInChainExitCall) numbers it, takes the snapshot
     * begin sample and opens a span, while backend resolution and correlation may also run for
     * nested interceptors.
     */
    public void onMethodBeginTracked(MethodExecutionEnvironment env) {

        // These locals shadow the fields so this callback uses the current log level on every
        // invocation.
        boolean isDebug = logger.isDebugEnabled();
        boolean isTrace = logger.isTraceEnabled();
        if (isTrace) {
            logger.trace("onMethodBeginTracked entered for MethodExecutionEnvironment " + (env != null ? env.toString() : "null"));
        }

        // get the parent context - may not exist
        ICurrentTransactionContext txContext = transactionMonitor.getCurrentTransaction();
        // Stored on the inherited context field for helpers that read it rather than taking the
        // context as an argument.
        this.context = txContext;

        ICurrentRequestContext requestContext = transactionMonitor.getCurrentRequestContext();
        
        // Stack traces for uninstrumented code are reported only outside a transient BT. The first
        // argument tells the utility whether this exit call has neither a transaction nor a
        // request context.
        if(!transactionMonitor.getBTContext().isInsideTransientBT())
        	{UninstrumentedCodeUtils.reportTransientStackTraceIfEnabled(txContext == null && requestContext == null,
        			transientHandler, basicCallGraphGenerator, getExitPointName(), getExitPointType());}
        
        // Find-entry-point reporting does not depend on the transaction state and runs whenever
        // that mode is running, even if the exit call is then ignored.
        if(findEntryPointConfiguration != null && findEntryPointConfiguration.isRunning()){
			UninstrumentedCodeUtils.reportTransientStackTraceIfFEPEnabled(findEntryPointEventChannel, basicCallGraphGenerator,
						getExitPointName(),
						getExitPointType(), null);
		}

      // Proceed only if the context was initialized or a request context not created by a service endpoint exists.
        if (txContext != null || (requestContext != null && !requestContext.isCreatedByServiceEndpoint())) {
            // When configuration turns this exit point off, nothing is tracked, resolved or
            // propagated for this invocation.
            if (disableMonitoring(txContext)) {
                return;
            }

            // context is either transaction context or request context
            IRequestDataStore exitCallTracker = (txContext != null) ? txContext : requestContext;

            // The transaction context is used as the store of the current exit call whenever it
            // exists; the request context is used only without one. An Exception thrown by the
            // bookkeeping below is caught and logged, so it does not reach the instrumented code.
            try {
                if (isTrace) {
                    logger.trace("TEXP : Begin Context > " + txContext + "< env > " + env + "<");
                }

                // Stays false for a nested interceptor that finds an exit call already in
                // progress.
                boolean firstInChainExitCall = false;
                CurrentExitCall currentExitCall = exitCallTracker.getCurrentExitCall();
                // A null result means no outer instrumented call is tracking an exit yet.
                if (currentExitCall == null) {
                    // no exit call is in progress yet, so this interceptor starts one
                    currentExitCall = createCurrentExitCall(env);
                    // A subclass may return null from createCurrentExitCall to decline tracking
                    // this invocation; nothing is stored and no correlation is attempted then.
                    if (currentExitCall == null) {
                        logger.debug("No exit call detected");
                        return;
                    }
                    
                    // With network visibility on, the exit call is also placed in the async local
                    // storage before it is stored on the tracker, and the socket event manager is
                    // told an exit is being registered.
                    boolean netvizEnabled = socketEventManager != null && socketEventManager.isEnabled();
                    if (netvizEnabled) {
                    	if (LifeCycleManager.getInjector() != null)
                         {
                         	LifeCycleManager.getInjector().getAsyncLocalStorageManager().setCurrentExitCall(currentExitCall);
                         }
                    }
                    // From here until onMethodEndTracked clears it, nested interceptors on the
                    // same tracker find this exit call.
                    exitCallTracker.setCurrentExitCall(currentExitCall);

                    firstInChainExitCall = true; // mark this as an actual "From BT" call
					
					if (netvizEnabled) {
						socketEventManager.registerExitForNetviz();
					}

                    if (logger.isDebugEnabled()) {
                        logger.debug("onMethodBeginTracked created CurrentExitCall " + currentExitCall);
                    }
                } else {

                    if (logger.isDebugEnabled()) {
                        logger.debug("onMethodBeginTracked found pre-existing CurrentExitCall " + currentExitCall);
                    }
                }

                // Begin-time resolution runs only while the exit call has neither a component ID
                // nor exit call info, so a nested interceptor skips it once an outer one
                // succeeded. On failure, correlation may still be set up for a transaction, but
                // the exit call is removed, so no numbering, snapshot sample or span follows and
                // onMethodEndTracked finds no exit call.
                if (isHostResolverOnMethodBegin() && (currentExitCall.getComponentID() == null && currentExitCall.getExitCallInfo() == null)) {
                    boolean validHost = identifyBackend(currentExitCall, env, exitCallTracker);
                    if (!validHost) {
                        if (txContext != null) {
                            if (isTransactionCorrelator() && isTransactionCorrelatorOnMethodBegin())
                                setupCorrelation(txContext, currentExitCall, env);
                        }
                        else
                        {
                            logger.debug("No current transaction, will not attempt to setupCorrelation.");
                            if (logger.isTraceEnabled()) {
                                // A throwaway exception is logged only to capture the current call
                                // stack at trace level.
                                logger.trace("Request stack:", new Exception());
                            }                     
                        }

                        exitCallTracker.setCurrentExitCall(null);
                        return; //do not proceed to generate a snapshot if no call is going to follow
                    }
                }

                // Only the creator numbers the call in a transaction: for the third such call the
                // counter returns 3, which is stored on the exit call and later used in the
                // snapshot sequence string. The begin sample is taken only while a snapshot runs
                // and the exit call limit is not reached.
                if (txContext != null && firstInChainExitCall) {
                    int correlatedExitCallCount = txContext.incrementAndGetExitCallCounter();
                    currentExitCall.setExitCallCounter(correlatedExitCallCount);
                    if (txContext.isSnapshotEnabled()) {
                        if (!txContext.isExitCallLimitReached()) {
                            transactionMonitor.getSnapshotService().collectSampleForExitCallBegin(txContext, getExitPointType(), currentExitCall);
                        }
                    }
                }
                // This also runs for nested interceptors and when txContext is null with only a
                // request context; setupCorrelation returns early once the exit call records that
                // its context was propagated, so headers are written at most once per exit call.
                if (isTransactionCorrelator() && isTransactionCorrelatorOnMethodBegin()) {
                    setupCorrelation(txContext, currentExitCall, env);
                }

                if (isDebug) {
                    debugIfNotJDBC("Exit call for " + getName() + " set to " + currentExitCall);
                }
                
                // Nested interceptors never open a second span for the same exit call.
                if (firstInChainExitCall) {
                	createOutgoingSpan(env, txContext, currentExitCall);
				}

            } catch (Exception e) {
                // Exceptions that InterceptorExceptionLogging does not class for error level are
                // logged only at debug.
                boolean shouldLogAsError = InterceptorExceptionLogging.LogAtErrorLevel(e);
                if (shouldLogAsError) {
                    logger.error("Error in onMethodBeginTracked for exit call  " + env + " of the type "
                            + getExitPointType() + ", Current TC : " + txContext, e);
                } else {
                    if (logger.isDebugEnabled()) {
                        logger.debug("Error in onMethodBeginTracked for exit call  " + env + " of the type "
                                + getExitPointType() + ", Current TC : " + txContext, e);
                    }
                }
            }

        } else {
            // the case where there is no transaction and either no request or a request started by a service endpoint

            if (isTransactionCorrelator() && transactionMonitor.isDownstreamTransactionDetectionDisabled() &&
                            !transactionMonitor.getExitCallMonitoringConfig().disableCorrelation(
                                            getExitPointType(), getExitPointName(), null))
            {
                // Without a tracked context, a correlator still writes a correlation header built
                // from a null context when downstream transaction detection is disabled and
                // correlation is not turned off for this exit point; no exit call is tracked.
                propagateTransactionContext(env, null);
            }

            // The request stack may then be walked for entry point discovery; see
            // logRequestStackIfEnabled.
            logRequestStackIfEnabled();
        }
    }

    /**
     * Create new outgoing Span
     *
     * @param env
     * @param txContext
     * @param currentExitCall
     */
	protected void createOutgoingSpan(MethodExecutionEnvironment env, ICurrentTransactionContext txContext,
			CurrentExitCall currentExitCall) {

        // No provider and no span are built while OpenTelemetry is off for this interceptor.
        if (!isOpenTelemetryEnabled()) {
            return;
        }

		//extract trace context info from propagator abstraction
        OtelTraceContextProvider contextProvider = provideAppdynamicsTraceContextProvider(env.getInvokedObject(),
                env.getClassName(), env.getMethodName(), env.getParamValues(), currentExitCall);

        // Without a transaction context tic stays null, so the span is created with no parent and
        // is not stored on any context here.
        OtelSpan parentSpan = null;
		TransactionIdentificationContext tic = txContext != null ? txContext
				.getTransactionIdentificationContext() : null;
        // The parent is the transaction's current span, if there is one, and the new span then
        // replaces it on the identification context.
        parentSpan = tic != null ? tic.getOtelSpan() : null;

        // The span reference is not kept by this class apart from the identification context;
        // endSpan later ends the SDK's current client or producer span without passing it.
        OtelSpan otelSpan = otelSdk.createOutgoingSpan(contextProvider,
                parentSpan);


		if (tic != null) {
			logger.debug("setting otel span in tic.");
			tic.setOtelSpan(otelSpan);
		}
	}

    /**
     * Provides OtelTraceContextProvider built from the appdynamics propagator which is specific to exitcall and environment
     * @param invokedObject
     * @param className
     * @param methodName
     * @param paramValues
     * @param currentExitCall
     * @return Returns the OtelTraceContextProvider implementation of AppdynamicsExtractor
     */
    protected OtelTraceContextProvider provideAppdynamicsTraceContextProvider(Object invokedObject,String className,String methodName, Object[] paramValues, CurrentExitCall currentExitCall){
        // Combines three subclass hooks, span name, propagator and attributes; with the defaults
        // this yields a className:methodName name, the no-op propagator and an empty attribute
        // list.
        String spanName = getSpanName(currentExitCall, className, methodName, paramValues);
        OtelPropagator propagator = provideAppdynamicsPropagator(invokedObject, paramValues);

        return otelSdk.createOtelTraceContextProvider(spanName,
                propagator,
                provideAppdynamicsSpanAttributes(currentExitCall),
                isFrameworkMQ());
    }

    /**
     * When generateSpanNameFromExitCall yields a value that isNotEmpty rejects, such as the
     * default empty string, the name falls back to class and method: class com.x.Client and method
     * send give "com.x.Client:send".
     */
    protected String getSpanName(CurrentExitCall currentExitCall, String className, String methodName, Object[] paramValues) {
        String spanName = generateSpanNameFromExitCall(currentExitCall);
        if (StringOperations.isNotEmpty(spanName)) {
            return spanName;
        }

        logger.trace("Host not found. Using a default className:methodName span name");
        return className + ":" + methodName;
    }

    /**
     * Generate the name the otel span from exit point
     * @param currentExitCall
     * @return span name
     */
    protected String generateSpanNameFromExitCall(CurrentExitCall currentExitCall) {
        // The default empty name makes getSpanName use the className:methodName fallback.
        return "";
    }

    /**
     * Provides Opentelemetry propagator for the appdynamics tracing specification
     * @param invokedObject
     * @param paramValues
     * @return Returns OtelPropagator<Object>, a custom tracing implementation for Appdynamics
     */
    protected OtelPropagator<Object> provideAppdynamicsPropagator(Object invokedObject, Object[] paramValues){
        // The default propagator injects nothing; subclasses return one that can write into their
        // own carrier.
        return NoOpPropagator.INSTANCE;
    }

    /**
     * Provides Appdynamcis specific span atrributes
     * @param currentExitCall
     * @return list of otel span attributes
     */
    protected List<OtelSpanAttribute> provideAppdynamicsSpanAttributes(CurrentExitCall currentExitCall){
        // A new mutable list is returned on each call.
        return new ArrayList<OtelSpanAttribute>();
    }

    /**
     * Provide the correlation header after opentelemetry span has been created
     * @return correlation header string
     */
	protected String provideCorrelationHeader() {
		return null;
	}

    /**
     * Runs after the instrumented call. Only the interceptor for which the stored exit call passes
     * isOriginatingCall does any work. It finishes the exit call, may resolve the backend, builds
     * a snapshot record, reports metrics and errors and decides whether to keep the call. Once
     * past the early checks, the finally block clears the exit call, records any thrown exception,
     * ends the span and feeds analytics.
     */
    public void onMethodEndTracked(MethodExecutionEnvironment env) {
        boolean isDebug = logger.isDebugEnabled();
        boolean isTrace = logger.isTraceEnabled();
        if (isTrace) {
            logger.trace("onMethodEndTracked entered for MethodExecutionEnvironment " + (env != null ? env.toString() : "null"));
        }

        // The uninstrumented-code thread local flag has to be reset at the end of the method
        UninstrumentedCodeUtils.clearFlagThreadLocal();

        // get the current TC instance
        ICurrentTransactionContext txContext = transactionMonitor.getCurrentTransaction();
        // Refreshed so notifyExitCall below receives the current transaction context through the
        // inherited field.
        this.context = txContext;

        ICurrentRequestContext requestContext = transactionMonitor.getCurrentRequestContext();

        // there is an exit call but no bt context
        if (txContext == null && requestContext == null) {
            // Without any context, an exception thrown by the call is still reported to the error
            // monitor, with no exit point context and -1 as the third argument.
            if (env.getThrownException() != null) {
                transactionMonitor.getErrorMonitor().reportError(ErrorObjectFactory.getErrorObject(env.getThrownException(), null, -1L));
            }
            return;
        }

        // The context is either the Transaction context or a request context
        IRequestDataStore exitCallTracker = (txContext != null) ? txContext : requestContext;

        // get the exit call
        CurrentExitCall currentExitCall = exitCallTracker.getCurrentExitCall();
        // Nested interceptors, and calls whose exit call was removed at begin, stop here and leave
        // any exit call for the interceptor that passes isOriginatingCall.
        if (currentExitCall == null || !currentExitCall.isOriginatingCall(this)) {
            return;
        }
        // Database exit types follow the separate SQL capture limits and JDBC thresholds below.
        boolean isDBCall = EntryExitPointTypeUtils.isDatabaseType(getExitPointType());

        // Cleared only when end-time backend resolution fails; that suppresses analytics in the
        // finally block.
        boolean collectAnalyticsData = true;

        try {
            // Called before getElapsedTime, so the elapsed time is read after the exit call has
            // been ended.
            currentExitCall.endExitCall();

            // For subclasses that resolve the backend only at end. On failure a paused snapshot is
            // resumed and all reporting is skipped, though the finally block still clears the exit
            // call and ends the span.
            if (isHostResolverOnMethodEnd()) {
                boolean validHost = identifyBackend(currentExitCall, env, exitCallTracker);
                if (!validHost) {
                    if (txContext != null) {
                        transactionMonitor.getSnapshotService().resumeSnapshot(txContext);
                    }
                    collectAnalyticsData = false;
                    return;
                }
                // End-time correlation is nested inside end-time resolution, so it never runs
                // unless isHostResolverOnMethodEnd is also true.
                if (isTransactionCorrelatorOnMethodEnd()) {
                    setupCorrelation(txContext, currentExitCall, env);
                }
            }

            int timeTaken = currentExitCall.getElapsedTime();
            IErrorObject errorObject = null;
            SnapshotExitCall snapshotExitCall = null;
            // isError may be overridden; the default treats any thrown exception as an error.
            if (isError(env)) {
                errorObject = ErrorObjectFactory.getErrorObject(env.getThrownException(), currentExitCall.getExitPointContext(), -1L);
            }
            
            // A snapshot record is built only for a resolved component while the context's exit
            // call limit is not reached; otherwise snapshotExitCall stays null and the same check
            // below keeps the snapshot branches from using it.
            if(currentExitCall.getComponentID() != null && !(txContext != null ? txContext.isExitCallLimitReached() : requestContext.isExitCallLimitReached()))
        	{
        		snapshotExitCall = createSnapshotExitCall(txContext, env, timeTaken, errorObject); 
        	}

            // Network visibility is notified of each finished exit call, independent of whether
            // this interceptor reports metrics.
            if (socketEventManager != null && socketEventManager.isEnabled()) {
                socketEventManager.notifyExitCall(currentExitCall, context);
			}

            // Interceptors that are not metrics reporters skip metrics, errors and snapshot
            // handling, but still reach the save-all retention and the finally block.
            if (isMetricsReporter()) {
                if (isTrace) {
                    logger.trace("TEXP : End Context > " + txContext + "< env > " + env + "<");
                }

                // Either stores a deferred metric on the request context or reports against the
                // BT, depending on which context exists.
                reportTimeTaken(txContext, requestContext, env, timeTaken, currentExitCall);

                if (txContext != null) {
                    reportCustomMetrics(txContext, env);
                }
                // Errors are reported here only by metrics reporters; the no-context case earlier
                // reports regardless.
                if (errorObject != null) {
                    transactionMonitor.getErrorMonitor().reportError(errorObject);
                }

                if(currentExitCall.getComponentID() != null && !(txContext != null ? txContext.isExitCallLimitReached() : requestContext.isExitCallLimitReached())) {
                    // With a running snapshot, a call is kept if it is not high volume or took at
                    // least the snapshot minimum duration; with a 10 ms minimum, a high-volume 4
                    // ms call is not kept here and falls to the else branch instead.
                    if (txContext != null && txContext.isSnapshotEnabled() && (!currentExitCall.isHighVolume() ||
                            timeTaken >= transactionMonitor.getSnapshotService().getMinDurationForExitCallSave())) {

                        // Once a transaction's SQL capture limit is reached, database calls are no
                        // longer added; sampling is resumed instead.
                        boolean skipSECCreation = isDBCall && txContext.isSQLCaptureLimitReached();
                        if (!skipSECCreation) {
                            addBackendCallDetailsForSnapshot(env, snapshotExitCall);
                            reportExitCallForSnapshot(txContext, env, snapshotExitCall, currentExitCall);
                            if (isDBCall) {
                                exitCallTracker.addQuery(snapshotExitCall);
                            }
                            exitCallTracker.incrementGlobalExitCallCounter();
                        } else {
                            // do not allow in sample for this network request
                            txContext.getSnapshot().resumeSampling();
                        }
                    } else {
                        // Without a running snapshot, or for a short high-volume call, a database
                        // call is still kept as a query if it threw or met the JDBC sample
                        // threshold and the tracker's capture limit allows it.
                        if (isDBCall && (env.getThrownException() != null ||
                                timeTaken >= transactionMonitor.getSnapshotService().getAppropriateMinDurationForJDBCCallSample())) {

                            if (!exitCallTracker.isSQLCaptureLimitReached()) {
                                addBackendCallDetailsForSnapshot(env, snapshotExitCall);
                                exitCallTracker.addQuery(snapshotExitCall);
                                exitCallTracker.incrementGlobalExitCallCounter();
                            } else if (txContext != null && txContext.isSnapshotEnabled()) {
                                //if snapshot is running and we are in a db call with too many sqls captured already
                                // we want to defer the sampling.  Note that this defaults to txContext and not requestContext
                                txContext.getSnapshot().resumeSampling();
                            }
                        }
                        //handle non-database exit calls that are not saved to a running snapshot
                        else if (!isDBCall && (env.getThrownException() != null || getExitPointType() == TransactionExitPointType.JMS ||
                                getExitPointType() == TransactionExitPointType.CUSTOM_ASYNC ||
                                AsyncMessagingType.isCustomAsyncMessagingService(getExitPointName()) ||
                                timeTaken >= transactionMonitor.getSnapshotService().getMinDurationForExitCallSave())) {
                            // Non-database calls not added to a snapshot are saved on the tracker
                            // when they threw, are JMS or custom async messaging, or took at least
                            // the minimum duration; the tracker's own snapshot exit call, fetched
                            // with argument true, is used here instead of the one built above.
                            addBackendCallDetailsForSnapshot(env, exitCallTracker.getSnapshotExitCall(true));
                            exitCallTracker.saveCurrentExitCall(errorObject);
                            exitCallTracker.incrementGlobalExitCallCounter();
                        }
                    }
                }
            }

            // With save-all enabled, the tracker may keep a summary of a call not saved above; the
            // flag tells it whether the call threw.
            if (transactionMonitor.isSaveAllExitCalls()) {
                exitCallTracker.retainExitCallSummaryIfNotSaved(env.getThrownException() != null, txContext);
            }
        }
        catch (Exception e) {
            // Unlike the begin callback, every Exception here is logged at error level.
            logger.error("Error in onMethodEndTracked for exit call  " + env + " of the type "
                    + getExitPointType() + ", Current TC :" + txContext, e);
        } finally {
            // Cleared first so the tracker does not keep this exit call for the next invocation
            // even if a later cleanup step fails.
            exitCallTracker.setCurrentExitCall(null);
            // The error is passed to the SDK before endSpan runs, while the span is still open.
            if (env.getThrownException() != null) {
                recordSpanError(env.getThrownException());
            }
            endSpan(currentExitCall);
            if (isDebug) {
                logger.debug("onMethodEndTracked cleared CurrentExitCall from " + exitCallTracker.toString());
            }
			
			// Called on every completed exit call that reached this point, including the
			// request-context case where txContext is null.
			EUMContext.notifyEUMContextOnExitCallEnd(txContext);

            // Analytics receives the exit call only when the subclass allows it, this is a metrics
            // reporter, the collector is enabled, the transaction should report to analytics, and
            // end-time resolution did not fail.
            if (reportExitCallToAnalytics()) {
                IAnalyticsCollector analyticsCollector = transactionMonitor.getBTContext().getAnalyticsCollector();
                if (isMetricsReporter() && analyticsCollector.isEnabled() && transactionMonitor.shouldReportToAnalytics(txContext) &&
                        collectAnalyticsData) {
                    analyticsCollector.addExitCall(currentExitCall);
                    addSqlDataForAnalytics(currentExitCall, env, analyticsCollector, TransactionMonitoringService.getConfigurationChannel());
                }
            }
        }
    }

    /**
     * Allows adding details such as SQL, Sql Template for exit calls for analytics collector.
     */
    protected void addSqlDataForAnalytics(CurrentExitCall currentExitCall, MethodExecutionEnvironment env, IAnalyticsCollector analyticsCollector, TransactionConfigChannel configChannel) {
    }

    /**
     * Whether to report exit call information to analytics collector
     * Defaults to true, can be disabled in certain fw specific exitcall implementations
     * @return
     */
    protected boolean reportExitCallToAnalytics(){
    	return true;
	}

    /**
     * Hook for extra metrics, called only by metrics reporters and only with a transaction
     * context.
     */
    protected void reportCustomMetrics(ICurrentTransactionContext context, MethodExecutionEnvironment env) {
    }

    /**
     * Returns -1, the NO_CUSTOM_EXIT_POINT value, unless overridden.
     */
    protected long getCustomExitPointId() {
        return -1;
    }

    /**
     * Selects the OOTB custom branches in the static reportTimeTaken for CUSTOM and CUSTOM_ASYNC
     * types.
     */
    private boolean hasCustomExitPoint() {
        return getCustomExitPointId() != -1;
    }

    /**
     * Returns true only when the subclass resolver exists, is initialized, finds a host, and the
     * exit call then has host info. A resolved component ID is preferred; otherwise the host's
     * exit call info is copied unless the exit call already has one. A false result clears the
     * exit call at begin and cancels reporting at end.
     */
    protected boolean identifyBackend(CurrentExitCall currentExitCall, MethodExecutionEnvironment env, IRequestDataStore exitCallTracker) {
        IBackendResolver backendResolver = getBackendResolver(env, exitCallTracker);
        boolean isInitialized = false;
        if (backendResolver == null) {
            return isInitialized;
        }
        isInitialized = backendResolver.isInitialized();
        if (isInitialized) {
            HostInfo hostInfo = backendResolver.identifyBackendHost(currentExitCall);
            if (hostInfo == null) {
                return false;
            }
            String componentId = ComponentResolver.resolveComponentID(hostInfo);
            if (componentId != null) {
                currentExitCall.setComponentID(componentId);
            } else {
                if (hostInfo.getExitCallInfo() != null && currentExitCall.getExitCallInfo() == null) {
                    currentExitCall.setExitCallInfo(hostInfo.getExitCallInfo());
                }
                if (isDebug) {
                    logger.debug("Component id not available, setting exit call info to " + hostInfo.getExitCallInfo());
                }
            }
            // Answered by the exit call itself, so host info set before this call also counts.
            return currentExitCall.hasHostInfo();
        }
        return isInitialized;
    }

    /**
     * Reports time taken
     * If there is current context the current transaction is used to report the time taken.  This context is available
     * when the thread is in the context of a given BT.  here a contextually accurate count of calls in the context
     * of a given transaction is also available.
     * <br/>
     * if there is no current context, a current request context may exist.  A current request context is
     * created in a delegate endpoint such as a servlet or web service when a BT has not yet been created.  The
     * request context is used to delay the reporting of metrics until the BT is determined.
     *
     * @param context
     * @param requestContext
     * @param env
     * @param timeTaken
     * @param exitCall
     */
    protected void reportTimeTaken(ICurrentTransactionContext context,
                                   ICurrentRequestContext requestContext,
                                   MethodExecutionEnvironment env,
                                   int timeTaken,
                                   CurrentExitCall exitCall) {

        // With only a request context, nothing is reported now: a deferred metric is stored on the
        // exit call while the request context still allows another deferred exit call, and the
        // static reportTimeTaken(context, deferredMetric) reports it later.
        if (context == null && requestContext != null) { // request context
            if (exitCall != null && requestContext.incrementDeferredExitCallCounterIfPossible()) {
                exitCall.setDeferredExitCallMetric(createDeferredExitPointMetric(env, timeTaken,
                        exitCall.getComponentID(), exitCall.getExitCallInfo()));
            }
        } else if (context != null) { // tx context
            // When configuration disables this exit point, the reporters are still called but with
            // toReportARTAndErrorMetric false.
            boolean isExitPointDisabledInConfig = transactionMonitor.getExitCallMonitoringConfig().disableMonitoring(getExitPointType(), getExitPointName());
            boolean toReportARTAndErrorMetric = isExitPointDisabledInConfig ? false : isResponseTimeAndErrorReporter();

            // Component ID, exit type, exit call info, nanosecond flag and exit component are read
            // from the transaction's current exit call, while exitCall is passed separately as the
            // CurrentExitCall argument.
            reportTimeTaken(context, context.getTransaction(), context.getCallerComponentList(), context.getCurrentExitCall().getComponentID(),
                    context.getCurrentExitCall().getExitType(), context.getCurrentExitCall().getExitCallInfo(),
                    exitCall, timeTaken, isError(env), hasCustomExitPoint(), getCustomExitPointId(), getExitPointName(),
                    toReportARTAndErrorMetric, context.getCurrentExitCall().isTimeElapsedInNanos(),
                    context.getCurrentExitCall().getExitComponent());
        }
    }

    /**
     * Captures every value the later report needs, with the ART and error flag computed by the
     * same rule as the transaction path.
     */
    private DeferredExitCallMetric createDeferredExitPointMetric(MethodExecutionEnvironment env, int timeTaken, String componentId, ExitCallInfo exitCallInfo) {
        DeferredExitCallMetric metric = new DeferredExitCallMetric();
        metric.exitPointType = getExitPointType();
        metric.customExitPointId = getCustomExitPointId();
        metric.hasCustomExitPoint = hasCustomExitPoint();
        metric.componentId = componentId;
        metric.exitPointName = getExitPointName();
        metric.exitCallInfo = exitCallInfo;
        metric.isError = isError(env);
        metric.timeTaken = timeTaken;
        boolean isExitPointDisabledInConfig = transactionMonitor.getExitCallMonitoringConfig().disableMonitoring(getExitPointType(), getExitPointName());
        metric.toReportARTAndErrorMetric = isExitPointDisabledInConfig ? false : isResponseTimeAndErrorReporter();
        return metric;
    }

    /**
     * Subclasses may override this; the name is used in configuration lookups, metrics and
     * snapshot records.
     */
    protected String getExitPointName() {

        return EnumHelper.getName(getExitPointType(), getExitPointType());
    }

    //
    // Exports available for deferred resolution
    //

    public static void reportTimeTakenForQueries(IRequestDataStore requestDataStore) {
        // With no current transaction it reads getQueries, otherwise getCRCQueries, and reports
        // each aggregated query once per counted call.
        ICurrentTransactionContext ctc = TransactionMonitoringService.getTransactionMonitor().getCurrentTransaction();
        List<SnapshotExitCall> list = (ctc == null) ? requestDataStore.getQueries() : requestDataStore.getCRCQueries();
        for (SnapshotExitCall sec : list) {
            // Time is split by integer division: 100 ms over 3 calls reports 33 ms three times.
            int timeTakenPerCall = sec.getTimeTakenInMillis() / sec.getCount();
            for (int i = 0; i < sec.getCount(); i++) {
                // All calls of one aggregate share one error flag, true if any error was counted.
                // With no transaction the BT and caller chain are null, which leads to the
                // component-only branch of reportTimeTaken.
                if (ctc == null)
                    reportTimeTaken(ctc, null, null, sec.getToComponentId(), sec.getType(), null, null,
                            timeTakenPerCall, sec.getErrorCount() > 0, sec.getCustomExitPointId() != -1,
                            sec.getCustomExitPointId(), sec.getExitPointName(), true, false, null);
                else
                    reportTimeTaken(ctc, ctc.getTransaction(), ctc.getCallerComponentList(), sec.getToComponentId(),
                            sec.getType(), null, null, timeTakenPerCall, sec.getErrorCount() > 0,
                            sec.getCustomExitPointId() != -1, sec.getCustomExitPointId(), sec.getExitPointName(), true, false, null);
            }
        }
    }

    /**
     * Reports a metric deferred on a request context; with a null context the BT and caller chain
     * are null and only component metrics are reported.
     */
    public static void reportTimeTaken(ICurrentTransactionContext context, DeferredExitCallMetric deferredMetric) {
        reportTimeTaken(context, (context != null ? context.getTransaction() : null), (context != null ? context.getCallerComponentList() : null),
                deferredMetric.componentId, deferredMetric.exitPointType, deferredMetric.exitCallInfo, null, deferredMetric.timeTaken,
                deferredMetric.isError, deferredMetric.hasCustomExitPoint, deferredMetric.customExitPointId, deferredMetric.exitPointName,
                deferredMetric.toReportARTAndErrorMetric, false, null);
    }
    
    

    /**
     * With a BT, data goes to the BT's performance holder and the component reporter, registered
     * by component ID or unregistered by exit call info, plus cross-app and backend reporters for
     * registered non-OOTB calls. Without a BT only the component reporter is used. Any Exception
     * is logged as a warning and not rethrown.
     */
    public static void reportTimeTaken(ICurrentTransactionContext ctc, AgentBusinessTransaction bt, List<ComponentLink> callerChain,
                                       String componentId, TransactionExitPointType exitPointType, ExitCallInfo exitCallInfo,
                                       CurrentExitCall currentExitCall, int timeTaken, boolean isError,
                                       boolean hasCustomExitPoint, long customExitPointId, String exitPointName,
                                       boolean toReportARTAndErrorMetric,
                                       boolean isElapsedTimeInNanos,
                                       AExitComponent exitComponent) {

        try {
            if (bt != null) {
                // Zero when no CurrentExitCall is passed, as in the deferred and query reporting
                // paths.
                long heapAllocations = (currentExitCall == null) ? 0 : currentExitCall.getHeapAllocationsInExit();
                if (componentId != null) {
                    // CUSTOM and CUSTOM_ASYNC split on hasCustomExitPoint: without a custom exit
                    // point they report like any registered call; with one they use the OOTB
                    // methods under a name derived from the custom exit point ID.
                    if (exitPointType == TransactionExitPointType.CUSTOM || exitPointType == TransactionExitPointType.CUSTOM_ASYNC) {
                        if (!hasCustomExitPoint) {
                            bt.getPerformanceDataHolder().reportRegisteredExitCallData(ctc, componentId, exitPointType, exitPointName, callerChain, toReportARTAndErrorMetric, timeTaken, isError, isElapsedTimeInNanos, currentExitCall, exitComponent, heapAllocations);
                            TransactionMonitoringService.getTransactionMonitor().getComponentMetricReporter().reportRegisteredExitCallData(ctc, callerChain, componentId, exitPointType, exitPointName, toReportARTAndErrorMetric, timeTaken, isError, isElapsedTimeInNanos, currentExitCall, exitComponent, heapAllocations);

                            // Cross-app metrics are sent only for components ExitComponentHelper
                            // classes as foreign.
                            if (ExitComponentHelper.isForeignComponent(exitComponent)) {
                                TransactionMonitoringService.getTransactionMonitor().getCrossAppMetricReporter().reportRegisteredExitCallData(exitPointType, exitPointName, toReportARTAndErrorMetric, timeTaken, isError, isElapsedTimeInNanos, exitComponent);
                            }

                            // Backend metrics are sent when the transaction's current exit call
                            // has a backend call ID.
                            if (isExitCallBackendUnresolved(ctc)) {
                                TransactionMonitoringService.getTransactionMonitor().getBackendMetricReporter().reportExitCallData(exitPointType, exitPointName, timeTaken, isError);
                            }
                        } else {
                            //Implement custom exit point display name for OOTB custom exit points
                            String nameForMetric = (customExitPointId > 0 ? customExitPointId + "" : exitPointName);
                            // nameForMetric is the ID as text when positive, so 42 gives "42";
                            // zero or a negative ID uses exitPointName.
                            bt.getPerformanceDataHolder().reportOOTBCustomRegisteredExitCallData(ctc, componentId, exitPointType, callerChain, nameForMetric, toReportARTAndErrorMetric, timeTaken, isError, isElapsedTimeInNanos, currentExitCall, exitComponent, heapAllocations);
                            TransactionMonitoringService.getTransactionMonitor().getComponentMetricReporter().reportOOTBCustomRegisteredExitCallData(ctc, componentId, exitPointType, callerChain, nameForMetric, toReportARTAndErrorMetric, timeTaken, isError, isElapsedTimeInNanos, currentExitCall, exitComponent);
                        }
                    } else {
                        bt.getPerformanceDataHolder().reportRegisteredExitCallData(ctc, componentId, exitPointType, exitPointName, callerChain, toReportARTAndErrorMetric, timeTaken, isError, isElapsedTimeInNanos, currentExitCall, exitComponent, heapAllocations);
                        TransactionMonitoringService.getTransactionMonitor().getComponentMetricReporter().reportRegisteredExitCallData(ctc, callerChain, componentId, exitPointType, exitPointName, toReportARTAndErrorMetric, timeTaken, isError, isElapsedTimeInNanos, currentExitCall, exitComponent, heapAllocations);

                        if (ExitComponentHelper.isForeignComponent(exitComponent)) {
                            TransactionMonitoringService.getTransactionMonitor().getCrossAppMetricReporter().reportRegisteredExitCallData(exitPointType, exitPointName, toReportARTAndErrorMetric, timeTaken, isError, isElapsedTimeInNanos, exitComponent);
                        }

                        if (isExitCallBackendUnresolved(ctc)) {
                            TransactionMonitoringService.getTransactionMonitor().getBackendMetricReporter().reportExitCallData(exitPointType, exitPointName, timeTaken, isError);
                        }
                    }
                } else if (exitCallInfo != null) {
                    // Without a component ID, calls that have exit call info go only to the BT's
                    // performance holder, not to the component, cross-app or backend reporters;
                    // with neither, nothing is reported here.
                    if (exitPointType == TransactionExitPointType.CUSTOM || exitPointType == TransactionExitPointType.CUSTOM_ASYNC) {
                        if (!hasCustomExitPoint) {
                            bt.getPerformanceDataHolder().reportUnregisteredExitCallData(ctc, exitCallInfo, exitPointType, exitPointName, callerChain, toReportARTAndErrorMetric, timeTaken, isError, isElapsedTimeInNanos, currentExitCall, exitComponent, heapAllocations);
                        } else {
                            //Implement custom exit point display name for OOTB custom exit points
                            String nameForMetric = (customExitPointId > 0 ? customExitPointId + "" : exitPointName);
                            bt.getPerformanceDataHolder().reportOOTBCustomUnregisteredExitCallData(ctc, exitCallInfo, exitPointType, callerChain, nameForMetric, toReportARTAndErrorMetric, timeTaken, isError, isElapsedTimeInNanos, currentExitCall, exitComponent,heapAllocations);
                        }

                    } else {
                        bt.getPerformanceDataHolder().reportUnregisteredExitCallData(ctc, exitCallInfo, exitPointType, exitPointName, callerChain, toReportARTAndErrorMetric, timeTaken, isError, isElapsedTimeInNanos, currentExitCall, exitComponent, heapAllocations);
                    }
                }
                
         
                // In SLOW heap counting mode with allocations seen in the exit, the tracer
                // receives the thread's full allocation counts at exit end; a missing controller
                // or tracer skips this.
                if(heapAllocations > 0 && AHeapCounter.currentHeapCounter.getCurrentMode() == AHeapCounter.Mode.SLOW)
                {
                	IHeapCountController heapCountController = TransactionMonitoringService.getHeapCountController();
                	if(heapCountController != null)
                	{
                		IHeapAllocationTracer heapAllocationTracer = heapCountController.getHeapAllocationTracer();
                		if(heapAllocationTracer != null)
                		{
                			heapAllocationTracer.setAllAllocationCountsAtExitEnd(ctc, currentExitCall, AHeapCounter.currentHeapCounter.getAllAllocationCountsForCurrentThread());
                		}
                	}
                }

                // Database exit types are left out of this debug line.
                if (logger.isDebugEnabled() && !EntryExitPointTypeUtils.isDatabaseType(exitPointType)) {
                    logger.debug("Reported Exit Point Metrics for bt : " + bt + ", toReportARTAndErrorMetric :"+ toReportARTAndErrorMetric);
                }
            } else {
                // Without a BT, only component metrics are reported; this branch tests the literal
                // -1 instead of hasCustomExitPoint and computes heap allocations inline.
                if (customExitPointId == -1) {
                    TransactionMonitoringService.getTransactionMonitor().getComponentMetricReporter().reportRegisteredExitCallData(ctc, callerChain, componentId, exitPointType, exitPointName, toReportARTAndErrorMetric, timeTaken, isError, isElapsedTimeInNanos, currentExitCall, exitComponent, (currentExitCall == null) ? 0 : currentExitCall.getHeapAllocationsInExit());
                } else {
                    //Implement custom exit point display name for OOTB custom exit points
                    String nameForMetric = (customExitPointId > 0 ? customExitPointId + "" : exitPointName);
                    TransactionMonitoringService.getTransactionMonitor().getComponentMetricReporter().reportOOTBCustomRegisteredExitCallData(ctc, componentId, exitPointType, callerChain, nameForMetric, toReportARTAndErrorMetric, timeTaken, isError, isElapsedTimeInNanos, currentExitCall, exitComponent);
                }
            }
        } catch (Exception e) {
            logger.warn("Error in reporting exit point metrics for bt " + (bt != null ? bt.getInternalName() : "-") + " of exit point type " + exitPointType, e);
        }
    }

    /**
     * True only with a transaction whose current exit call has a non-null backend call ID.
     */
    private static boolean isExitCallBackendUnresolved(ICurrentTransactionContext ctc) {
        return ctc != null && ctc.getCurrentExitCall() != null && ctc.getCurrentExitCall().getBackendCallID() != null;
    }

    /**
     * Database exit types log only at trace level and only when the instance's trace flag was set
     * at construction; other types log at debug.
     */
    private void debugIfNotJDBC(String msg) {
        TransactionExitPointType type = getExitPointType();
        if (!EntryExitPointTypeUtils.isDatabaseType(type)) {
            logger.debug(msg);
        } else if (isTrace) {
            logger.trace(msg);
        }
    }

    /**
     * Writes correlation headers at most once per exit call. It returns when correlation is
     * disabled for this exit point, the BT context says not to propagate, or the exit call already
     * propagated. The traceparent and tracestate headers follow only when trace propagation is
     * enabled and the transaction has a trace context.
     */
    protected void setupCorrelation(ICurrentTransactionContext context, CurrentExitCall currentExitCall, MethodExecutionEnvironment env) {
        IBTContext btContext = transactionMonitor.getBTContext();
        if (transactionMonitor.getExitCallMonitoringConfig().disableCorrelation(getExitPointType(), getExitPointName(), currentExitCall)
                || btContext.isDoNotPropagate() || currentExitCall.hasPropogatedContext()) {
            return;
        }

        // after this, there will be no backend, the backend will be the node
        if (currentExitCall.getComponentID() == null) {
            currentExitCall.setDisablePropogation(true);
        }
        propagateTransactionContext(env, context);
        if (traceContextConfiguration.isPropagationEnabled() && context != null && context.getTraceContext() != null){
            propagateTraceContext(env, context.getTraceContext()); //propagate the transaction trace id for request linking only if available
        }
        currentExitCall.setPropogatedContext(true);
    }


    /**
     * Final so subclasses customize only the carrier, header value and header writing. A null
     * carrier skips propagation; the header name is fixed as singularityheader and the context may
     * be null.
     */
    protected final void propagateTransactionContext(MethodExecutionEnvironment env, @Nullable ICurrentTransactionContext context) {
        Object carrier = getHeaderCarrier(env);
        if (carrier == null) {
            return;
        }
        String correlationHeader = produceCorrelationHeader(context);
        setHeaderOnCarrier(carrier, "singularityheader", correlationHeader);
    }

    /**
     * Writes W3C Trace Context headers in order: a missing traceparent writes neither, and
     * tracestate is written only after traceparent.
     */
    protected final void propagateTraceContext(MethodExecutionEnvironment env, TraceContext traceContext){
        Object carrier = getHeaderCarrier(env);
        if (carrier == null) {
            return;
        }
        //propagate the transaction trace id for request linking
        String traceparentHeader = traceContext.getTraceparent();
        if (traceparentHeader == null){
            return;
        }
        setHeaderOnCarrier(carrier, "traceparent", traceparentHeader);
        String tracestateHeader = traceContext.getTracestate();
        if (tracestateHeader == null){
            return;
        }
        setHeaderOnCarrier(carrier, "tracestate", tracestateHeader);
    }

    /**
     * Returns an empty value, which is still passed to setHeaderOnCarrier unless overridden.
     */
    protected String produceCorrelationHeader(@Nullable ICurrentTransactionContext context) {
        return "";
    }

    /**
     * Writes nothing, so header propagation has no effect until a subclass implements this.
     */
    protected void setHeaderOnCarrier(Object carrier, String headerName, String headerValue) {
    }

    /**
     * Reached only when snapshotExitCall was built under the component and exit call limit check
     * in onMethodEndTracked.
     */
    protected void reportExitCallForSnapshot(ICurrentTransactionContext context, MethodExecutionEnvironment env, SnapshotExitCall snapshotExitCall, CurrentExitCall currentExitCall) {
        transactionMonitor.getSnapshotService().collectSampleForExitCallEnd(context, snapshotExitCall, getExitPointType(), currentExitCall);
        if (isDebug) {
            debugIfNotJDBC("Snapshot reported for " + env + ": timetaken :" + snapshotExitCall.getTimeTakenInMillis() + ": type :" + getExitPointType());
        }
    }

    /**
     * Reads the exit call from transactionMonitor.getCurrentExitCall() rather than from a
     * parameter, and is called from onMethodEndTracked before its finally block clears the
     * tracker's exit call.
     */
    protected SnapshotExitCall createSnapshotExitCall(ICurrentTransactionContext context, MethodExecutionEnvironment env, int timeTaken, IErrorObject errorObject) {
        CurrentExitCall currentExitCall = transactionMonitor.getCurrentExitCall();
        SnapshotExitCall snapshotExitCall = new SnapshotExitCall();

        //errorDetails
        if (errorObject != null) {
            snapshotExitCall.setErrorCount(1);
            snapshotExitCall.setErrorDetails(getErrorMessage(errorObject));
        }

        snapshotExitCall.setCallingMethod(env.safeGetClassName() + "." + env.getMethodName());

        int exitCallCount = currentExitCall.getExitCallCounter();
        // Joins the transaction's correlated sequence string and this call's number with a pipe: a
        // sequence string s and counter 3 give "s|3"; without a sequence string it is just "3".
        String seqString = context != null ? context.getCorrelatedSequenceString() : null;
        if (seqString != null) {
            snapshotExitCall.setSnapshotSequenceCounter(seqString + '|' + exitCallCount);
        } else {
            snapshotExitCall.setSnapshotSequenceCounter(String.valueOf(exitCallCount));
        }

        // Time is left unset for interceptors that do not report response time and errors.
        if (isResponseTimeAndErrorReporter()) {
            snapshotExitCall.setTimeTakenInMillis(timeTaken);
        }
        snapshotExitCall.setToComponentId(currentExitCall.getComponentIDForSnapshotExitCall());
        snapshotExitCall.setType(getExitPointType());
        snapshotExitCall.setExitPointName(getExitPointName());
        // The timestamp is the exit call's start time, not its end.
        snapshotExitCall.setTimestamp(currentExitCall.getStartTimeInMillis());

        return snapshotExitCall;
    }

    protected boolean isError(MethodExecutionEnvironment env) {
        return env.getThrownException() != null;
    }

    protected String getErrorMessage(IErrorObject errorObject) {
        return errorObject.getEventSummary();
    }

    /**
     * Returns true, skipping everything, when the exit type is disabled in the exit point
     * delegate, or when monitoring is disabled for this type and name and either no snapshot runs
     * or snapshots are disabled too. A disabled exit point is therefore still tracked while a
     * snapshot runs, unless snapshots are also disabled.
     */
    protected boolean disableMonitoring(ICurrentTransactionContext context) {
        if (transactionMonitor.getExitCallMonitoringConfig().isDisabledInExitPointDelegate(getExitPointType())) {
            return true;
        }
        if (transactionMonitor.getExitCallMonitoringConfig().disableMonitoring(getExitPointType(), getExitPointName())) {
            if (context == null || !context.isSnapshotEnabled()) {
                if (isTrace) {
                    logger.trace("Exit call monitoring disabled for [" + getExitPointType() + "]");
                }
                return true;
            } else if (transactionMonitor.getExitCallMonitoringConfig().disableSnapshots(getExitPointType(), getExitPointName())) {
                return true;
            }

        }
        return false;
    }

    /**
     * Defaults to the metrics reporter flag; when false, the ART and error flag passed to the
     * reporters is false and snapshot records get no time.
     */
    protected boolean isResponseTimeAndErrorReporter() {
        return isMetricsReporter();
    }

    protected abstract boolean isMetricsReporter();

    /**
     * True to resolve the backend in onMethodBeginTracked; isHostResolverOnMethodEnd enables
     * resolution at end.
     */
    protected abstract boolean isHostResolverOnMethodBegin();

    /**
     * May return null, which makes identifyBackend return false.
     */
    protected abstract IBackendResolver getBackendResolver(MethodExecutionEnvironment env, IRequestDataStore exitCallTracker);

    protected abstract boolean isTransactionCorrelator();

    /**
     * Receives the correlation and trace headers; null disables all header propagation for this
     * invocation.
     */
    @Nullable
    protected abstract Object getHeaderCarrier(MethodExecutionEnvironment env);

    /**
     * Called with the snapshot record before it is kept; in the non-database save path it receives
     * the tracker's own snapshot exit call.
     */
    protected abstract void addBackendCallDetailsForSnapshot(MethodExecutionEnvironment env, SnapshotExitCall snapshotExitCall);

    protected abstract TransactionExitPointType getExitPointType();

    /**
     * A fixed priority of 3000 unless a subclass overrides it.
     */
    public int getPriority() {
        return 3000;
    }

    /**
     * Correlation defaults to begin, so headers are written before the outgoing call proceeds.
     */
    protected boolean isTransactionCorrelatorOnMethodBegin() {
        return true;
    }
    
    /**
     * Takes effect only when isHostResolverOnMethodEnd is also true.
     */
    protected boolean isTransactionCorrelatorOnMethodEnd() {
        return false;
    }

    protected boolean isHostResolverOnMethodEnd() {
        return false;
    }

    /**
     * Walks the request stack only when the find-entry-points toggle is on and monitoring is not
     * disabled for this exit point; any Throwable is logged at debug and swallowed.
     */
    protected void logRequestStackIfEnabled() {
        try {
            if (transactionMonitor.getTogglePropertyHandler().isPropertyEnabled(
                    "find-entry-points") && !transactionMonitor.getExitCallMonitoringConfig().disableMonitoring(getExitPointType(), getExitPointName())) {
                BeanstalkWalker.walk();
            }
        } catch (Throwable e) { //stay in business
            logger.debug("Beanstalk error ", e);
        }
    }

    /**
     * Passes this interceptor to the new exit call; subclasses may return a subtype or null to
     * decline tracking.
     */
    protected CurrentExitCall createCurrentExitCall(MethodExecutionEnvironment env) {
        return new CurrentExitCall(this);
    }

    /**
     * Returns the exit call only if it is an instance of expectedClass, otherwise null, so a
     * subclass can cast the shared exit call even when an interceptor of another type created it.
     */
    protected CurrentExitCall getValidatedExitCall(CurrentExitCall currentExitCall, Class expectedClass) {
        if (currentExitCall == null) return null;

        if (!ReflectionUtility.isInstance(expectedClass, currentExitCall)) {
            if (isDebug)
                logger.debug("Unexpected CurrentExitCall type returned, caught during validation - type was " +
                        ReflectionUtility.getClassName(currentExitCall.getClass()) +
                        "  expected type was " + ReflectionUtility.getClassName(expectedClass));
            return null;
        }

        return currentExitCall;
    }


    /**
     * Does nothing while OpenTelemetry is off for this interceptor.
     */
    protected void recordSpanError(Throwable thrownException) {
        if (isOpenTelemetryEnabled()) {
            otelSdk.recordSpanError(thrownException);
        }
    }
    /**
     * Ends the SDK's current producer span for MQ frameworks, or its client span otherwise, and
     * only while OpenTelemetry is on.
     */
    private void endSpan(CurrentExitCall exitCall) {
        if (isOpenTelemetryEnabled()) {
            if (isFrameworkMQ()) {
                otelSdk.endProducerSpan();
            } else {
                otelSdk.endClientSpan();
            }
        }
    }
}
