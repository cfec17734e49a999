/*
 * Holds the correlation header value of an incoming request together with any W3C baggage parsed
 * from it. When the request has no header of its own, it falls back to a correlation value carried
 * inside the baggage.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.correlation.W3cBaggage;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import javax.annotation.Nullable;

public class CorrelationHeaders {
	private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.correlation.CorrelationHeaders");
	public static final CorrelationHeaders EMPTY = new CorrelationHeaders(null);

	@Nullable
	private final String singularityHeader;
	@Nullable
	private final W3cBaggage baggage;

	public static CorrelationHeaders create(@Nullable String singularityHeaderValue, @Nullable String[] baggageHeaderValues) {
		W3cBaggage parsedBaggage = null;
		if (baggageHeaderValues != null && baggageHeaderValues.length>0) {
			try {
				// A baggage parse failure is logged at debug level and ignored, and the result
				// then holds only the header value, as if no baggage had been sent.
				parsedBaggage = W3cBaggage.create(baggageHeaderValues);
			} catch (Exception e) {
				logger.debug("Error in parsing W3C baggage", e);
			}
		}
		if(parsedBaggage != null) {
			return new CorrelationHeaders(singularityHeaderValue, parsedBaggage);
		}
		return new CorrelationHeaders(singularityHeaderValue);
	}

	public static CorrelationHeaders create(@Nullable String singularityHeaderValue) {
		return new CorrelationHeaders(singularityHeaderValue);
	}

	private CorrelationHeaders(@Nullable String singularityHeaderValue) {
		this.singularityHeader = singularityHeaderValue;
		this.baggage = null;
	}

	private CorrelationHeaders(@Nullable String singularityHeaderValue, W3cBaggage baggage) {
		// Example: with no header and baggage holding "appId=5*btid=7" under the correlation key,
		// the stored header becomes "appId=5*btid=7*donotresolve=true". If the baggage lacks the
		// key, the header stays null.
		if(singularityHeaderValue == null) {
			String fromBaggage = baggage.valueFor(CorrelationHeader.W3C_BAGGAGE_CORRELATION_KEY);
			if(fromBaggage != null) {
				singularityHeaderValue = fromBaggage + CorrelationHeader.APPEND_DONOTRESOLVE_TRUE;
			}
		} // else the request's own singularity header takes precedence over the baggage
		this.singularityHeader = singularityHeaderValue;
		this.baggage = baggage;
	}

	@Nullable
	public String getSingularityHeader() {
		return singularityHeader;
	}

	@Override
	public String toString() {
		// Only the header appears here; the baggage is left out of the text.
		return "singularityHeader=" + singularityHeader;
	}


}
