/*
 * Reports a logging call only when it carries a throwable; calls that carry only a message return
 * null and record nothing. CustomLoggerInterceptor also calls the static reportExceptionError for
 * a throwable it finds in a rule-selected argument.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.logger;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.ErrorObjectFactory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.spi.IErrorObject;
import com.fenvetra.ee.util.string.StringOperations;

public abstract class ALoggerExceptionInterceptor extends ALoggerInterceptor {
	private static final boolean DEBUG = false;

	@Override
	protected final IErrorObject onLoggerMethodBeginTracked(final IBTContext btContext, final String loggerName,
			final Object invokedObject, final String className, final String methodName, final Object[] paramValues,
			final int transformationId) {
		Throwable t = getThrown(invokedObject, methodName, paramValues, transformationId);
		if (t != null) {
			// The message is read only once a throwable is known to exist.
			String message = getMessage(invokedObject, methodName, paramValues, transformationId);
			return reportExceptionError(btContext, loggerName, t, message);
		}

		return null;
	}

	public static IErrorObject reportExceptionError(final IBTContext btContext, final String loggerName,
			final Throwable t, final String message) {

		// The message may be null, as CustomLoggerInterceptor passes it; string concatenation then
		// gives, for logger "x", the context "x::null", and with an empty logger name the context
		// stays null.
		String context = message;

		if (StringOperations.isNotEmpty(loggerName)) {
			context = loggerName + CONTEXT_SEPARATOR + message;
		}

		IErrorObject errorObject = ErrorObjectFactory.getErrorObject(t, context, -1L);

		// The error is reported twice, to the error monitor as an error object and as a span error
		// on the current transaction.
		TransactionMonitoringService.getTransactionMonitor().getErrorMonitor().reportError(errorObject);

		TransactionMonitoringService.getTransactionMonitor().getErrorMonitor().reportSpanError(t,
				btContext.getCurrentTransaction());

		if (logger.isDebugEnabled()) {
			logger.debug("Reporting Exception [" + t.toString() + "], for CTC ["
					+ btContext.getCurrentTransaction() + "]");
		}

		return errorObject;
	}

	protected abstract Throwable getThrown(Object invokedObject, String methodName, Object[] paramValues,
			int transformationId);

	protected abstract String getMessage(Object invokedObject, String methodName, Object[] paramValues,
			int transformationId);

}
