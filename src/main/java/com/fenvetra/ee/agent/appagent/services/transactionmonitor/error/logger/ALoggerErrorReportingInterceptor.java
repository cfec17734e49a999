/*
 * Turns an intercepted logging call into a reported error, preferring a throwable passed to the
 * call and otherwise recording the formatted message on the current request. Subclasses supply the
 * throwable, message and error key for their logging library through the three abstract hooks.
 * ALoggerInterceptor decides whether this runs at all, and it marks the request captured when a
 * non-null error object comes back. A null result means nothing was recorded for this call.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.logger;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.ErrorMonitorHelper;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.ErrorObjectFactory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.LoggerMessageProcessor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IRequestDataStore;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.serviceendpoints.ServiceEndPointADD;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.spi.IErrorObject;
import com.fenvetra.ee.util.string.StringOperations;

public abstract class ALoggerErrorReportingInterceptor extends ALoggerInterceptor {

	@Override
	protected final IErrorObject onLoggerMethodBeginTracked(final IBTContext btContext, final String loggerName,
			Object invokedObject, final String className, final String methodName, final Object[] paramValues,
			final int transformationId) {

		// The throwable path runs first, and the message path runs only when it returns null, so
		// one logging call is never reported both ways.
		IErrorObject errorObject = reportThrowableError(btContext, invokedObject, methodName,
						paramValues, transformationId, loggerName);

		if (errorObject != null) {
			return errorObject;
		}

		return reportMessageError(btContext, invokedObject, className, methodName, paramValues, transformationId,
				loggerName);
	}

	private IErrorObject reportThrowableError(IBTContext btContext, Object invokedObject, String methodName,
			Object[] paramValues, int transformationId, String loggerName) {
		Throwable t = getThrown(invokedObject, methodName, paramValues, transformationId);

		if (t == null) {
			return null;
		}

		// With logger message capture disabled the context stays empty but the throwable is still
		// reported; for logger "a.b" the context then becomes "a.b::".
		String context = "";
		if (!ErrorMonitorHelper.isCaptureLoggerErrorAndFatalMessagesDisabled) {
			context = getMessage(invokedObject, methodName, paramValues, transformationId);
		}

		if (StringOperations.isNotEmpty(loggerName)) {
			context = loggerName + CONTEXT_SEPARATOR + context;
		}

		IErrorObject errorObject = ErrorObjectFactory.getErrorObject(t, context, -1L);

		// The same throwable goes to the error monitor as an error object and is also attached as
		// a span error to the current transaction.
		TransactionMonitoringService.getTransactionMonitor().getErrorMonitor().reportError(errorObject);

		TransactionMonitoringService.getTransactionMonitor().getErrorMonitor().reportSpanError(t,
					btContext.getCurrentTransaction());

		if (logger.isDebugEnabled()) {
			logger.debug("Reporting Exception [" + t + "], for CTC [" + btContext.getCurrentTransaction() + "]");
		}

		return errorObject;
	}

	private IErrorObject reportMessageError(IBTContext btContext, Object invokedObject, String className,
			String methodName, Object[] paramValues, int transformationId, String loggerName) {
		// Each early return yields null, which leaves the request uncaptured in
		// ALoggerInterceptor.
		if (ErrorMonitorHelper.isCaptureLoggerErrorAndFatalMessagesDisabled) {
			return null;
		}

		ICurrentTransactionContext ctc = btContext.getCurrentTransaction();

		if (ctc == null) {
			return null;
		}

		IRequestDataStore rds = ctc.getRequestDataStore();
		if (rds == null) {
			return null;
		}

		String message = getMessage(invokedObject, methodName, paramValues, transformationId);
		if (message == null) {
			return null;
		}

		String errorKey = getErrorKey(invokedObject, className, methodName, paramValues, transformationId);
		if (errorKey == null) {
			return null;
		}

		// The counter comes from the request data store, so each message logged within one request
		// gets its own id.
		int nextErrorLogId = rds.getNextErrorLogMessageCounter();
		IErrorObject errorObject = ErrorObjectFactory.getLoggerMessageErrorObject(loggerName, message, errorKey,
				nextErrorLogId);

		if (logger.isDebugEnabled()) {
			logger.debug("Reporting Log Message [" + errorObject.getEventSummary() + "] for [" + errorKey + "], @"
					+ btContext.getCurrentTransaction().toString());
		}

		// Counting and the service endpoint report happen before the ignore check, so an ignored
		// message is still counted and reported to the endpoint but not added to the request.
		LoggerMessageProcessor.incrementLoggerMessageCounter(errorObject.getUniqueKeyString());

		ServiceEndPointADD serviceEndPointADD = btContext.peekServiceEndPoint();
		if (serviceEndPointADD != null) {
			serviceEndPointADD.reportServiceEndpointError(errorObject);
		}

		long btId = btContext.fetchBusinessTransactionId();
		if (ErrorObjectFactory.isMessageIgnored(message, btId)) {
			// ignore message
			return null;
		}

		// Whatever the store returns becomes the result, and a null value leaves the request
		// uncaptured.
		return rds.addErrorLogMessage(errorObject);
	}

	/**
	 * A null return sends control to the message path.
	 */
	protected abstract Throwable getThrown(Object invokedObject, String methodName, Object[] paramValues,
			int transformationId);

	protected abstract String getMessage(Object invokedObject, String methodName, Object[] paramValues,
			int transformationId);

	protected abstract String getErrorKey(Object invokedObject, String className, String methodName,
			Object[] paramValues, int transformationId);
}
