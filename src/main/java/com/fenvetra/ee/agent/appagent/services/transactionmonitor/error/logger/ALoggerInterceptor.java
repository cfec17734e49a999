/*
 * Provides the common entry for logger interception, which runs on each instrumented logging call.
 * It skips the call when controller communication is inactive or the request's logger context is
 * already captured, then resolves and filters the logger name and delegates to the subclass hook.
 * A non-null error object marks the shared RequestLogContext captured and is returned as state;
 * onMethodEndTracked clears it, so logging calls made before that are not reported again.
 * Exclusion lists are static and shared by every subclass: a global prefix list and a
 * per-business-transaction map held in an atomic reference.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.logger;

import com.fenvetra.ee.agent.appagent.services.bciengine.AFastTrackedMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.spi.IErrorObject;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.util.javaspecific.atomic.AgentAtomicReferenceImpl;
import com.fenvetra.ee.util.spi.IAgentAtomicReference;
import com.fenvetra.ee.util.string.StringOperations;

import java.util.concurrent.ConcurrentHashMap;

public abstract class ALoggerInterceptor extends AFastTrackedMethodInterceptor {
	static final IADLogger logger = ADLoggerFactory
			.getLogger("com.fenvetra.tm.error.logger.ALoggerInterceptor");
	
	protected static final String appDynamicsLogNamePrefix = "com.fenvetra";

	public static final String CONTEXT_SEPARATOR = "::";
	public static final String UNKNOWN_LOGGER = "<Unknown Logger>";

	public boolean shouldPassParamsToOnMethodBegin() {
		return true;
	}

	@Override
	public boolean shouldCallOnMethodEnd() {
		// The end callback is required to reset the captured flag set at begin.
		return true;
	}

	public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues,
			int transformationId) {

		if (!TransactionMonitoringService.getTransactionMonitor().getConfigChannel().isControllerCommunicationActive()) {
			// We don't have to process if there is no communication with controller
			// So, ignore the method invocation
			return null;
		}

		IBTContext btContext = TransactionMonitoringService.getTransactionMonitor().getBTContext();
		RequestLogContext loggerContext = btContext.getLoggerContext();
		loggerContext.setNeedSlf4jFallback(false);
		// While a report from an earlier call is still marked captured, later calls in the same
		// request are skipped entirely.
		if (!loggerContext.isCaptured()) {

			String loggerName = getLoggerName(invokedObject, paramValues);
			long btId = btContext.fetchBusinessTransactionId();

			// An empty name becomes UNKNOWN_LOGGER and bypasses the exclusion check, so an unnamed
			// logger can never be excluded.
			if (StringOperations.isEmpty(loggerName)) {
				loggerName = UNKNOWN_LOGGER;
			} else if (checkIfLogNameToBeExcluded(loggerName, btId)) {
				return null;
			}

			IErrorObject errorObject = onLoggerMethodBeginTracked(btContext, loggerName, invokedObject, className,
					methodName, paramValues, transformationId);

			// Only a non-null result marks the context captured and returns it as state; otherwise
			// null state makes the end callback a no-op.
			if (errorObject != null) {
				if (logger.isDebugEnabled()) {
					logger.debug("Reported from Logger " + errorObject);
				}

				loggerContext.setCaptured(true);
				return loggerContext;
			}
		}
		return null;
	}

	protected abstract IErrorObject onLoggerMethodBeginTracked(IBTContext btContext, String loggerName,
			Object invokedObject, final String className, final String methodName, final Object[] paramValues,
			final int transformationId);

	public void onMethodEndTracked(Object state, Object invokedObject, String className, String methodName,
			Object[] paramValues, Throwable thrownException, Object returnValue, int transformationId) {
		if (state == null) {
			return;
		}
		// Using state as RequestLogContext here, which may not be the same as IBTContext passed from
		// onMethodBegin(), since
		// this method can be invoked on a different thread/context than onMethodBegin()
		RequestLogContext loggerContext = (RequestLogContext) state;
		// Clearing the flag re-enables reporting for later logging calls in the same request.
		loggerContext.setCaptured(false);
	}

	/*
	 * for Backend configs exclude names could be specified at business transaction level
	 */
	public static void setExcludeLoggerNames(String[] excludeLoggerNames) {
		// The new array replaces the one used by every logger interceptor for business
		// transactions without their own entry in the map.
		ALoggerInterceptor.excludeLoggerNames = excludeLoggerNames;
	}

	public static void setEntityExcludeLoggerNames(ConcurrentHashMap<Long, String[]> entityExcludeNameMap) {
		entityExcludeLoggerNameMap.set(entityExcludeNameMap);
	}

	/**
	 * Return the name of the logger for this method invocation.
	 */
	protected abstract String getLoggerName(Object invokedObject, Object[] methodArgs);

	/**
	 * Calls getName reflectively, and a reflection failure yields null, which onMethodBeginTracked
	 * turns into UNKNOWN_LOGGER.
	 */
	protected String getDefaultLoggerName(Object invokedObject) {
		return ALoggerInterceptorHelper.getLoggerDefaultName(invokedObject);
	}

	/**
	 * Return true if excluded
	 */

	protected boolean checkIfLogNameToBeExcluded(String name, long btId) {

		ConcurrentHashMap<Long, String[]> btExcludeLoggerNameMap = entityExcludeLoggerNameMap.get();
		String[] excludeNames = null;
		// A per-transaction entry wins over the global list even when its array is empty; for
		// example, if transaction 7 maps to {} then nothing is excluded for it even when the
		// global list holds "org".
		if (null != btExcludeLoggerNameMap && btExcludeLoggerNameMap.containsKey(btId)) {

			excludeNames = (String[]) btExcludeLoggerNameMap.get(btId);
			return shouldExcludeLogger(name, excludeNames);

		} else {
			return shouldExcludeLogger(name, excludeLoggerNames);
		}
	}

	protected boolean shouldExcludeLogger(String name, String[] excludeLoggerNames) {
		// Matching is by prefix: an entry "org.apache" excludes "org.apache.http.wire", and an
		// empty-string entry excludes every name.
		if (name == null || excludeLoggerNames == null) {
			return false;
		}

		for (String loggerName : excludeLoggerNames) {
			if (name.startsWith(loggerName)) {
				return true;
			}
		}

		return false;
	}

	protected static String[] excludeLoggerNames;
	/**
	 * The map reference is swapped as a whole by setEntityExcludeLoggerNames, and readers take one
	 * snapshot per check.
	 */
	protected static IAgentAtomicReference<ConcurrentHashMap<Long, String[]>> entityExcludeLoggerNameMap = new AgentAtomicReferenceImpl<ConcurrentHashMap<Long, String[]>>();

}
