package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.TransactionCorrelatorInstance;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;
import com.fenvetra.ee.agent.util.scrub.SensitiveDataScrubber;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;

import javax.annotation.Nullable;

/**
 * Propagates the correlation header by adding it to the client's default headers rather than to a
 * single request.
 */
public abstract class AHTTPClientInterceptor extends
		AHTTPCorrelationInterceptor {

	private static final String NAME = "com.fenvetra.tm.AHTTPClientInterceptor";

	private static final IADLogger logger = ADLoggerFactory.getLogger(NAME);

	private final TransactionCorrelatorInstance txCorrelator = new TransactionCorrelatorInstance();

	protected AHTTPClientInterceptor(SensitiveDataScrubber sensitiveDataScrubber) {
		super(sensitiveDataScrubber);
	}

	@Override
	protected Object getHeaderCarrier(Object invokedObject, Object[] paramValues, Object returnValue) {
		try {
			// The carrier is the client, whose default header array must be readable. A reflection
			// failure yields null.
			Object nvPairs = ReflectionUtility.invokeMethod(invokedObject, "getDefaultHeaders");
			return nvPairs == null ? null : invokedObject;
		} catch (ReflectionException e) {
			if ( ! e.isCached() ) {
				logger.warn("Unexpected ReflectionException when updating headers", e);
			}
			return null;
		}	
	}

	@Override
	protected String produceCorrelationHeader(@Nullable ICurrentTransactionContext context) {
		return txCorrelator.getCorrelationHeader(context);
	}

	/**
	 * This will copy the headers and append the new correlation header.
	 */
	@Override
	protected void setHeaderOnCarrier(Object carrier, String headerName, String headerValue) {
		try {
			// The carrier's default headers must be an array whose element type has a (String, String) constructor.
			// Arrays cannot grow, so a copy one slot longer is built: 2 existing headers give an
			// array of 3, with the new header at index 2.
			Object[] nvPairArr = (Object[]) ReflectionUtility.invokeMethod(carrier, "getDefaultHeaders");
			Class cls = nvPairArr.getClass().getComponentType();
			Object[] newNvPairArr = (Object[]) Array.newInstance(cls, nvPairArr.length + 1);
			// With an empty array nothing is copied, and the new header goes at index 0.
			if ( nvPairArr.length > 0 ) {
				System.arraycopy(nvPairArr, 0, newNvPairArr, 0, nvPairArr.length);
			}
			Constructor ctor = cls.getConstructor(String.class, String.class);
			newNvPairArr[nvPairArr.length] = ctor.newInstance(headerName, headerValue);
			// The whole array is replaced through setDefaultHeaders, and the old array is not
			// modified.
			ReflectionUtility.invokeMethod(carrier, "setDefaultHeaders",
					new Class[] {newNvPairArr.getClass()}, new Object[] {newNvPairArr});
		} catch (ReflectionException e) {
			if ( ! e.isCached() ) {
				logger.warn("Unexpected ReflectionException when propagating correlation header", e);
			}
		} catch (Exception e) {
			logger.warn("Unexpected exception when propagating correlation header", e);
		}
	}
	
}
