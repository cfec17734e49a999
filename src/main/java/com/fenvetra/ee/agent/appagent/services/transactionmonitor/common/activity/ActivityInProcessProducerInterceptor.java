/*
 * Sets up in-process correlation from the running business transaction to a payload object taken
 * from an instrumented producer-side call, so that other code can later find that payload and
 * continue the transaction. setUpInProcessCorrelationInfo runs a chain of early exits: excluded
 * thread, failed instrumentation-point rule, null payload, wrong begin/end phase, and missing
 * transaction context. It then either decorates the payload or tracks it, which yields a
 * TransactionIdentificationContext whose async and end-to-end timestamps are updated. Each new
 * correlation bumps the current transaction's in-process segment counter up to the monitor's
 * maximum. A per-transaction map keeps the limit warning to one message per transaction.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.FastInterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.AInProcessProducerInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async.correlation.AsyncTimestamp;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async.correlation.ETELatencyTimestamp;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.InstrumentationPointUtil;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.KeyComparison;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionIdentificationContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitorHelper;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.segment.SegmentOriginInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.e2elatency.E2ELatencyUtil;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ITransactionContinuationInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ITransactionMonitor;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.custom.activity.ValidatorConfig;
import com.fenvetra.ee.util.javaspecific.collections.ADConcurrentHashMap;
import com.fenvetra.ee.util.javaspecific.mutable.ADBoolean;
import com.fenvetra.ee.util.selfmonitoring.AgentSelfMonitoringManager;

import dagger.Lazy;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ActivityInProcessProducerInterceptor extends AInProcessProducerInterceptor {
    /**
     * Static logger under its own category name; the methods reach it through the overridable
     * getLogger, except the second warn call in logAsyncLimitMessageIfNeeded.
     */
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.correlation.customactivity.ActivityInProcessProducerInterceptor");

    private static final String NAME = "com.fenvetra.ActivityInProcessProducerInterceptor";
    private static final String DESC = "activity.ActivityInProcessProducerInterceptor";

    /**
     * Resolved through get() at each use instead of at construction, so this singleton can be
     * built before the monitoring service exists.
     */
    protected final Lazy<TransactionMonitoringService> transactionMonitoringService;
    /**
     * Keyed by transaction id; an entry means the async-limit warning and agent event were already
     * sent for that transaction.
     */
    private final ADConcurrentHashMap<Long, ADBoolean> loggedAsyncLimits = new ADConcurrentHashMap<Long, ADBoolean>();
    /**
     * Filled on the first call to getAgentSelfMonitoringManager and reused afterwards.
     */
    private AgentSelfMonitoringManager agentSelfMonitoringManager;

    @Inject
    public ActivityInProcessProducerInterceptor(Lazy<TransactionMonitoringService> transactionMonitoringService) {
        this.transactionMonitoringService = transactionMonitoringService;
    }

    /**
     * Returns false on every early exit and true once correlation is decorated or tracked. It also
     * returns true when a payload was extracted but the call is in the phase (begin or end) that
     * the activity is not configured for.
     */
    @Override
    protected boolean setUpInProcessCorrelationInfo(final CustomActivityContext activityContext, final Object invokedObject, final String className, final String methodName, final Object[] paramValues, final Throwable throwable, final Object returnValue, final boolean onMethodEnd, final int transformationId) throws ReflectionException {
        boolean debug = getLogger().isDebugEnabled();
        IADLogger logger = getLogger();

        //Add in a check here for the thread name matching the exclusion list
        if (CustomActivityUtil.isExcludedThread()) {
            if (debug) {
                logger.debugParams("Custom activity excluded from tracking: {}#{}", new Object[]{className, methodName});
            }
            return false;
        }

        TransactionMonitor transactionMonitor = transactionMonitoringService.get().getTransactionMonitorInstance();
        // Read before the checks because a transient business transaction lets correlation
        // continue further down even when there is no current transaction context.
        final boolean insideTransientBT = transactionMonitor.getBTContext().isInsideTransientBT();

        //BEGIN VERIFY INSTRUMENTATION POINT RULE
        if (!CustomActivityUtil.isValid(activityContext.getInstrumentationPointValidatorConfig(), invokedObject, className, methodName, paramValues, null, null)) {
            if (logger.isTraceEnabled()) {
                logger.traceParams("InstrumentationPoint validation failed. No in process correlation will be setup at {}#{}", new Object[]{className, methodName});
            }
            return false;
        }
        //END VERIFY INSTRUMENTATION POINT RULE

        //BEGIN EXTRACT PAYLOAD (eg. JMSMessage) FROM INTERCEPTED METHOD
        Object payload = extractPayload(activityContext, invokedObject, className, methodName, paramValues, returnValue, transformationId);
        if (payload == null) {
            if (debug) {
                logger.debugParams("Payload is null at {}#{}", new Object[]{className, methodName});
            }
            return false;
        }
        //END EXTRACT PAYLOAD FROM INTERCEPTED METHOD

        if (debug) {
            logger.debugParams("payload extracted {} at {}#{}", new Object[]{descriptionOf(payload), className, methodName});
        }

        // Goes on only when the phase matches the configuration. For example,
        // applyOnMethodEnd=true with onMethodEnd=false makes both negated terms true and returns
        // here, while true/true or false/false make one term false and fall through.
        if (!(activityContext.isApplyInstrumentationOnMethodEnd() && onMethodEnd) && //Configured to setup correlation/decorate payload on method end, but currently at method begin
                !(!activityContext.isApplyInstrumentationOnMethodEnd() && !onMethodEnd)     //method end executed when instrumentation is not configured for method end
                ) {
            return true;
        }

        //BEGIN LOCATE CURRENT TRANSACTION CONTEXT TO SETUP CORRELATION VIA PAYLOAD DECORATION/TRACKING
        ICurrentTransactionContext currentContext = transactionMonitor.getCurrentTransaction();
        // The only time we can't set up in-process correlation is if we're outside of a BT and there's no transient BT.
        if (currentContext == null && insideTransientBT == false) {
            if (debug) {
                // The exception is never thrown; it only captures the call chain for the debug
                // log.
                final Exception exception = new Exception("Stack trace for unconfigured transaction");
                logger.debug("No BT currentContext, try configuring a custom entry point.  Call chain:", exception);
            }
            return false;
        }
        final ValidatorConfig validatorConfig = activityContext.getCorrelationPointValidatorConfig();
        //END LOCATE CURRENT TRANSACTION CONTEXT TO SETUP CORRELATION

        //BEGIN SETUP IN PROCESS CORRELATION
        if (activityContext.hasPayloadOperationConfig()) {
            if (insideTransientBT && currentContext == null) {
                return false;
            }

            // Inside a transient business transaction the count always succeeds without being
            // incremented. Otherwise the context is non-null here, because the null, non-transient
            // case returned earlier.
            if (!incrementCorrelationCount(insideTransientBT, currentContext, transactionMonitor)) {
                if (currentContext != null) {
                    logAsyncLimitMessageIfNeeded(currentContext, transactionMonitor);
                }
                if (debug) {
                    logger.debug("Disabling further correlation using payload decoration, number of in-process segments more than " + transactionMonitor.getMaxInProcessCorrelation());
                }
                return false;
            }

            if(currentContext != null) {
                transactionMonitor.getBTContext().getAnalyticsAutoDataCollector().collectStackTrace();
            }
            CustomActivityUtil.decoratePayloadWithInProcessCorrelationInfo(validatorConfig, currentContext, invokedObject, payload, className, methodName, paramValues, throwable, returnValue, activityContext, logger, transactionMonitor);
        } else {
            //check if continuation info already exists.  If yes, do not track (do not start new segment), otherwise, track as a in process segment
            boolean continuationInfoTracked = isContinuationInfoTracked(payload, activityContext.getKeyComparisonType());
            if (continuationInfoTracked) {
                if (debug) {
                    logger.debugParams("Continuation info already tracked, with payload {}", new Object[]{descriptionOf(payload)});
                }
                return false;
            }

            if (!incrementCorrelationCount(insideTransientBT, currentContext, transactionMonitor)) {
                if (currentContext != null) {
                    logAsyncLimitMessageIfNeeded(currentContext, transactionMonitor);
                }
                if (debug) {
                    logger.debug("Disabling further correlation using payload tracking, number of in-process segments more than " + transactionMonitor.getMaxInProcessCorrelation());
                }
                return false;
            }

            if(currentContext != null) {
                transactionMonitor.getBTContext().getAnalyticsAutoDataCollector().collectStackTrace();
            }
            // Delegates to CustomActivityUtil after recording the payload with self-monitoring;
            // currentContext may be null here inside a transient business transaction.
            TransactionIdentificationContext tic = trackInProcessCorreationInfoUsingPayload(validatorConfig, currentContext, activityContext, invokedObject, payload, className, methodName, paramValues, transformationId, throwable, returnValue, insideTransientBT);
            if (tic == null) {
                if (debug) {
                    logger.debugParams("TransactionIdentificationContext is null, with payload {}", new Object[]{descriptionOf(payload)});
                }
                return false;
            }

            if (debug) {
                logger.debugParams("TransactionIdentificationContext created {} \nwith payload {}\nfrom ctc {}", new Object[]{descriptionOf(tic), descriptionOf(payload), descriptionOf(currentContext)});
            }

            // Async and end-to-end timestamp setup is skipped for SegmentOriginInfo results.
            if (!(tic instanceof SegmentOriginInfo)) {
                //BEGIN SETUP ASYNC/E2E TIMESTAMP
                boolean isDefinedAsAsync2Transaction = TransactionMonitorHelper.determineIfETELatencyDefinedTransaction(currentContext);
                if (isDefinedAsAsync2Transaction) {
                    TransactionMonitorHelper.markTIContextAsETELatencyTransaction(currentContext, tic);
                }

                AsyncTimestamp asyncTimestamp = E2ELatencyUtil.updateAsyncTimetamp(currentContext, tic, logger, transactionMonitor.getConfigChannel(), TransactionMonitoringService.shouldReportAsyncProcessingTime);

                ETELatencyTimestamp endToEndLatencyTimestamp = E2ELatencyUtil.updateETELatencyTimestamp(isDefinedAsAsync2Transaction, currentContext, tic, logger, TransactionMonitoringService.getEteLatencyCorrelationDelegator());

                //BEGIN ADD OPERATOR INSTRUMENTATION POINTS TO ASYNC TIMESTAMP
                if (asyncTimestamp != null && asyncTimestamp == tic.getAsyncTimestamp()) {
                    if (debug) {
                        int identity = System.identityHashCode(invokedObject);
                        logger.debug("Adding operation to async timestamp: " + tic + " for [" + className + "," + identity + "]");
                    }
                    asyncTimestamp.addOperations(1);
                }

                // Same reference check as for the async timestamp, applied to the end-to-end
                // latency timestamp.
                if (endToEndLatencyTimestamp != null && endToEndLatencyTimestamp == tic.getETELatencyTimestamp()) {
                    if (debug) {
                        int identity = System.identityHashCode(invokedObject);
                        logger.debug("Adding operation to E2E timestamp: " + tic + " for [" + className + "," + identity + "]");
                    }
                    endToEndLatencyTimestamp.addOperations(1);
                }
                //END ADD OPERATOR INSTRUMENTATION POINTS TO ASYNC TIMESTAMP

                //BEGIN SETUP ASSOCIATED ASYNC CONFIG
                E2ELatencyUtil.associateAsyncConfigWithDownstreamCall(tic);
                //END SETUP ASSOCIATED ASYNC CONFIG
            }
        }
        return true;
    }

    //BEGIN HELPER METHODS
    public AgentSelfMonitoringManager getAgentSelfMonitoringManager() {
        if (agentSelfMonitoringManager == null) {
            agentSelfMonitoringManager = transactionMonitoringService.get().getTransactionMonitorInstance().getAgentSelfMonitoringManager();
        }

        return agentSelfMonitoringManager;
    }


    /**
     * Records the instrumented payload with the agent self-monitoring manager before handing all
     * arguments, plus the current monitor and logger, to the shared tracking routine.
     */
    protected TransactionIdentificationContext trackInProcessCorreationInfoUsingPayload(final ValidatorConfig validatorConfig, final ICurrentTransactionContext currentContext, final CustomActivityContext activityContext, final Object invokedObject, final Object payload, final String className, final String methodName, final Object[] paramValues, final int transformationId, final Throwable throwable, final Object returnValue, boolean insideTransientBT) {
        getAgentSelfMonitoringManager().collectInstrumentationPointPayload(className, methodName, payload);

        return CustomActivityUtil.trackInProcessCorrelationInfoUsingPayload(validatorConfig, currentContext, activityContext, invokedObject, payload, className, methodName, paramValues, transformationId, throwable, returnValue, insideTransientBT, transactionMonitoringService.get().getTransactionMonitorInstance(), getLogger());
    }

    /**
     * True when a correlation entry located for the payload under the given key comparison unwraps
     * to a non-null TransactionIdentificationContext.
     */
    protected boolean isContinuationInfoTracked(final Object payload, KeyComparison comparisonType) {
        final ITransactionContinuationInfo continuationInfo = CustomActivityUtil.locateCorrelationInfo(transactionMonitoringService.get().getTransactionMonitorInstance(), payload, comparisonType);
        if (CustomActivityUtil.unwrapTransactionIdentificationContext(continuationInfo) != null) {
            return true;
        }
        return false;
    }

    //Only log one message per business transaction
    private void logAsyncLimitMessageIfNeeded(final ICurrentTransactionContext ctc, final ITransactionMonitor txMonitor) {
        // The transaction's id, not its name, decides whether a warning was already sent.
        final long btId = ctc.getTransaction().getId();
        if (!loggedAsyncLimits.containsKey(btId)) {
            final String message = "BT: " + ctc.getTransactionName() + " has hit the async segment limit of " + txMonitor.getMaxInProcessCorrelation() + " which may result in reduced visibility or new BTs being discovered downstream.";
            getLogger().warn(message);
            logger.warn(message);

            final TransactionMonitor transactionMonitor = transactionMonitoringService.get().getTransactionMonitorInstance();
            // Also sends the message as an agent event, prefixed to mark a limit, through the
            // event channel's de-duplicating send.
            transactionMonitor.getAgentEventChannel().deDuplicateAndSendAgentEvent("Agent Limit Reached: " + message);

            // Stored after sending, so any later call for the same id skips all three outputs.
            loggedAsyncLimits.put(btId, new ADBoolean(true));
        }
    }

    //END HELPER METHODS

    //BEGIN OVERRIDE/IMPLEMENT METHODS FROM AInProcessProducerInterceptor abstract class
    @Override
    protected Object extractPayload(final CustomActivityContext activityContext, final Object invokedObject, final String className, final String methodName, final Object[] paramValues, final Object returnValue, final int transformationId) {
        // The payload is whatever the activity's payload pointer configuration selects from the
        // target object, parameters or return value; null means nothing was found, and the caller
        // then stops.
        return InstrumentationPointUtil.extractObjectForMethod(invokedObject, className, methodName, paramValues, returnValue, activityContext.getPayloadPointerConfig());
    }

    /**
     * Example with a maximum of 10: a counter at 9 is raised to 10 and true is returned; at 10
     * false is returned and the counter stays put. The check and the increment are separate calls.
     */
    private boolean incrementCorrelationCount(final boolean insideTransientBT, final ICurrentTransactionContext currentContext, final TransactionMonitor txMonitor) {
        if(insideTransientBT) {
            return true;
        }
        else if (currentContext.getInProcessSegmentsCounter().get() < txMonitor.getMaxInProcessCorrelation()) {
            currentContext.incrementAndGetInProcessSegmentsCount();
            return true;
        } else {
            return false;
        }
    }

    @Override
    protected boolean setupCorrelationOnMethodEnd(final int transformationId) {
        return true;
    }

    @Override
    protected CustomActivityContext getCustomActivityContext(int transformationId) {
        // Looks up the per-transformation activity configuration, which supplies the validator,
        // payload pointer and phase settings used above.
        return CustomActivityUtil.getActivityContext(transactionMonitoringService.get().getTransactionMonitorInstance(), transformationId);
    }

    protected IADLogger getLogger() {
        return logger;
    }
    //END OVERRIDE/IMPLEMENT METHODS FROM AInProcessProducerInterceptor abstract class

    //BEGIN IFastTrackedMethodInterceptor INTERFACE IMPLEMENTATION
    public int getInterceptorId() {
        // Id assigned in the boot-side fast interceptor registry.
        return FastInterceptorClassRegistryBoot.getActivityProducerInProcessCorrelationInterceptorId();
    }
    @Override
    public String getName() {
        return NAME;
    }

    public String getDescription() {
        return DESC;
    }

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

    public int getPriority() {
        //DO NOT CHANGE THIS.
        return 5000;
    }
    //END IFastTrackedMethodInterceptor INTERFACE IMPLEMENTATION

}
