/*
 * Propagates transaction correlation on outgoing HTTP calls made through an Axis client by
 * appending a header line to the StringBuffer passed as the intercepted method's fourth argument.
 * The class fills in the hooks its parent correlation interceptor declares: getHeaderCarrier picks
 * that buffer, produceCorrelationHeader builds the value, setHeaderOnCarrier writes it, and
 * getHostAndPortInfo describes the target from arguments 2, 4 and 5. When there is no current
 * transaction context, a disabling header is sent instead of a correlation header.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.axis;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.TransactionCorrelator;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.AHTTPCorrelationInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.HTTPHost;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.scrub.SensitiveDataScrubber;

import java.net.URL;

import javax.annotation.Nullable;
import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class AxisHTTPCorrelationInterceptor extends AHTTPCorrelationInterceptor {

	private static final int ID = FastInterceptorClassRegistry.Id.AxisHTTPCorrelationInterceptor.ordinal();
	private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.ws.http.AxisHTTPCorrelationInterceptor");
	
	/** Don't change this specific "com.fenvetra.HTTPCorrelationInterceptor" string */
	private static final String NAME = "com.fenvetra.HTTPCorrelationInterceptor";
	private static final String DESCRIPTION = "exit.http.AxisHTTP";
	
	@Inject
	public AxisHTTPCorrelationInterceptor(
			SensitiveDataScrubber sensitiveDataScrubber) {
		super(sensitiveDataScrubber);
	}

	@Override
	protected Object getHeaderCarrier(Object invokedObject, Object[] paramValues,
			Object returnValue) {
		// The fourth argument is the header buffer; setHeaderOnCarrier casts it to StringBuffer,
		// so any other type there fails with ClassCastException.
		return paramValues[3];
	}

	@Override
	protected String produceCorrelationHeader(@Nullable ICurrentTransactionContext context) {
		String transactionHeader = null;
		// With a context, the header describes its current exit call; a null context still gets a
		// header, the disabling one.
		if(context != null){
			transactionHeader = TransactionCorrelator.getCorrelationHeader(context, context.getCurrentExitCall());
		}else{
			transactionHeader = TransactionCorrelator.getDisablingCorrelationHeader();
		}
		return transactionHeader;
	}
	
	@Override
	protected void setHeaderOnCarrier(Object carrier, String headerName, String headerValue) {
		StringBuffer sb = (StringBuffer) carrier;
		// Writes one raw header line, for example name "H" and value "v" give "H: v\r\n"; the
		// trailing CRLF keeps the next appended header on its own line.
		sb.append(headerName).append(": ").append(headerValue).append("\r\n");
		logger.debugParams("HTTP Client Propagating transaction context with header {}", headerValue);
	}

	@Override
	protected HTTPHost getHostAndPortInfo(Object invokedObject,
			String className, String methodName, Object[] paramValues) {
		// Host and port come from arguments 4 and 5 rather than from the URL, while protocol, path
		// and query come from the URL in argument 2; a null port fails when it is unboxed, and
		// getQuery gives null for a URL without a query.
		String host = (String) paramValues[4];
		int port = (Integer) paramValues[5];
		URL url = (URL) paramValues[2];

		return new HTTPHost(url.getProtocol(), host, port, url.getPath(), url.getQuery());
	}

	/** 
	 * @return {@value #NAME}
	 */
	@Override
	public String getName() {
		return NAME;
	}

	/** 
	 * @return {@value #DESCRIPTION}
	 */	
	@Override
	public String getDescription() {
		return DESCRIPTION;
	}

	@Override
	public int getInterceptorId() {
		return ID;
	}
}
