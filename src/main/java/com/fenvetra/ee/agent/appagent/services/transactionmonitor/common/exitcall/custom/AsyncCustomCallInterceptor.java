package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.custom;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.TransactionCorrelator;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

/**
 * Correlation interceptor for custom calls; the correlatable object is dependent on the custom marker configuration which determines which method param
 * holds the correlation data when the async method is executed.
 * This correlation should be in sync with the correlation done by the {@link CustomReceiverInterceptor}
 * 
 */
public class AsyncCustomCallInterceptor extends CustomCallInterceptor {

	private static IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.custom." + AsyncCustomCallInterceptor.class.getSimpleName());

	private static final String NAME = "com.fenvetra." + AsyncCustomCallInterceptor.class.getSimpleName();
	private static final String DESCRIPTION = "exit.custom.async.Call";
	/**
	 * Log levels are sampled once in the constructor, so later level changes are not seen by this
	 * instance.
	 */
	private boolean isTrace;
	private boolean isDebug;

	public AsyncCustomCallInterceptor() {
		super();
		this.isTrace = logger.isTraceEnabled();
		this.isDebug = logger.isDebugEnabled();
	}

	/* as it correlates so when tx monitoring is disabled for the downstream async call, we still need to correlate as transaction */
	@Override
	protected boolean isTransactionCorrelator() {
		return true;
	}

	/**
	 * if the tx monitoring is disabled before the async call, we propagate the correaltion header so as to inform the downstream about disabled tx monitor
	 */
	@Override
	public void onMethodBeginTracked(MethodExecutionEnvironment methodExecutionEnvironment) {
		// When downstream detection is disabled, only a correlation header is written, with a null
		// context, so produceCorrelationHeader emits the disabling header and no exit call is
		// tracked.
		if (isTransactionCorrelator() && TransactionMonitoringService.getTransactionMonitor().isDownstreamTransactionDetectionDisabled()) {
			//just propagate corrleation header
			propagateTransactionContext(methodExecutionEnvironment, null);
		} else {
			super.onMethodBeginTracked(methodExecutionEnvironment);
		}

	}

	/**
	 * for correlatable custom methods, our correlation object is determined based on param index value
	 */
	@Override
	protected Object getHeaderCarrier(MethodExecutionEnvironment methodExecutionEnvironment) {
		try {
			CustomCallMarkerData customCallData = CustomCallMatcher.matchCustomCall(methodExecutionEnvironment);
			if (isDebug)
				logger.debug("Matched marker data : " + customCallData);
			if (customCallData == null)
				return null;
			if (isDebug)
				logger.debug("In " + AsyncCustomCallInterceptor.class.getSimpleName() + " : propagateTransaction env [" + methodExecutionEnvironment
						+ "]");

			// The marker's index string is parsed here; a non-numeric value throws and is logged
			// below, yielding no carrier.
			String correlationParamIndex = customCallData.getCorrelationParamIndex();
			int index = Integer.parseInt(correlationParamIndex);
			// An index past the last parameter gives no carrier; for example, index 2 on a
			// two-parameter method returns null.
			if (methodExecutionEnvironment.getParamValues().length <= index)
				return null;
			// The carrier is the argument object itself; the receiver later looks it up by
			// identity, so the same instance must reach the receiving method.
			Object correlationObject = methodExecutionEnvironment.getParamValues()[index];
			return correlationObject;
		} catch (Throwable e) {
			logger.warn("Error correlating data", e);
		}
		return null;
	}

	/* without a current transaction context a disabling correlation header is produced */
	@Override
	protected String produceCorrelationHeader(ICurrentTransactionContext currentTrancsactionContext) {
		// A null context means correlation was requested while monitoring was disabled, so the
		// header tells the downstream to stay disabled.
		String transactionHeader = currentTrancsactionContext != null ? TransactionCorrelator.getCorrelationHeader(currentTrancsactionContext,
				currentTrancsactionContext.getCurrentExitCall()) : TransactionCorrelator.getDisablingCorrelationHeader();
		return transactionHeader;
	}

	@Override
	protected void setHeaderOnCarrier(Object carrier, String name, String value) {
		try {
			// Failures are logged and swallowed so instrumentation never breaks the application
			// call.
			CustomCorrelationMap.setCorrelationHeaderForObject(carrier, name, value);
			if (isDebug)
				logger.debug("Added CORRELATION HEADER ->" + carrier + "-" + value);
		} catch (Throwable e) {
			logger.warn("Error correlating data", e);
		}
	}

	@Override
	protected TransactionExitPointType getExitPointType() {
		return TransactionExitPointType.CUSTOM_ASYNC;
	}

	@Override
	public String getName() {
		return NAME;
	}

	@Override
	public String getDescription() {
		return DESCRIPTION;
	}
}
