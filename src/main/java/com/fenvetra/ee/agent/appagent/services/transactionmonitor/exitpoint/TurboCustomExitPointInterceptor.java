/*
 * Times a method call as a lightweight exit call and reports metrics, errors and snapshot data
 * once the call ends. The begin hook only reads the clock, and the end hook does all the work. At
 * the end, if the transaction has no active exit call, the hook finds the turbo rule context for
 * the transformation and gets a cached exit call from it, building one on first use by borrowing
 * the parent's begin logic. It then computes the elapsed time, reports any error, feeds the
 * per-exit-point turbo metric holder and, when snapshots are on, adds a cached snapshot exit call.
 * If an exit call is already active, the call is treated as nested and is only traced.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.exitpoint;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.TransformationInfo;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ATransformationRuleContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.TransformationRule;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AExitComponent;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFTEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.GeneralPerformanceDataHolder;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.AgentBusinessTransaction;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ComponentLink;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentRequestContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.spi.IErrorObject;
import com.fenvetra.ee.agent.util.log4j.ADLevel;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.dto.NameValuePair;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.util.clock.ClockUtils;

import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * One shared instance serves every thread, so per-call data travels through the begin-hook return
 * value, the transaction context and the rule context rather than through instance fields.
 */
@Singleton
public class TurboCustomExitPointInterceptor extends CustomExitPointInterceptor
{

    /**
     * The logger's level is read once per end-hook call, and the debug and trace flags derived
     * from it guard the string building in the log calls.
     */
    private static final IADLogger logger                 = ADLoggerFactory.getLogger("com.fenvetra.tm.TurboCustomExitPointInterceptor");
    private static final String    NAME                   = "com.fenvetra.TurboCustomExitPointInterceptor";
    private static final String    DESC                   = "exit.TurboCustom";
    private final TurboExitPropertyListener turboExitPropertyListener;
    /**
     * The ordinal of this interceptor's entry in the fast interceptor registry, returned by
     * getInterceptorId.
     */
    private static final int       ID                     = FastInterceptorClassRegistry.Id.TurboExitPointInterceptor.ordinal();

    
    @Inject
    public TurboCustomExitPointInterceptor(AFTEPConstructorArgs fastInterceptorArgs, CustomExitPointDefinitionManager customExitPointDefinitionManager, TurboExitPropertyListener turboExitPropertyListener) {
        super(fastInterceptorArgs, customExitPointDefinitionManager);
        this.turboExitPropertyListener = turboExitPropertyListener;
    }

    /**
     * The begin hook only reads the clock, so it needs no parameter values.
     */
    @Override
    public boolean shouldPassParamsToOnMethodBegin() {
        return false;
    }

    @Override
    public boolean shouldPassReturnValueToOnMethodEnd() {
        return false;
    }

    

    /**
     * Unlike the parent, no transaction work happens here. The start time is returned boxed as a
     * Long, and it comes back as the state argument of onMethodEndTracked, where the elapsed time
     * is computed.
     */
    @Override
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues, int transformationId)
    {
        return getCurrentTime();
    }

    

    private long getCurrentTime() {
        return ClockUtils.getCurrentTime();
    }
    
    /**
     * Returns the first matching rule context of the turbo type, or null if none matches, which
     * makes the end hook stop without reporting. If no transformation info exists for the id, the
     * dereference throws inside the end hook's try block, and the error is logged there.
     */
    private TurboExitPointRuleContext getExitPointRuleContext(int transformationId) {
        TransformationInfo trInfo = customExitPointDefinitionManager.getTransformationInfo(transformationId);
        TransformationRule[] rules = trInfo.getMatchingTransformationRules();
        for (TransformationRule rule : rules)
        {
            ATransformationRuleContext abstractContext = rule.getTransformationRuleContext();
            if (abstractContext instanceof TurboExitPointRuleContext) {
                return (TurboExitPointRuleContext)abstractContext;
            }
        }
        return null;
        
    }

    /**
     * Builds the exit call once per rule context and reuses it afterwards. A null rule context
     * yields null. When nothing is cached yet, the parent's begin logic creates an exit call on
     * the transaction as a side effect. That exit call is taken, removed from the transaction and
     * stored in the rule context.
     */
    private CurrentExitCall createCachedCurrentExitCall(TurboExitPointRuleContext exitPointRuleContext, ICurrentTransactionContext currentTransactionContext, Object invokedObject, String className, String methodName, Object[] paramValues, int transformationId)
    {
        if (exitPointRuleContext == null) {
            return null;
        }
        CurrentExitCall currentExitCall = exitPointRuleContext.getExitCall();
        if (currentExitCall == null) {
            // The parent's begin hook leaves its exit call as the transaction's current exit call,
            // which is read back on the next line.
            super.onMethodBeginTracked(invokedObject, className, methodName, paramValues, transformationId);
            currentExitCall = currentTransactionContext.getCurrentExitCall();
            // No component was resolved, so the exit call is dropped and nothing is cached. The
            // next call will try to build it again.
            if (currentExitCall.getComponentID() == null)
            {
                currentTransactionContext.setCurrentExitCall(null);
                return null;
            }
            //Reset the value set by super.onMethodBeginTracked
            currentTransactionContext.setCurrentExitCall(null);
            exitPointRuleContext.setExitCall(currentExitCall);
            // Returns whatever the rule context holds after the store, not the local reference.
            currentExitCall = exitPointRuleContext.getExitCall();
        }
        return currentExitCall;
    }

    @Override
    public void onMethodEndTracked(Object state, Object invokedObject, String className, String methodName, Object[] paramValues, Throwable thrownException, Object returnValue, int transformationId)
    {
        ADLevel logLevel = logger.getLevel();
        boolean isDebug = ADLevel.DEBUG.compareTo(logLevel) > 0;
        boolean isTrace = ADLevel.TRACE.compareTo(logLevel) > 0;

        if (isTrace) {
            logger.trace("onMethodEndTracked entered for invoked object " + (invokedObject != null ? invokedObject.toString() : "null") + " className " + className + "method name " + methodName + " transformationId " + Integer.toString(transformationId));
        }

        IBTContext btContext = TransactionMonitoringService.getTransactionMonitor().getBTContext();
        ICurrentTransactionContext currentTransactionContext = btContext.getCurrentTransaction();
        ICurrentRequestContext currentRequestContext = btContext.getCurrentRequestContext();
        // Without a transaction context there is nothing to attribute the call to, so nothing is
        // reported.
        if (currentTransactionContext == null)
        {
            logRequestStackIfEnabled();
            if (isDebug) logger.debug("onMethodEndTracked exiting because Transaction Context is null for class=" + className + " and method=" + methodName);
            return;
        }
        
        if (disableMonitoring(currentTransactionContext)) {
            if (isDebug) logger.debug("onMethodEndTracked exiting because monitoring is disabled");
            return;
        }
        
        try {
            
            // A non-null exit call here means this call runs inside another exit call. It is
            // neither timed nor reported, only traced in the else branch.
            CurrentExitCall currentExitCall = currentTransactionContext.getCurrentExitCall();
            if (currentExitCall == null) {
                TurboExitPointRuleContext exitPointRuleContext = getExitPointRuleContext(transformationId);
                currentExitCall = createCachedCurrentExitCall(exitPointRuleContext, currentTransactionContext, invokedObject, className, methodName, paramValues, transformationId);

                if (isTrace) {
                    logger.trace("## TEXP First in chain: Begin Context > "+currentTransactionContext + "< env > " + MethodExecutionEnvironment.toString(invokedObject, className, methodName, paramValues, null, null) + "< + Created Exit Call " + currentExitCall);
                    
                }

                if (currentExitCall == null) {
                    if (isDebug) logger.debug("onMethodEndTracked exiting because could not create currentExitCall");
                    return;
                }
                
                // The elapsed time falls back to 0 when the state is not a Long. Example: a start
                // of 1000 and a current time of 1042 give 42. The long difference is cast to int,
                // so an overly large value would wrap.
                int timeTaken = 0;
                if (state instanceof Long) {
                    timeTaken = (int) (getCurrentTime() -  (Long) state);
                }
                
                // The error is worked out and sent to the error monitor before the metrics are
                // reported, so the error flag given to reportTimeTaken matches what was recorded.
                IErrorObject errorObject = getError(invokedObject, paramValues, thrownException, returnValue, currentExitCall.getExitPointContext(), currentTransactionContext);
                
                if (errorObject != null) {
                    txMonitor.getErrorMonitor().reportError(errorObject);
                }
                
                reportTimeTaken(currentTransactionContext, currentExitCall, currentRequestContext, invokedObject, className, methodName, paramValues, errorObject, null, timeTaken, logLevel, thrownException);
                // By this point exitPointRuleContext cannot be null: a null context makes
                // createCachedCurrentExitCall return null, and the method has already returned on
                // that case.
                if (currentTransactionContext != null && currentTransactionContext.isSnapshotEnabled())
                {
                    SnapshotExitCall snapshotExitCall = createSnapshotExitCall(exitPointRuleContext, className, methodName, currentExitCall);
                    TransactionMonitoringService.getTransactionMonitor().getSnapshotService().addTurboExitCall(currentTransactionContext, snapshotExitCall, timeTaken);
                }
                
            } else {
                if (isTrace) {
                    logger.trace("** TEXP Nested : Begin Context > "+currentTransactionContext + "< env > " + MethodExecutionEnvironment.toString(invokedObject, className, methodName, paramValues, null, null) + "<");
                }
            }
        } catch (Throwable e)  {
            logger.error("Error in onMethodEndTracked for exit call  " +
                         MethodExecutionEnvironment.toString(invokedObject, className, methodName, paramValues, null, null) +
                         " of the type " + getExitPointType() + ", Current TC : " + currentTransactionContext, e);
        }

    }

    /**
     * Resolves the turbo metric holder for this custom exit point on the transaction and reports
     * the elapsed time and error flag through it. The returnValue argument is only used in the
     * warning message. The holder's business-transaction and component data holders are looked up
     * only while the holder has no performance counter set; later calls reuse them.
     */
    @Override
    protected void reportTimeTaken(ICurrentTransactionContext currentTransactionContext, CurrentExitCall currentExitCall, ICurrentRequestContext currentRequestContext, Object invokedObject, String className, String methodName, Object[] paramValues, IErrorObject error, Object returnValue, int timeTakenInMillis, ADLevel logLevel, Throwable thrownException)
    {
        try {
            List<ComponentLink> componentChain = currentTransactionContext.getCallerComponentList();
            AgentBusinessTransaction abt = currentTransactionContext.getTransaction();
            // With no business transaction attached, no metrics are recorded.
            if (abt != null)
            {
                boolean disableMetricReportingForExitType = TransactionMonitoringService.getTransactionMonitor().
                    getExitCallMonitoringConfig().disableMonitoring(getExitPointType(), getExitPointName());

                boolean toReportARTAndErrorMetric = disableMetricReportingForExitType ? false : isResponseTimeAndErrorReporter();
                String componentId = currentExitCall.getComponentID();
                // An exit call without a component id records no metrics, but the debug message
                // below is still logged.
                if (componentId != null) {
                    long customExitPointId = getCustomExitPointId(currentExitCall);
                    
                    TurboMetricDataHolder turboMetricHolder = currentTransactionContext.getTurboMetricHolder(customExitPointId, false);
                    if (!turboMetricHolder.isPerfCounterSet()) { 
                        GeneralPerformanceDataHolder btPerfDataHolder = abt.getPerformanceDataHolder().getRegisteredExitCallPerfDataHolder(componentId, getExitPointType(), componentChain, getExitPointName(), false, currentExitCall.getExitComponent());
    
                        GeneralPerformanceDataHolder componentPerfDataHolder = TransactionMonitoringService.getTransactionMonitor().getComponentMetricReporter().getOOTBCustomRegisteredExitCallData(componentId, getExitPointType(), componentChain, getExitPointName(), false, currentExitCall.getExitComponent());
                        turboMetricHolder.setupDataHolders(btPerfDataHolder, componentPerfDataHolder);
                    }
                    // The error flag is true exactly when an error object was produced for this
                    // call.
                    currentTransactionContext.reportTurboMetrics(false, turboMetricHolder, timeTakenInMillis, error != null /*toReportError*/);
                }
                
                if (ADLevel.DEBUG.compareTo(logLevel) > 0)
                {
                    logger.debug("Reported Exit Point Metrics for bt : " + abt + ", toReportARTAndErrorMetric :" + toReportARTAndErrorMetric);
                }
            }
        }
        catch (Throwable t)
        {
            
            // Reporting failures are downgraded to warnings and do not interrupt the end hook.
            logger.warn("Error in reporting exit point metrics for bt " +
                        MethodExecutionEnvironment.toString(currentRequestContext, className, methodName, paramValues, thrownException, returnValue) +
                        " of exit point type " + getExitPointType() + ", context :" + currentTransactionContext, t);
        }
    }


    /**
     * The array is zero-length, so one instance can serve as the empty property list of every
     * snapshot exit call.
     */
    private static final NameValuePair[] NVP_ARRAY = new NameValuePair[0];
    /**
     * Builds the snapshot exit call once per rule context and returns the cached object on later
     * calls. Its calling method, type, name and target component are therefore fixed by the first
     * call. Example: class Foo and method bar give the calling method "Foo.bar" for all later
     * snapshots from that rule.
     */
    private SnapshotExitCall createSnapshotExitCall(TurboExitPointRuleContext exitPointRuleContext, String className, String methodName, CurrentExitCall currentExitCall)
    {
        SnapshotExitCall sec = exitPointRuleContext.getSnapshotExitCall();
        if (sec == null) {
            SnapshotExitCall snapshotExitCall = new SnapshotExitCall();
            snapshotExitCall.setCallingMethod(className + "." + methodName);
            snapshotExitCall.setType(getExitPointType());
            snapshotExitCall.setExitPointName(getExitPointName());
            snapshotExitCall.setCustomExitPointId(getCustomExitPointId(currentExitCall));
            snapshotExitCall.setProperties(NVP_ARRAY);
            snapshotExitCall.setDetailString("");
            snapshotExitCall.setToComponentId(currentExitCall.getComponentID());
            exitPointRuleContext.setSnapshotExitCall(snapshotExitCall);
            // Reads the value back from the rule context rather than returning the new local
            // object.
            sec = exitPointRuleContext.getSnapshotExitCall();
       }

       return sec; 
    }

    /**
     * Custom metrics are not collected on this path; only the turbo metrics from reportTimeTaken
     * are recorded.
     */
    @Override
    protected void reportCustomMetrics(ICurrentTransactionContext currentTransactionContext,
                                       Object invokedObject,
                                       String className,
                                       String methodName,
                                       Object[] paramValues,
                                       Throwable thrownException,
                                       Object returnValue,
                                       AExitComponent exitComponent)
    {
        // Do nothing
    }

	@Override
	public int getInterceptorId() {
		return ID;
	}
	
    @Override
    public String getName()
    {
        return NAME;
    }

    @Override
    public String getDescription()
    {
        return DESC;
    }
    
    /**
     * Response time and error reporting follow the general metrics-reporter setting.
     */
    @Override
    protected boolean isResponseTimeAndErrorReporter() { 
    	return isMetricsReporter();
    }

    /**
     * No backend call details are added to snapshots; the snapshot exit call keeps only the fields
     * set in createSnapshotExitCall.
     */
    @Override
    protected void addBackendCallDetailsForSnapshot(CurrentExitCall currentExitCall, Object invokedObject, String className,
                                                    String methodName, Object[] paramValues, Throwable thrownException, Object returnValue, SnapshotExitCall exitCallDetail) {
    }
    
	@Override
	public int getPriority() {
		return 6000;
	}

}
