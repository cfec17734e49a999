/*
 * Records the message of an intercepted logging call as a log-message error on the current
 * request; there is no throwable path. The eight-argument overload lets a caller pass a ready
 * message, as CustomLoggerInterceptor does through its delegate, and otherwise getMessage supplies
 * it. The error object is masked for sensitive data when an injector existed at construction.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.logger;

import com.fenvetra.ee.agent.appagent.kernel.LifeCycleManager;
import com.fenvetra.ee.agent.appagent.kernel.ServiceComponent;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.ErrorMonitorHelper;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.ErrorObjectFactory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.LoggerMessageProcessor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IRequestDataStore;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.serviceendpoints.ServiceEndPointADD;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.spi.IErrorObject;
import com.fenvetra.ee.agent.util.scrub.SensitiveDataScrubber;

public abstract class ALoggerMessageInterceptor extends ALoggerInterceptor {

	/**
	 * This stays null when no injector exists at construction, and masking is then skipped.
	 */
	private final SensitiveDataScrubber sensitiveDataScrubber;
	/**
	 * The current transaction is read from this monitor rather than from btContext, so the
	 * overload below tolerates a null btContext.
	 */
	private final TransactionMonitor tm = TransactionMonitoringService.getTransactionMonitor();

	public ALoggerMessageInterceptor() {
		ServiceComponent dagger = LifeCycleManager.getInjector();
		this.sensitiveDataScrubber = dagger != null ? dagger.getSensitiveDataScrubber() : null;
	}

	@Override
	protected final IErrorObject onLoggerMethodBeginTracked(final IBTContext btContext, final String loggerName,
			final Object invokedObject, final String className, final String methodName, final Object[] paramValues,
				final int transformationId) {
		// Passing a null message makes the overload fall back to the subclass getMessage.
		return onLoggerMethodBeginTracked(btContext, null, loggerName, invokedObject, className, methodName,
				paramValues, transformationId);
	}

	protected IErrorObject onLoggerMethodBeginTracked(final IBTContext btContext, final String message,
			final String loggerName, final Object invokedObject, final String className, final String methodName,
			final Object[] paramValues, final int transformationId) {
		// Each early return yields null, leaving the request uncaptured.
		if (ErrorMonitorHelper.isCaptureLoggerErrorAndFatalMessagesDisabled) {
			return null;
		}

		ICurrentTransactionContext ctc = tm.getCurrentTransaction();

		if (ctc == null) {
			return null;
		}

		IRequestDataStore rds = ctc.getRequestDataStore();
		if (rds == null) {
			return null;
		}

		String errorMessage = message;

		if (errorMessage == null) {
			errorMessage = getMessage(invokedObject, methodName, paramValues, transformationId);
		}

		if (errorMessage == null) {
			return null;
		}

		String errorKey = getErrorKey(invokedObject, className, methodName, paramValues, transformationId);
		if (errorKey == null) {
			return null;
		}
		// The per-request counter gives each message logged in one request its own id.
		int nextErrorLogId = rds.getNextErrorLogMessageCounter();
		IErrorObject errorObject = new LoggerMessageErrorObject(loggerName, errorMessage, errorKey, nextErrorLogId);
		// Masking comes before the debug log, the counter and the endpoint report, so they all see
		// the masked object.
		if (sensitiveDataScrubber != null) {
			errorObject = sensitiveDataScrubber.maskErrorObjectIfSensitive(errorObject);
		}
		if (logger.isDebugEnabled()) {
			logger.debug("Reporting Log Message ["
					+ errorObject.getEventSummary() + "] for [" + errorKey + "], @"
					+ (btContext != null ? btContext.getCurrentTransaction().toString() : "NULL"));
		}

		LoggerMessageProcessor.incrementLoggerMessageCounter(errorObject.getUniqueKeyString());

		// With a null btContext no endpoint is reported, and the ignore check uses business
		// transaction id -1.
		ServiceEndPointADD serviceEndPointADD = btContext != null ? btContext.peekServiceEndPoint() : null;
		if (serviceEndPointADD != null) {
			serviceEndPointADD.reportServiceEndpointError(errorObject);
		}

		long btId = btContext == null ? -1 : btContext.fetchBusinessTransactionId();
		// The ignore check runs after counting and the endpoint report, so an ignored message is
		// still counted but is not added to the request.
		if (ErrorObjectFactory.isMessageIgnored(errorMessage, btId)) {
			// ignore message
			return null;
		}

		return rds.addErrorLogMessage(errorObject);
	}

	protected abstract String getMessage(Object invokedObject, String methodName, Object[] paramValues,
			int transformationId);

	protected abstract String getErrorKey(Object invokedObject, String className, String methodName,
			Object[] paramValues, int transformationId);
}
