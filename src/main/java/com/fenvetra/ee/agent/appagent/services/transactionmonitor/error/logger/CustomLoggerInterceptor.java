/*
 * Reports logging from user-configured methods rather than a logging library. For the
 * transformation that fired, it walks the matching rules, skipping rules that are disabled or do
 * not apply to the current business transaction, and inspects the argument at each rule's
 * configured index. A Throwable argument is reported through ALoggerExceptionInterceptor; any
 * other non-empty value is turned into a string and passed as the message to a shared
 * CustomLoggerMessageInterceptor. The logger name is the fixed "Custom Logger".
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.logger;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.TransformationRule;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.InstrumentationPointUtil;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.spi.IErrorObject;
import com.fenvetra.ee.util.collections.ArrayUtils;
import com.fenvetra.ee.util.string.StringOperations;

public class CustomLoggerInterceptor extends ALoggerInterceptor {

	private static final String NAME = "com.fenvetra.CustomLoggerInterceptor";
	private static final String DESCRIPTION = "logger.Custom Logger";
	private static final int ID = FastInterceptorClassRegistry.Id.CustomLoggerInterceptor.ordinal();

	private static final String DEFAULT_CUSTOM_LOGGER_NAME = "Custom Logger";

	/**
	 * A single static delegate serves every instance and is called with a ready message, so its
	 * own getMessage is not consulted.
	 */
	private static final CustomLoggerMessageInterceptor customLoggerMessageInterceptor = new CustomLoggerMessageInterceptor();

	@Override
	protected IErrorObject onLoggerMethodBeginTracked(final IBTContext btContext, final String loggerName,
			final Object invokedObject, final String className, final String methodName, final Object[] paramValues,
			final int transformationId) {

		TransformationRule[] matchingTranformationRules = TransactionMonitoringService.getTransactionMonitor()
				.getBciEngine().geTransformationRuleEngine().getTransformationInfo(transformationId)
				.getMatchingTransformationRules();

		// The first rule that produces a report ends the loop and supplies the result.
		for (int i = 0; i < matchingTranformationRules.length; i++) {

			CustomLoggerMatchRuleContext ruleContext = 
				(CustomLoggerMatchRuleContext) matchingTranformationRules[i].getTransformationRuleContext();

			// Each rule reaching this interceptor must carry a CustomLoggerMatchRuleContext, and a
			// missing one is treated as a broken invariant.
			if (ruleContext == null) {
				throw new IllegalStateException(
						"Custom rule context can never be null for custom interceptor !");
			}

			if (ruleContext.isDisable()) {
				continue;
			}

			long btId = (btContext == null ? -1 : btContext.fetchBusinessTransactionId());
			if (!shouldApplyOnEntity(ruleContext, btId)) {
				continue;
			}

			// A definition mismatch returns null at once without trying later rules, unlike
			// disabled or non-applying rules, which move on to the next.
			if (!InstrumentationPointUtil.matchMethod(ruleContext.getDefinition(), invokedObject, className,
					methodName, paramValues, null, null)) {
				return null;
			}

			int exceptionIndex = ruleContext.getMethodParamExceptionIndex();
			// The index is zero-based and must lie within paramValues; for example, index 1 on a
			// call with arguments (String, Throwable) selects the throwable.
			Object paramValue = paramValues[exceptionIndex]; // start with 0 for the 1st index

			// A null argument moves on to the next rule.
			if (paramValue == null) {
				continue;
			}

			if (paramValue instanceof Throwable) {
				return ALoggerExceptionInterceptor.reportExceptionError(btContext, loggerName,
						(Throwable) paramValue, null);
			}

			// An empty string also falls through to the next rule.
			String message = ArrayUtils.arrayFriendlyToString(paramValue);
			if (StringOperations.isNotEmpty(message)) {
				return customLoggerMessageInterceptor.onLoggerMethodBeginTracked(btContext, message,
						loggerName, invokedObject, className, methodName, paramValues, transformationId);
			}

		}

		return null;
	}

	private boolean shouldApplyOnEntity(CustomLoggerMatchRuleContext ruleContext, long btId) {
		return EntityToCustomLoggerMapStore.shouldApplyOnEntity(ruleContext, btId);
	}

	/**
	 * return {@value #DEFAULT_CUSTOM_LOGGER_NAME} since this is not a logger interception
	 */
	@Override
	protected String getLoggerName(Object invokedObject, Object[] methodArgs) {
		// Because the name is constant, exclusion in ALoggerInterceptor works only through a
		// prefix of "Custom Logger".
		return DEFAULT_CUSTOM_LOGGER_NAME;
	}

	public int getInterceptorId() {
		return ID;
	}

	@Override
	public String getName() {
		return NAME;
	}

	public String getDescription() {
		return DESCRIPTION;
	}

}
