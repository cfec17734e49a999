/*
 * Starts a continuing transaction when an instrumented in-process consumer method is entered,
 * using correlation data that a producer stored under a payload object, and tidies that
 * correlation again when the method exits. On entry, onMethodBeginTracked validates the call,
 * extracts the payload, looks up its correlation info (a header String or a continuation object),
 * tags it with the id registered for the naming-rule name and hands over to the base interceptor.
 * The Byte or marker it returns is passed back into onMethodEndTracked, which uses it to decide
 * whether in-process correlation may be cleared before ending any latency segment. The
 * configuration and self-monitoring manager are looked up lazily on first use and then cached in
 * fields.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity;

import com.fenvetra.ee.agent.appagent.kernel.LifeCycleManager;
import com.fenvetra.ee.agent.appagent.kernel.ServiceComponent;
import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.AInProcessConsumerInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async.correlation.AsyncCorrelationADDRepository;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async.correlation.AsyncMetricReporter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CorrelationHeaders;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.InstrumentationPointUtil;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionIdentificationContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransientTransactionIdentificationContextWrapper;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.segment.SegmentOriginInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.e2elatency.E2ELatencyUtil;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentRequestContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ITransactionContinuationInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ITransactionMonitor;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;
import com.fenvetra.ee.util.selfmonitoring.AgentSelfMonitoringManager;

import dagger.Lazy;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * As a singleton, one instance serves every thread, so the lazily filled configuration and
 * self-monitoring fields are shared across all intercepted calls.
 */
@Singleton
public class ActivityInProcessConsumerInterceptor extends AInProcessConsumerInterceptor {
    private static final String NAME = "com.fenvetra.ActivityInProcessConsumerInterceptor";

    private static final String DESC = "activity.ActivityInProcessConsumerInterceptor";

    /**
     * Compared only by identity. Returning it from begin gives a non-null state, so end clears the
     * transient-BT flag, while not being a Byte it never counts as owning the request context.
     */
    private static final Object TRANSIENT_MARKER = new Object();

    /**
     * Resolved on each get() call rather than at construction, so the interceptor can be built
     * before the monitoring service is ready.
     */
    protected final Lazy<TransactionMonitoringService> transactionMonitoringService;

    /**
     * Maps a naming-rule name to its registered id; a null id means the name is only queued, and
     * the begin path then gives up continuing the transaction.
     */
    private final AsyncCorrelationADDRepository asyncCorrelationADDRepository;

    /**
     * Filled on first call of getAgentSelfMonitoringManager and reused afterwards.
     */
    private AgentSelfMonitoringManager agentSelfMonitoringManager;

    /**
     * Stays null until getServiceComponent returns a component; both begin and end retry the
     * lookup while it is null.
     */
    private ActivityInProcessConsumerConfiguration activityInProcessConsumerConfiguration;

    @Inject
    public ActivityInProcessConsumerInterceptor(Lazy<TransactionMonitoringService> transactionMonitoringService,
                                                AsyncCorrelationADDRepository asyncCorrelationADDRepository) {
        this.asyncCorrelationADDRepository = asyncCorrelationADDRepository;
        this.transactionMonitoringService = transactionMonitoringService;
        // Left null on purpose so that the first begin or end call fetches it from the service
        // component.
        activityInProcessConsumerConfiguration = null;
    }

    public int getInterceptorId() {
        return FastInterceptorClassRegistry.getActivityConsumerInProcessTransactionContinuationInterceptorId();
    }

    @Override
    public String getName() {
        return NAME;
    }

    public String getDescription() {
        return DESC;
    }

    /**
     * Returns a state <b>byte</b>: the lowest bit is set when this interceptor set up the request context
     * affinity; the second lowest bit is checked to tell whether a continuing transaction was created.
     * Returns a marker object for a transient BT without correlation, or null when nothing is continued.
     */
    @Override
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues,
                                       int transformationId) {
        // Read once so that every debug message below skips its string building when debug logging
        // is off.
        boolean isDebug = logger.isDebugEnabled();

        // Excluded threads return null, so no transaction is continued and end later sees a null
        // state.
        if (CustomActivityUtil.isExcludedThread()) {
            if (isDebug) {
                logger.debugParams("Custom activity excluded from tracking: {}#{}", className, methodName);
            }
            return null;
        }

        // The transformationId selects which custom activity definition (validator, payload
        // pointer, naming rules, key comparison) applies to this instrumented method.
        CustomActivityContext activityContext = getCustomActivityContext(transformationId);
        // Thrown exception and return value are passed as null because validation runs at method
        // entry, before either exists.
        if ( !CustomActivityUtil.isValid(activityContext.getInstrumentationPointValidatorConfig(), invokedObject,
                                         className, methodName, paramValues, null, null)) {
            if (isDebug) {
                logger.debug("Instrumentation point validation failed. No continuing transaction will be started");
            }
            return null;
        }

        // A null payload means there is no key to look correlation up by, so nothing can be
        // continued.
        Object payload = extractPayload(activityContext, invokedObject, className, methodName, paramValues,
                                        transformationId);
        if (payload == null) {
            if (isDebug) {
                logger.debugParams("payload is null at {}#{}", className, methodName);
            }
            return null;
        } else if (isDebug) {
            logger.debugParams("payload extracted {} at {}#{}", descriptionOf(payload), className, methodName);
        }

        TransactionMonitor transactionMonitor = transactionMonitoringService.get().getTransactionMonitorInstance();

        // Lazy lookup; if no service component exists yet, the field stays null and is tried again
        // on the next call.
        if (null == activityInProcessConsumerConfiguration) {
            ServiceComponent serviceComponent = getServiceComponent();
            activityInProcessConsumerConfiguration = (null == serviceComponent) ? null : serviceComponent
                    .activityInProcessConsumerConfiguration();
        }

        // While no service component is available the configuration stays null and counts as
        // consumer disabled when a CTC is present, as in onMethodEndTracked.
        if ((null == activityInProcessConsumerConfiguration
                || !activityInProcessConsumerConfiguration.isConsumerEnabledWhenCtcPresent())
                && transactionMonitor.getCurrentTransaction() != null) {
            // if the payload should be consumed on lookup, remove the instance; else do nothing
            if (activityContext.shouldConsumePayloadOnLookup()) {
                // When a transaction is already running here, a consume-on-lookup payload still
                // has its stored correlation removed, so it is not found by a later lookup.
                CustomActivityUtil.removeInstanceForCorrelation(transactionMonitor, payload,
                                                                activityContext.getKeyComparisonType());
                logger.debug("CTC is available, so remove CorrelationInfo and return");
            } else {
                logger.debug("CTC is available, do not consume payload and return");
            }
            return null;
        }

        // Besides the lookup, the overriding method below also drops the payload from self
        // monitoring when consume-on-lookup is set.
        Object correlationInfo = findCorrelationInfoUsingPayload(activityContext, invokedObject, payload, className,
                                                                 methodName, paramValues, null, null);

        boolean transientBT = false;
        // A transient wrapper marks a transient BT: its inner context is unwrapped and the
        // transient flag set, and each later path that gives up resets the flag so it does not
        // outlive this call.
        if (correlationInfo instanceof TransientTransactionIdentificationContextWrapper) {
            correlationInfo = ((TransientTransactionIdentificationContextWrapper) correlationInfo)
                    .getInnerTransactionIdentificationContext();
            transactionMonitor.getBTContext().setInsideTransientBT(true);
            transientBT = true;
            // Without inner correlation there is nothing to continue, but the flag stays set and
            // the marker makes end clear it.
            if (null == correlationInfo) {
                logger.debug("transient bt no correlation found");
                // as a marker for transient bt
                return TRANSIENT_MARKER;

            }
        }

        if (isDebug) {
            logger.debugParams("Found correlationInfo : {}\nwith payload {}", descriptionOf(correlationInfo),
                               descriptionOf(payload));
        }
        // With no correlation and no transient wrapper, control falls through to the final return
        // null.
        if (null != correlationInfo) {
            // get name from the naming rules (ADD registration is keyed by it)
            String nameFromRule = CustomActivityUtil.getName(invokedObject, className, methodName, paramValues,
                                                             activityContext.getNamingRules());
            if (isDebug) {
                logger.debug("Found name : " + nameFromRule);
            }
            // A null id means the name is not yet registered; the else branch then abandons the
            // info and disables downstream detection.
            Long addId = asyncCorrelationADDRepository.getRegisteredIdOrQueueForRegistration(nameFromRule);

            // Async registration is done using the name only.
            if (null != addId) {
                // The runtime class name decides the kind: a String is a correlation header, and
                // any other object is cast to a continuation info in the else branch.
                String name = ReflectionUtility.getClassName(correlationInfo);
                if (name.equals("java.lang.String")) {
                    String correlationHeader = (String) correlationInfo;

                    // When this check reports true no transaction is continued, so the transient
                    // flag is undone before leaving.
                    if (CustomActivityUtil.checkAndDisableDownStreamTxDetection(correlationHeader, transactionMonitor,
                                                                                logger)) {
                        if (transientBT) {
                            transactionMonitor.getBTContext().setInsideTransientBT(false);
                        }
                        return null;
                    }
                    // The registered id is folded into the header before it is used for
                    // correlation.
                    correlationHeader = CustomActivityUtil.updateCorrelationInfoWithAddId(addId, correlationHeader);

                    if (isDebug) {
                        logger.debugParams("found correlation header {}", correlationHeader);
                    }

                    // Setup the in process correlation clearer
                    transactionMonitor.setUpCorrelationSelfCleanup(CorrelationHeaders.create(correlationHeader));
                    // The header path returns the state as is; it has no continuation object to
                    // abandon when no transaction is created.
                    Byte state = setupAffinityAndCallOnMethodBegin(invokedObject, className, methodName, paramValues,
                                                                   transformationId, isDebug, activityContext);
                    return state;
                } else {
                    ITransactionContinuationInfo continuationInfo = (ITransactionContinuationInfo) correlationInfo;

                    // On true the continuation is abandoned, so a segment task it carries is
                    // disposed instead of being left behind.
                    if (CustomActivityUtil.checkAndDisableDownStreamTxDetection(continuationInfo, logger,
                                                                                transactionMonitor)) {
                        abandon(continuationInfo);
                        if (isDebug) {
                            logger.debugParams("downstream tx detection disabled, abandon continuation info {}",
                                               descriptionOf(continuationInfo));
                        }
                        if (transientBT) {
                            transactionMonitor.getBTContext().setInsideTransientBT(false);
                        }

                        return null;
                    }
                    CustomActivityUtil.updateCorrelationInfoWithAddId(addId, continuationInfo,
                                                                      TransactionMonitoringService
                                                                              .getComponentIDString());

                    // Registered before the base begin logic runs inside
                    // setupAffinityAndCallOnMethodBegin.
                    transactionMonitor.setUpInProcessCorrelation(continuationInfo);
                    Byte state = setupAffinityAndCallOnMethodBegin(invokedObject, className, methodName, paramValues,
                                                                   transformationId, isDebug, activityContext);

                    // Bit 2 reports a created continuing transaction. For example state 1 (only
                    // the affinity bit) gives 1 & 2 = 0 and the continuation is abandoned, while
                    // state 3 gives 2 and it is kept.
                    if (state == null  || (state.byteValue() & 2) == 0) {
                        abandon(continuationInfo);
                        if (isDebug) {
                            logger.debugParams("no ctc created, abandon continuation info {}",
                                               descriptionOf(continuationInfo));
                        }
                    }

                    return state;
                }
            } else {
                // Abandon the continuation info and disable downstream detection
                if (correlationInfo instanceof ITransactionContinuationInfo) {
                    abandon((ITransactionContinuationInfo) correlationInfo);
                }

                // The name is put in the message so the unregistered naming-rule result can be
                // seen in the log.
                CustomActivityUtil.disableDownStreamTransactionDetection("Could not find addId for name ["
                                                                         + nameFromRule
                                                                         + "]. Disabling downstream transaction detection",
                                                                         transactionMonitor, logger);
                if (transientBT) {
                    transactionMonitor.getBTContext().setInsideTransientBT(false);
                }
            }
        }
        return null;
    }

    /**
     * Protected and non-final, so a subclass can supply the activity context differently; here it
     * is read from the transaction monitor by transformationId.
     */
    protected CustomActivityContext getCustomActivityContext(int transformationId) {
        TransactionMonitor transactionMonitor = transactionMonitoringService.get().getTransactionMonitorInstance();
        CustomActivityContext activityContext = CustomActivityUtil.getActivityContext(transactionMonitor,
                                                                                      transformationId);
        return activityContext;
    }

    /**
     * Returns the base interceptor's state, with bit 1 added when this call set up the request
     * context affinity.
     */
    private Byte setupAffinityAndCallOnMethodBegin(Object invokedObject, String className, String methodName,
                                                   Object[] paramValues, int transformationId, boolean isDebug,
                                                   CustomActivityContext activityContext) {
        TransactionMonitor transactionMonitor = transactionMonitoringService.get().getTransactionMonitorInstance();
        // True means this call created the request context affinity, which end later treats as
        // owning the request context.
        boolean ownsCRC = Affinities.setUpAffinity(true, activityContext, activityContext.getLinkedContext(),
                                                   transactionMonitor);
        Byte state = (Byte) super.onMethodBeginTracked(invokedObject, className, methodName, paramValues,
                                                       transformationId);
        if (isDebug) {
            ICurrentTransactionContext context = transactionMonitor.getCurrentTransaction();
            if (context != null && context.isContinuingTransaction()) {
                logger.debugParams("Started continuing transaction : {}", descriptionOf(context));
            }
        }
        if (ownsCRC) {
            // A null base state counts as 0, so owning gives 0 | 1 = 1; a base state of 2 gives 2
            // | 1 = 3. The combined byte then goes through getContextOwnershipState.
            state = getContextOwnershipState((byte) ((state != null ? state.byteValue() : 0) | 1));
        }
        return state;
    }

    /**
     * Only segment origin infos own a segment task; any other continuation info is left untouched.
     */
    private void abandon(ITransactionContinuationInfo continuationInfo) {
        if (continuationInfo instanceof SegmentOriginInfo) {
            SegmentOriginInfo soi = (SegmentOriginInfo) continuationInfo;
            TransactionMonitor transactionMonitor = transactionMonitoringService.get()
                    .getTransactionMonitorInstance();
            transactionMonitor.getSegmentManager().disposeTask(soi);
        }
    }

    /**
     * May return null, in which case both begin and end leave the configuration null.
     */
    protected ServiceComponent getServiceComponent() {
        return LifeCycleManager.getInjector();
    }

    @Override
    public void onMethodEndTracked(Object state, Object invokedObject, String className, String methodName,
                                   Object[] paramValues, Throwable thrownException, Object returnValue,
                                   int transformationId) {
        // The end path reads the state built by onMethodBeginTracked for the same call.
        ITransactionMonitor txMonitor = transactionMonitoringService.get().getTransactionMonitorInstance();
        IBTContext btContext = txMonitor.getBTContext();
        boolean isDebug = logger.isDebugEnabled();

        if (isDebug) {
            ICurrentTransactionContext context = btContext.getCurrentTransaction();
            if (context != null && context.isContinuingTransaction()) {
                logger.debugParams("Ending continuing transaction : {}", context);
            }
        }

        // Any non-null state, Byte or marker, means begin may have entered a transient BT, so the
        // flag is cleared; a null state leaves it alone.
        if (state != null) {
            btContext.setInsideTransientBT(false);
        }

        // Read once here; this local keeps the original context for the blocks below even if the
        // BT context's copy is nulled at the reset step.
        TransactionIdentificationContext downstreamContext = (TransactionIdentificationContext) btContext
                .getInProcessCorrelationInfo();

        // Same lazy configuration lookup as in the begin path, in case end runs before begin ever
        // found a service component.
        if (null == activityInProcessConsumerConfiguration) {
            ServiceComponent serviceComponent = getServiceComponent();
            activityInProcessConsumerConfiguration = (null == serviceComponent) ? null : serviceComponent
                    .activityInProcessConsumerConfiguration();
        }

        // A BT id of 0 means the downstream correlation carries no BT, so with reset enabled it is
        // cleared from the BT context.
        if (null != activityInProcessConsumerConfiguration && activityInProcessConsumerConfiguration.isResetEnabled()
                && null != downstreamContext && (0 == downstreamContext.getBtID())) {
            // null out downstream correlation if reset enabled and it carries no BT id
            btContext.setInProcessCorrelationInfo(null);
        }

        // Handles the case where correlation info was set up but no transaction exists at exit.
        if (btContext.getCurrentTransaction() == null && downstreamContext != null) {
            // Clearing happens only when the request context exists, this call owns it (Byte state
            // with bit 1, so a marker or null state never qualifies) and transaction
            // identification is disabled on it.
            ICurrentRequestContext crc = btContext.getCurrentRequestContext();
            // Correlation info is only reset when this call owns the request context, meaning
            // state is a Byte with bit 1 set; a TRANSIENT_MARKER state is not a Byte and is
            // treated as not owning the request context.
            if (crc == null || !(state instanceof Byte) || (((Byte) state).byteValue() & 0x1) == 0) {
                if (isDebug) {
                    logger.debug("not ctc but bt continuation info was created, not reset due to not own crc.");
                }
            } else if (crc.isTransactionIdentificationDisabled()) {
                // Only this branch clears the info; the other two just log why it is kept.
                if (isDebug) {
                    logger.debugParams("transaction continuation info reset due to transaction identification disabled {}",
                                       btContext.getInProcessCorrelationInfo());
                }
                // Downstream correlation has no meaning if no transaction was created.
                btContext.setInProcessCorrelationInfo(null);
            } else {
                if (isDebug) {
                    logger.debug("no ctc but bt continuation info was created, not reset due to transaction detection not disabled.");
                }
            }
        }

        // Re-read after the resets above so segment ending sees the current transaction as it
        // stands now.
        ICurrentTransactionContext currentTransactionContext = btContext.getCurrentTransaction();

        AsyncMetricReporter asyncMetricReporter = txMonitor.getAsyncMetricReporter();
        // Uses the context read before any reset, so the segment is still ended even if the BT
        // context no longer holds it.
        boolean segmentEnded = E2ELatencyUtil.endSegment(logger, downstreamContext, currentTransactionContext,
                                                         asyncMetricReporter);
        E2ELatencyUtil.reportSegmentMetrics(downstreamContext, asyncMetricReporter, segmentEnded);

        // Base end logic runs last, after correlation cleanup and segment reporting.
        super.onMethodEndTracked(state, invokedObject, className, methodName, paramValues, thrownException,
                                 returnValue, transformationId);
    }

    /**
     * Looked up from the transaction monitor on first call and cached; later calls return the
     * cached manager.
     */
    public AgentSelfMonitoringManager getAgentSelfMonitoringManager() {
        if (agentSelfMonitoringManager == null) {
            agentSelfMonitoringManager = transactionMonitoringService.get().getTransactionMonitorInstance()
                    .getAgentSelfMonitoringManager();
        }
        return agentSelfMonitoringManager;
    }

    /**
     * Reads the payload with the activity's payload pointer config; the return-value argument is
     * null since extraction runs at method entry.
     */
    @Override
    protected Object extractPayload(CustomActivityContext activityContext, Object invokedObject, String className,
                                    String methodName, Object[] paramValues, int transformationId) {
        final Object payload;
        payload = InstrumentationPointUtil.extractObjectForMethod(invokedObject, className, methodName, paramValues,
                                                                  null, activityContext.getPayloadPointerConfig());
        return payload;
    }

    @Override
    protected Object findCorrelationInfoUsingPayload(CustomActivityContext activityContext, Object invokedObject,
                                                     Object payload, String className, String methodName,
                                                     Object[] paramValues, Throwable thrownException, Object returnValue) {
        // With consume-on-lookup the payload is also removed from self monitoring, before the
        // correlation lookup.
        if (activityContext.shouldConsumePayloadOnLookup()) {
            getAgentSelfMonitoringManager().removePayload(payload);
        }
        TransactionMonitor transactionMonitor = transactionMonitoringService.get().getTransactionMonitorInstance();
        // Thrown exception and return value are passed as null, matching a lookup made at method
        // entry.
        return CustomActivityUtil.findCorrelationInfoUsingPayload(activityContext, invokedObject, payload, className,
                                                                  methodName, paramValues, null, null,
                                                                  transactionMonitor,logger);
    }

    @Override
    public int getPriority() {
        return 10000;
    }

    /**
     * Differs from the interceptor name in NAME, so log configuration must use this string.
     */
    @Override
    public String getLoggerName() {
        return "com.fenvetra.tm.correlation.customactivity.ActivityInProcessConsumerInterceptor";
    }

}
