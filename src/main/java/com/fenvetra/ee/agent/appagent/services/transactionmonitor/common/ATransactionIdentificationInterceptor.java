package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.google.common.annotations.VisibleForTesting;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.kernel.AgentProperties;
import com.fenvetra.ee.agent.appagent.kernel.LifeCycleManager;
import com.fenvetra.ee.agent.appagent.kernel.controller.events.AgentTransientEventManager;
import com.fenvetra.ee.agent.appagent.services.bciengine.AFastTrackedMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.tracing.TraceContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.ErrorObjectFactory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.ServletRequest;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.AgentBusinessTransaction;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTLogger;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBusinessTransactionRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentRequestContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.transientoperations.ITransientBTDiscoveryOperationsHandler;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.transientoperations.LiveModeOperationsHandler;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.transientoperations.TransientBTUtil;
import com.fenvetra.ee.agent.commonservices.transientoperations.ITransientSessionOperationsHandler;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.constants.TransientOperationConstants;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.BusinessTransactionType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.DiscoveryNamingConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.IMatchPointRule;

import java.util.ArrayList;
import java.util.List;

/**
 * Abstract class for a interceptor useful for BT identification for new tx and downstream calls within a new tx.
 */
public abstract class ATransactionIdentificationInterceptor extends AFastTrackedMethodInterceptor
{

    private final TransactionMonitor txMonitor;

    private  static IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.ATransactionIdentificationInterceptor");

    /**
     * public constructor
     */

    public ATransactionIdentificationInterceptor(TransactionMonitor txMonitor)
    {
        this.txMonitor = txMonitor;
    }

    public ATransactionIdentificationInterceptor()
    {
        // Without an explicit monitor, the one held by TransactionMonitoringService is used; the
        // argument constructor lets a specific monitor be supplied.
        this.txMonitor = TransactionMonitoringService.getTransactionMonitor();
    }


    /**
     * Indicates passing the parameters only if needed in the implementation.
     *
     * @return if parameters have to be passed to onMethodBegin.
     */
    public boolean shouldPassParamsToOnMethodBegin()
    {
        // Parameters are only passed to onMethodBegin when the concrete interceptor needs them,
        // which avoids building the parameter array otherwise.
        return needsMethodParams();
    }

    /**
     * Indicates calling onMethodEnd if the implementation identifies on method begin or end.
     *
     * @return if onMethodEnd should be called.
     */
    @Override
    public boolean shouldCallOnMethodEnd()
    {
        // onMethodEnd is needed to report exceptions after begin-phase identification and to
        // identify on method end, so it is requested when the subclass identifies on either.
        return identifyOnMethodBegin() || identifyOnMethodEnd();
    }

    /**
     * Indicates passing the return value if the implementation identifies on method end.
     *
     * @return  if return value have to be passed to onMethodEnd
     */
    public boolean shouldPassReturnValueToOnMethodEnd()
    {
        return identifyOnMethodEnd();
    }

    /**
     * Identifies the transaction before the tracked method runs, if
     * {@link ATransactionIdentificationInterceptor#identifyOnMethodBegin()} says so.
     */
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues, int transformationId)
    {
        if (identifyOnMethodBegin())
        {
            return identifyTransaction(invokedObject, className, methodName, paramValues, null, null, transformationId, true);
        }
        else
        {
            return null;
        }
    }

    /**
     * Reports the thrown exception if a BT was identified on method begin; otherwise identifies the transaction
     * after the tracked method runs, if {@link ATransactionIdentificationInterceptor#identifyOnMethodEnd()} says so.
     */
    public void onMethodEndTracked(Object state, Object invokedObject, String className, String methodName, Object[] paramValues, Throwable thrownException, Object returnValue,
                                   int transformationId)
    {

        // The begin-phase state is the Boolean returned by identifyTransaction, true only when a
        // BT was identified on begin; in that case the exception is reported here and end-phase
        // identification is skipped so the same call is not identified twice.
        if (thrownException != null && state != null && (Boolean) state)
        {
        	reportError(thrownException);
            return;
        }

        if (identifyOnMethodEnd())
        {
            identifyTransaction(invokedObject, className, methodName, paramValues, thrownException, returnValue, transformationId, false);
        }

    }


    /**
     *  This method attempts to identify business transactions. It retrieves the BT context from the thread local manager and checks if business transactions are to be identified;
     *  if so, it reports a thrown exception as an error, or otherwise calls
     *  {@link ATransactionIdentificationInterceptor#identifyBT(IBTContext, ICurrentRequestContext, Object, String, String, Object[], Object, int, boolean)}.
     *
     * @return true if BT identification was attempted.
     */
    protected boolean identifyTransaction(Object invokedObject, String className, String methodName, Object[] paramValues, Throwable thrownException, Object returnValue, int transformationId,
                                          boolean onBegin)
    {
                IBTContext btContext;

                // The BT context is extracted or created here, so identification always works on a
                // non-null context for the current thread.
                btContext = txMonitor.getThreadLocalManager().heavyDutyExtractOrCreateBTContext();

                ICurrentRequestContext requestContext = btContext.getCurrentRequestContext();
                ICurrentTransactionContext context = btContext.getCurrentTransaction();

                boolean identifyBT = false;
                if (isTxnToBeIdentified(requestContext, context))
                {
                    // With a current request context set up for identification, a thrown exception
                    // is reported as an error instead of naming a BT, and false is returned so the
                    // begin state does not mark a BT as identified.
                    if (thrownException != null)
                    {
                        reportError(thrownException);
                        return false;
                    }
                    else
                    {
                        identifyBT(btContext, requestContext, invokedObject, className, methodName, paramValues, returnValue, transformationId, onBegin);
                        identifyBT = true;
                    }
                }

                // Transient and live mode BTs are identified only if no exception is thrown.
                if (thrownException == null)
                {
                    identifyTransientBT(btContext, invokedObject, className, methodName, paramValues, returnValue, transformationId, onBegin);
                    identifyLiveModeBT(btContext, invokedObject, className, methodName, paramValues, returnValue, transformationId, onBegin);
                }
                return identifyBT;
    }

     /**
     * This method identifies a business transaction. It uses the match point rules of the request context to
     * name transactions  {@link #getIdentifiedTxNames(java.util.List, java.util.List, Object, String, String, Object[], Object, int, String, boolean, com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.ServletRequest)}.
     *
     * After having a list of names of transactions it finds or reports the matching
     * {@link com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.AgentBusinessTransaction}s
     * {@link #findOrReportTransactions(java.util.List, String, com.fenvetra.ee.controller.api.dto.transactionmonitor.BusinessTransactionType)}, adds the first of them to the monitor
     * and then calls {@link TransactionMonitor#onTransactionStart} for the created context.
     */
    protected void identifyBT(IBTContext btContext,
    		ICurrentRequestContext requestContext, Object invokedObject, String className,
    		String methodName, Object[] paramValues, Object returnValue,
    		int transformationId, boolean onBegin) {
    	// Any failure during identification, including unchecked errors from rules or the
    	// registry, is logged and swallowed so the instrumented application method is never
    	// affected.
    	try {
    		List<IMatchPointRule> matchPointRulesList = requestContext
    		.getMatchPointRules();
    		List<String> initialNamesList = requestContext.getInitialNames();
    		String entryPointType = requestContext.getEntryPointType();
    		List<String> identifiedTxNames = getIdentifiedTxNames(
    				matchPointRulesList, initialNamesList, invokedObject,
    				className, methodName, paramValues, returnValue,
    				transformationId, entryPointType, onBegin,
    				requestContext.getServletRequest());
    		// No matching rule produced a usable name; the request continues without a BT.
    		if (identifiedTxNames.isEmpty()) {
    			logger
    			.debug("List of identified transaction names is empty.");
    			return;
    		}

    		List<AgentBusinessTransaction> transactions = findOrReportTransactions(
    				identifiedTxNames, requestContext.getEntryPointType(),
    				requestContext.getBusinessTransactionType());
    		if (transactions.isEmpty()) {
    			logger
    			.debug("List of agent business transactions after find/report is empty.");
    			return;
    		}
    		// as of NOW...only expect a single transaction!!
    		ICurrentTransactionContext context = txMonitor
    		.addTransactionToMonitor(transactions.get(0));
    		if (context != null) {
    			setBtIdInCrossAppBreadCrumb(btContext, context);
    			setTraceContext(btContext, context);
    			// notify the data handler that the transaction has been identified
    			context.getDataHandler().notifyTransactionIdentified(this.toString());
    			logger.debugParams(
    					"added transaction to monitor [{}] entry point type [{}]",
    					transactions, requestContext.getEntryPointType());
    			txMonitor.onTransactionStart(context, requestContext,
    					requestContext.getTransactionOwner()
    					.getRootNodeDefinition());
    		} else {
    			logger
    			.debug("returned transaction context is null.");
    		}
    	} catch (Throwable e) {
    		logger.warn("Error identifying transaction", e);
    	}
    }

    private void setBtIdInCrossAppBreadCrumb(IBTContext btContext, ICurrentTransactionContext transactionContext)
    {
        final CrossAppBreadCrumb crossAppBreadCrumb = btContext.getCrossAppBreadCrumb();
        if (crossAppBreadCrumb != null)
        {
            long btid = transactionContext.getTransaction().getId();
            // An id of 0 is treated as unset, so the breadcrumb keeps whatever downstream BT id it
            // already had.
            if (btid != 0L)
            {
                crossAppBreadCrumb.setDownstreamBTid(Long.toString(btid));
            }
        }
    }

    private void setTraceContext(IBTContext btContext,
                                 ICurrentTransactionContext transactionContext) {
        TraceContext traceContext = btContext.getTraceContext();
        if (traceContext == null)
            return;
        transactionContext.setTraceContext(traceContext);
    }

    /**
     * Checks if a transaction is to be identified: the request context must exist, the agent must be enabled,
     * registered and not paused, detection must be enabled for the entry point type, correlation must not be
     * disabled, no transaction may be current and the request context must be set up for identification.
     */
    protected boolean isTxnToBeIdentified(ICurrentRequestContext requestContext, ICurrentTransactionContext context) {

    	if (requestContext == null)
        {
            logger.trace("No requestContext, no transaction will be identified.");
            return false;
        }

        if (!TransactionDiscoveryUtils.isAgentEnabled(txMonitor))
        {
            logger.trace("Transaction will not be monitored, config channel not initialized");
            return false;
        }

        // Paused and unregistered agents also switch off downstream detection, so later calls
        // within the request stop trying to identify BTs, not just this one.
        if (txMonitor.isPaused())
        {
            txMonitor.disableDownstreamTransactionDetection();
            logger.trace("Transaction monitoring is paused. Will disable all downstream tx detection.");
            return false;
        }

        if (!TransactionDiscoveryUtils.isAgentRegistered(txMonitor))
        {
            txMonitor.disableDownstreamTransactionDetection();
            logger.trace("Agent is not registered, will not monitor tx. Will disable all downstream tx detection.");
            return false;
        }

        String entryPointType = requestContext.getEntryPointType();
        // A null entry point type is rejected before the delegate lookup in
        // isTransactionDetectionEnabled is reached.
        if(entryPointType == null || ! this.isTransactionDetectionEnabled(entryPointType))
        {
            logger.debugParams("Transaction will not be identified, as entry point of type [{}] is turned off/discovery is off and no custom rules to match", entryPointType);
            return false;
        }

        // Check whether correlation is disabled for this request
        if (TransactionDiscoveryUtils.isCorrelationDisabled(requestContext))
        {
            logger.debug("Transaction will not be monitored, as correlation was disabled for this request");
            return false;
        }

        // An existing current transaction means a BT is already running on this thread;
        // identifying another would split it, so no new BT is started.
        if (context != null)
        {
        	logger.traceParams("BT split not detected due to existing CTC: {}", context);
            return false;
        }

        boolean toIdentify = requestContext.isSetupForIdentification();
        if (!toIdentify)
        {
        	logger.traceParams("Request context is not set up for identification: {}", requestContext);
            return false;
        }

        return true;
    }

    @VisibleForTesting
    protected boolean isTransactionDetectionEnabled(String entryPointType)
    {
    	return !TransactionMonitoringService.getEntryPointDelegate(entryPointType).isTransactionDetectionDisabled();
    }
    /**
     * This method identifies Transient BTs. It uses servletMatchRulesForTransientBT from
     * {@link com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTContext}.
     * After having a list of names of transactions it reports the first one with {@link com.fenvetra.ee.agent.appagent.services.transactionmonitor.transientoperations.TransientBTUtil#reportTransientBT}.
     *
     */
    protected void identifyTransientBT(IBTContext btContext, Object invokedObject, String className, String methodName, Object[] paramValues, Object returnValue,
                                       int transformationId, boolean onBegin)
    {
        try 
        {
	        AgentTransientEventManager agentTransientEventManager = LifeCycleManager.getAgentTransientEventManager();
	        ITransientBTDiscoveryOperationsHandler transientBTDiscoveryOperationsHandler = agentTransientEventManager.getTransientBTDiscoveryOperationsHandler();
	        // Without a transient BT discovery config no transient session is active, so nothing
	        // is identified.
	        if(transientBTDiscoveryOperationsHandler.getTransientBTDiscoveryConfig() == null)
	        {
	        	return;
	        }

	        // Identification is skipped inside an existing transient BT so one request is not
	        // reported twice, and when the context was never prepared for deferred transient
	        // identification.
	        if (btContext.isInsideTransientBT() || !btContext.isSetupForTransientBTIdentification())
	        {
	        	logger.debug("BTContext is inside transient BT or is not set up for transient BT identification");
	            return;
	        }
	        // Transient BTs are always named with the servlet entry point type and the rules and
	        // request the BT context stored for deferred identification.
	        List<String> identifiedTxNames = getIdentifiedTxNames(btContext.getServletMatchRulesForTransientBT(), btContext.getInitialNamesForDeferredTransientBTIdentification(), invokedObject,
	        		className, methodName, paramValues, returnValue, transformationId, "SERVLET", onBegin, btContext.getServletRequestForDeferredTransientBTIdentification());

	        // Only the first identified name is reported as the transient BT.
	        if(identifiedTxNames.size() > 0) {
	        	String transientBTName = identifiedTxNames.get(0);
	        	// report the transient BT
	            TransientBTUtil.reportTransientBT(transientBTName, logger, "SERVLET", true, btContext.getServletRequestForDeferredTransientBTIdentification(),
	            		TransactionMonitoringService.getTransactionMonitor(), AgentProperties.getInstance(), transientBTDiscoveryOperationsHandler);
	        }
        } catch (Exception e) {
        	logger.warn("Could not identify Transient BT", e);
        }
    }

     /**
     * This method identifies LiveMode BT. It uses servletMatchRulesForLiveModeBT from
     * {@link com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTContext}.
     * After having a list of names of transactions it passes the first one to {@link com.fenvetra.ee.agent.appagent.services.transactionmonitor.transientoperations.LiveModeOperationsHandler#handleDeferredIntrospectionEvent}
     *
     */
    protected void identifyLiveModeBT(IBTContext btContext, Object invokedObject, String className, String methodName, Object[] paramValues, Object returnValue, int transformationId, boolean onBegin)
    {
    	try {
        	ServletRequest servletRequest = btContext.getServletRequestForDeferredLiveModeBTIdentification();
        	// Live mode identification needs the request stored for deferred identification;
        	// without it, or when already inside a live mode BT, nothing is done.
        	if(servletRequest == null || btContext.isInsideLiveModeBT() || !btContext.isSetupForLiveModeBTIdentification()) {
        		logger.debug("Servlet request is null or BTContext is inside live mode BT or not set up for live mode BT identification");
        		return;
        	}

        	AgentTransientEventManager agentTransientEventManager = LifeCycleManager.getAgentTransientEventManager();
            ITransientSessionOperationsHandler transientSessionOperationsHandler = agentTransientEventManager.getOperationsHandler(TransientOperationConstants.SESSION_TYPE.LIVE_MODE);
            // No live mode session handler is registered, so there is no live mode session to
            // report to.
            if(transientSessionOperationsHandler == null) {
            	return;
            }
            // The handler registered for the live mode session type is expected to be a
            // LiveModeOperationsHandler; any other type throws ClassCastException, which is caught
            // and logged below.
            LiveModeOperationsHandler liveModeOperationsHandler = (LiveModeOperationsHandler) transientSessionOperationsHandler;
	        List<String> identifiedTxNames = getIdentifiedTxNames(btContext.getServletMatchRulesForLiveModeBT(), btContext.getInitialNamesForDeferredLiveModeBTIdentification(), invokedObject,
	        		className, methodName, paramValues, returnValue, transformationId, "SERVLET", onBegin, servletRequest);

	        if(identifiedTxNames.size() > 0) {
	        	// Only the first identified name is passed on as the live mode BT.
	        	String liveModeBTName = identifiedTxNames.get(0);
	        	liveModeOperationsHandler.handleDeferredIntrospectionEvent("SERVLET", servletRequest, liveModeBTName);
	        }
        }
        catch(Exception e) {
        	logger.warn("Could not identify LiveMode Transient BT", e);
        }
    }


    /**
     *  This method identifies names for transactions. For each match point rule and its initial name it calls
     *  {@link ATransactionIdentificationInterceptor#getNameForIdentifiedTransaction(Object, String, String, Object[], Object, int, String, IMatchPointRule, String, boolean, IMatchPointPayload)}
     *  and keeps the names that are not null and not excluded.
     *
     */
    private List<String> getIdentifiedTxNames(List<IMatchPointRule> matchPointRules, List<String> initialNamesList, Object invokedObject, String className, String methodName, Object[] paramValues, Object returnValue, int transformationId, String entryPointType, boolean onBegin, ServletRequest servletRequest) {
    	List<String> identifiedTxNames = new ArrayList<String>();
    	logger.debugParams("match point rules size {}", matchPointRules != null ? matchPointRules.size() : 0);
    	if (matchPointRules == null) {
    		return identifiedTxNames;
    	}
    	for (int i = 0; i < matchPointRules.size(); i++) {
    		// Rules and initial names are paired by index, so initialNamesList must be non-null
    		// and at least as long as matchPointRules; a shorter list throws
    		// IndexOutOfBoundsException, which identifyBT catches and logs.
    		String identifiedTxName = getNameForIdentifiedTransaction(invokedObject, className, methodName, paramValues, returnValue, transformationId, entryPointType, matchPointRules.get(i), initialNamesList.get(i), onBegin, servletRequest);
    		logger.debugParams("Identified transaction name [{}]", identifiedTxName);
    		// A name that the monitor excludes for this entry point type is dropped the same way
    		// as a null name, so an excluded BT never reaches findOrReportTransactions.
    		if (identifiedTxName == null || txMonitor.excludeBT(identifiedTxName, entryPointType))
        	{
        		if (logger.isDebugEnabled())
        		{
        			logger.debugParams("Identified transaction name is NULL for {}", MethodExecutionEnvironment.toString(invokedObject, className, methodName, paramValues, null, returnValue));
        		}
        	}
        	else
        	{
    				identifiedTxNames.add(identifiedTxName);
        	}
        }
    	return identifiedTxNames;
    }


    /**
     * Should be implemented by concrete implementations.
     *
     * @return true if the transaction is to be identified on method begin, false otherwise.
     */
    protected abstract boolean identifyOnMethodBegin();

    /**
     * Should be implemented by concrete implementations.
     *
     * @return true if the transaction is to be identified on method end, false otherwise.
     */
    protected abstract boolean identifyOnMethodEnd();

    /**
     * Should be implemented by concrete implementations.
     *
     * @return true if method params are needed, false otherwise.
     */
    protected abstract boolean needsMethodParams();

    /**
     * This method returns the name of a transaction.
     *
     * @param invokedObject the object on witch to call the method
     * @param className the object's class name
     * @param invokedMethod the method name
     * @param invokedMethodParams the method params
     * @param returnValue the method return value
     * @param transformationId transformation ID
     * @param iPayload - request related data
     * @return name of the transaction
     */
    protected abstract String getNameForIdentifiedTransaction(Object invokedObject, String className, String invokedMethod, Object[] invokedMethodParams, Object returnValue, int transformationId,
                                                              String entryPointType, IMatchPointRule matchPointRule, String initialName, boolean onBegin, IMatchPointPayload iPayload);

    /**
     * @param thrownException - exception thrown
     */
    @VisibleForTesting
    protected void reportError(Throwable thrownException)
    {
    	// The error object is built with a null second argument and an id of -1, as the error is
    	// reported outside any identified transaction.
    	txMonitor.getErrorMonitor().reportError(ErrorObjectFactory.getErrorObject(thrownException, null, Long.valueOf(-1L)));
    	logger.debugParams("Error in transaction identifier method {}", thrownException);
    }

    /**
     * This method is called to find or report new transactions. It searches for the name of each transaction in the {@link IBusinessTransactionRegistry}.
     * If the transaction is not found it reports it to the registry, or reports an overflow BT when the transaction limit is reached or BT lockdown is in effect,
     * and then adds the result to the list of transactions.
     *
     */
    private List<AgentBusinessTransaction> findOrReportTransactions(List<String> names, String entryPointType, BusinessTransactionType businessTransactionType)
    {
        List<AgentBusinessTransaction> agentBTList = new ArrayList<AgentBusinessTransaction>();
        for (String name : names)
        {
            // A fresh naming config is created per name so lookups for different names do not
            // share state.
            DiscoveryNamingConfig customNamingConfig = new DiscoveryNamingConfig();
            IBusinessTransactionRegistry transactionRegistry = txMonitor.getTransactionRegistry();
            AgentBusinessTransaction agentBT = transactionRegistry.getRegisteredTransaction(name, entryPointType, customNamingConfig);

            if (agentBT == null)
            {
            	boolean limitReached = transactionRegistry.isTransactionLimitReached();
            	// Once the registry limit is reached or lockdown is in effect, new names are not
            	// registered as custom BTs but reported as overflow instead.
            	if(limitReached || txMonitor.isBTLockdownInEffect())
            	{
            		logger.debugParams("reporting overflowing custom transaction [{}]", name);
                    agentBT = caseForLimitReachOrLockdownInEffect(name, limitReached, transactionRegistry, txMonitor.getBtLogger(), entryPointType, businessTransactionType);
            	}
            	else
            	{   
                    logger.debugParams("reporting custom transaction [{}]", name);
                    agentBT = transactionRegistry.reportCustomTransaction(name, entryPointType, businessTransactionType, txMonitor.getConfigChannel().getComponentID());
                    // The BT log records the new custom BT only on this path; names already
                    // registered are not logged again.
                    txMonitor.getBtLogger().logBtIdentified(name, entryPointType, true);
            	}
            }
            // A null result, from an overflow report that returned nothing, is skipped so the
            // returned list holds only non-null transactions.
            if(agentBT != null)
            {
            	agentBTList.add(agentBT);
            }
        }
        return agentBTList;
    }
  
    
    private AgentBusinessTransaction caseForLimitReachOrLockdownInEffect(String btname,  
    		boolean limitReached, IBusinessTransactionRegistry btRegistry, IBTLogger btLogger, String transactionType, BusinessTransactionType btType) {
		
    	logLimitReachOrLockdownInEffect(btname, limitReached, btRegistry);
    	btLogger.logDroppedBT(btname, transactionType, true, limitReached);
    	AgentBusinessTransaction agentBT = btRegistry.reportOverflowBT(btname, false, btType);
        // When no overflow BT can be reported, downstream detection is disabled so later calls in
        // the request stop attempting identification.
        if(agentBT == null) {
        	txMonitor.disableDownstreamTransactionDetection();
        }
        return agentBT;
	}
    
	private static void logLimitReachOrLockdownInEffect(String btname, boolean limitReached,
			IBusinessTransactionRegistry btRegistry) {
		// The debug check keeps the string concatenation and the limit lookup from running when
		// debug logging is off.
		if(logger.isDebugEnabled())
		{
			logger.debug("Dropping Split Transaction [" + btname + "]");
			if(limitReached) {
				logger.debug("Maximum Transaction limit of [" + btRegistry.getTransactionLimit() + "] reached,  no more split transactions will be identified.");	
			}
			else {
				logger.debug("BT Lockdown is in effect no more split transactions will be identified.");
			}
		}
	}
    
}
