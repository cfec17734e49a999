/*
 * Handles a loop-style consumer method whose iterations each process one activity. At the end of a
 * call, when no transaction is active on the thread, it looks up correlation info for the call and
 * may begin a continuing transaction. At the start of the next call it ends any continuing
 * transaction still on the thread. Both steps go through one shared loop entry-point interceptor,
 * so the transaction begun after one iteration covers the code until the loop method is entered
 * again. A transaction is begun only when a registered id exists for the name produced by the
 * activity's naming rules.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.FastInterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.services.bciengine.AFastTrackedMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async.correlation.AsyncCorrelationADDRepository;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATransactionEntryPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CorrelationHeaders;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ITransactionContinuationInfo;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;

import dagger.Lazy;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ActivityProcessingLoopInterceptor extends AFastTrackedMethodInterceptor {
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.correlation.customactivity.ProcessingLoopInterceptor");

    private static final String NAME = "com.fenvetra.ActivityProcessingLoopInterceptor";
    private static final String DESC = "activity.consumer.LoopProcessor";

    /**
     * Built here rather than injected; the begin and end paths share this instance, which pairs
     * the begin done in onMethodEndTracked with the end done in the next onMethodBeginTracked.
     */
    private final ActivityLoopEntryPointInterceptor entryPointInterceptor;
    private final AsyncCorrelationADDRepository asyncCorrelationADDRepository;
    private final Lazy<TransactionMonitoringService> transactionMonitoringService;

    @Inject
    public ActivityProcessingLoopInterceptor(Lazy<TransactionMonitoringService> transactionMonitoringService, AsyncCorrelationADDRepository asyncCorrelationADDRepository) {
        entryPointInterceptor = new ActivityLoopEntryPointInterceptor();
        this.asyncCorrelationADDRepository = asyncCorrelationADDRepository;
        this.transactionMonitoringService = transactionMonitoringService;
    }

    /**
     * Always returns null, so onMethodEndTracked gets no state from here.
     */
    public Object onMethodBeginTracked(Object param, String className, String methodName, Object[] paramValues, int transformationId) {

        //Add in a check here for the thread name matching the exclusion list
        if (CustomActivityUtil.isExcludedThread()) {
            return null;
        }

        //BEGIN VERIFY INSTRUMENTATION POINT RULE
        TransactionMonitor transactionMonitor = transactionMonitoringService.get().getTransactionMonitorInstance();
        CustomActivityContext activityContext = CustomActivityUtil.getActivityContext(transactionMonitor, transformationId);

        boolean debug = logger.isDebugEnabled();
        if (!CustomActivityUtil.isValid(activityContext.getInstrumentationPointValidatorConfig(), param, className, methodName, paramValues, null, null)) {
            if (debug) {
                logger.debug("Instrumentation point validation failed");
            }
            return null;
        }
        //END VERIFY INSTRUMENTATION POINT RULE

        final ICurrentTransactionContext currentTransactionContext = transactionMonitor.getCurrentTransaction();
        // Only a continuing transaction is ended; any other current transaction is left running.
        if(null != currentTransactionContext && currentTransactionContext.isContinuingTransaction()) {
            if(debug) {
                logger.debug("Ending continuing transaction for context : " + currentTransactionContext);
            }
            // Ends the transaction through the entry-point interceptor with the ownership state
            // looked up for code 3, and null for the thrown exception and return value, since the
            // loop method has only just been entered.
            entryPointInterceptor.onMethodEndTracked(ATransactionEntryPointInterceptor.getContextOwnershipState((byte) 3), param, className, methodName, paramValues, null, null, transformationId);
        }
        return null;
    }

    public void onMethodEndTracked(Object state, Object param, String className, String methodName, Object[] paramValues, Throwable thrownException, Object returnValue, int transformationId) {
        //Add in a check here for the thread name matching the exclusion list
        if (CustomActivityUtil.isExcludedThread()) {
            return;
        }

        //BEGIN VERIFY INSTRUMENTATION POINT RULE
        TransactionMonitor transactionMonitor = transactionMonitoringService.get().getTransactionMonitorInstance();
        CustomActivityContext activityContext = CustomActivityUtil.getActivityContext(transactionMonitor, transformationId);

        boolean debug = logger.isDebugEnabled();
        if (!CustomActivityUtil.isValid(activityContext.getInstrumentationPointValidatorConfig(), param, className, methodName, paramValues, null, null)) {
            if (debug) {
                logger.debug("Instrumentation point validation failed");
            }
            return;
        }
        //END VERIFY INSTRUMENTATION POINT RULE

        final ICurrentTransactionContext currentTransactionContext = transactionMonitor.getCurrentTransaction();
        // A transaction already active on the thread is left alone, and nothing new is started.
        if(null == currentTransactionContext) {     // Try to begin transient segment
            Object correlationInfo = CustomActivityUtil.findCorrelationInfo(activityContext, param, className, methodName, paramValues, thrownException, returnValue, transactionMonitor, logger);
            // The unwrapped value is either a correlation header String or a continuation object,
            // which decides the branch taken below.
            correlationInfo = CustomActivityUtil.unwrapTransactionIdentificationContext(correlationInfo);

            if(debug) {
                logger.debug("Found correlation info : " + correlationInfo);
            }

            if(null != correlationInfo) {
                //Check if tx detection needs to be disabled for this and do so
                if(checkAndDisableDownstreamTxDetection(correlationInfo)) return;

                String nameFromRule = CustomActivityUtil.getName(param, className, methodName, paramValues, activityContext.getNamingRules());
                if(debug) {
                    logger.debug("Discovered name : " + nameFromRule);
                }
                // check for addId.
                Long addId = asyncCorrelationADDRepository.getRegisteredIdOrQueueForRegistration(nameFromRule);
                if(null != addId) {
                    // Exact class-name match; String is final, so this picks out every header
                    // string.
                    if(ReflectionUtility.getClassName(correlationInfo).equals("java.lang.String")) {
                        String correlationHeader = (String) correlationInfo;
                        // inject addId inside correlation info
                        correlationHeader = CustomActivityUtil.updateCorrelationInfoWithAddId(addId,correlationHeader);
                        // The header with the id injected is installed as self-cleaning
                        // correlation before the entry point begins, so the new transaction
                        // continues from it.
                        transactionMonitor.setUpCorrelationSelfCleanup(CorrelationHeaders.create(correlationHeader));
                        if(debug) {
                            logger.debug("Beginning continuing transaction for correlation info : " + correlationHeader);
                        }
                        entryPointInterceptor.onMethodBeginTracked(param, className, methodName, paramValues, transformationId);
                    } else { // object type
                        // Any non-String correlation value is cast to
                        // ITransactionContinuationInfo; a value of another type fails here with
                        // ClassCastException.
                        ITransactionContinuationInfo continuationInfo = (ITransactionContinuationInfo) correlationInfo;
                        // inject addId inside correlation info
                        CustomActivityUtil.updateCorrelationInfoWithAddId(addId,continuationInfo,TransactionMonitoringService.getComponentIDString());
                        // The id is written into the continuation object in place, together with
                        // this component's id string, before it becomes the thread's in-process
                        // correlation.
                        transactionMonitor.setUpInProcessCorrelation(continuationInfo);
                        if(debug) {
                            logger.debug("Beginning continuing transaction for correlation info : " + continuationInfo);
                        }
                        entryPointInterceptor.onMethodBeginTracked(param, className, methodName, paramValues, transformationId);
                    }
                } else{
                    if(debug) {
                        logger.debug("No addId found for name [" + nameFromRule + "]. Will not track loop activity");
                    }
                }
            }
        }
    }

    //BEGIN HELPER METHODS
    private boolean checkAndDisableDownstreamTxDetection(Object correlationInfo) {
        TransactionMonitor transactionMonitor = transactionMonitoringService.get().getTransactionMonitorInstance();
        if(correlationInfo instanceof String) {
            return CustomActivityUtil.checkAndDisableDownStreamTxDetection((String) correlationInfo,transactionMonitor,logger);
        } else{
            return CustomActivityUtil.checkAndDisableDownStreamTxDetection((ITransactionContinuationInfo) correlationInfo,logger,transactionMonitor);
        }
    }
    //END HELPER METHODS

    //BEGIN IFastTrackedMethodInterceptor INTERFACE IMPLEMENTATION
    public int getInterceptorId() {
        return FastInterceptorClassRegistryBoot.getActivityProcessingLoopInterceptorId();
    }
    @Override
    public String getName() {
        return NAME;
    }

    public String getDescription() {
        return DESC;
    }

    @Override
    public boolean shouldCallOnMethodEnd() {
        return true;
    }

    public boolean shouldPassParamsToOnMethodBegin() {
        return true;
    }

    public boolean shouldPassReturnValueToOnMethodEnd() {
        return true;
    }
    //END IFastTrackedMethodInterceptor INTERFACE IMPLEMENTATION
}
