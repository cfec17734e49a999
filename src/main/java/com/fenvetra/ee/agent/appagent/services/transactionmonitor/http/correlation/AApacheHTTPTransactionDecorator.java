/*
 * Base for Apache HTTP decorators that propagate a correlation header. Subclasses pick the request
 * to carry the header from the call's parameters, txCorrelator produces the header value, and
 * reflector writes it onto that request. These interceptors also report themselves as
 * response-time and error reporters.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.ITransactionCorrelator;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.scrub.SensitiveDataScrubber;

import javax.annotation.Nullable;

abstract class AApacheHTTPTransactionDecorator extends
		AHTTPCorrelationInterceptor {
	protected final IApacheHTTPReflector reflector;
	protected final ITransactionCorrelator txCorrelator;

	protected AApacheHTTPTransactionDecorator(IApacheHTTPReflector reflector,
			ITransactionCorrelator txCorrelator,
			SensitiveDataScrubber sensitiveDataScrubber) {
		super(sensitiveDataScrubber);
		this.reflector = reflector;
		this.txCorrelator = txCorrelator;
	}

	protected abstract IADLogger getLogger();

	protected abstract Object getHttpRequestObjectToDecorate(Object[] paramValues);

	@Override
	protected Object getHeaderCarrier(Object invokedObject, Object[] paramValues, Object returnValue) {
		// invokedObject and returnValue are ignored, so the carrier depends only on the call's
		// parameters.
		return getHttpRequestObjectToDecorate(paramValues);
	}
	
	@Override
	protected String produceCorrelationHeader(@Nullable ICurrentTransactionContext ctc) {
		return getCorrelationHeader(ctc);
	}

	@Override
	protected void setHeaderOnCarrier(Object carrier, String headerName, String headerValue) {
		reflector.setHeader(carrier, headerName, headerValue);
	}
	
	/**
	 * produceCorrelationHeader and the subclasses' provideCorrelationHeader both go through this
	 * method, so both use txCorrelator. ctc may be null.
	 */
	protected String getCorrelationHeader(ICurrentTransactionContext ctc) {
		return txCorrelator.getCorrelationHeader(ctc);
	}
	
	@Override
	protected boolean isResponseTimeAndErrorReporter() {
		return true;
	}
	
}
