/*
 * Adds the correlation header to outbound HTTP calls made through a WebLogic HttpURLConnection.
 * Begin returns null when the WebLogic introspector says its URL connection rules are to be
 * ignored, and end then returns at once on that null state; otherwise both defer to the inherited
 * HTTP correlation logic. The overridden hooks take the host from the connection's URL, use the
 * connection's "requests" field as header carrier, build the header from the current transaction
 * context, and write it through a reflective setIfNotSet call. This interceptor reports neither
 * metrics nor response time and errors, and does not resolve the host on begin.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.weblogic;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.TransactionCorrelator;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.AHTTPCorrelationInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.HTTPHost;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.HttpHostUtil;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;
import com.fenvetra.ee.agent.util.scrub.SensitiveDataScrubber;

import java.net.HttpURLConnection;
import java.net.URL;

import javax.annotation.Nullable;
import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * http correlation interceptor for weblogic
 */
@Singleton
public class WLSHTTPCorrelationInterceptor extends AHTTPCorrelationInterceptor {
	/**
	 * Named logger category shared by all instances; used for debug tracing and for warnings about
	 * reflective failures.
	 */
	private static IADLogger logger = ADLoggerFactory
			.getLogger("com.fenvetra.tm.ws.http.WLSHTTPCorrelationInterceptor");

	/**
	 * Ordinal of the registry enum constant, so it follows the order of
	 * FastInterceptorClassRegistry.Id.
	 */
	private static final int ID = FastInterceptorClassRegistry.Id.WLSHTTPCorrelationInterceptor.ordinal();
	private static final String NAME = "com.fenvetra.WLSHTTPCorrelationInterceptor";
	private static final String DESCRIPTION = "exit.http.WLSHTTPCorrelation";
	
	public static final String MESSAGE_HEADER_FIELD = "requests";
	public static final String ADD_HEADER_METHOD = "setIfNotSet";
	/**
	 * Parameter types used to select the two-String overload of setIfNotSet on the carrier.
	 */
	private static final Class[] STRING_STRING_CLASS_ARRAY = new Class[] {String.class, String.class};
	
	private WeblogicIntrospector weblogicIntrospector;
	
	@Inject
	public WLSHTTPCorrelationInterceptor (WeblogicIntrospector weblogicIntrospector, SensitiveDataScrubber sensitiveDataScrubber) {
		super(sensitiveDataScrubber);
		this.weblogicIntrospector = weblogicIntrospector;
	}
	

	
	@Override
	protected HTTPHost getHostAndPortInfo(Object invokedObject, String className, String methodName, Object[] paramValues)  {
		// The invoked object must be an HttpURLConnection; anything else makes this cast throw
		// ClassCastException.
		HttpURLConnection urlConnection = (HttpURLConnection) invokedObject;
		URL url = urlConnection.getURL();	
		return HttpHostUtil.httpHostConstructor(url);
	}
	
	@Override
	public Object onMethodBeginTracked(Object invokedObject, String className,
		      String methodName, Object[] paramValues, int transformationId) {
		
		// Checked on every call; the null return is the state that onMethodEndTracked tests for.
		if (weblogicIntrospector.ignoreWeblogicUrlConnectionRules()){
			return null;
		}
		
		return super.onMethodBeginTracked(invokedObject, className, methodName, paramValues, transformationId);
	}
	
	@Override
	public void onMethodEndTracked(Object state, Object invokedObject, String className,
		      String methodName, Object[] paramValues, Throwable thrownException, Object returnValue, int transformationId) {
		
		if (state == null) {
			//this means that onMethodBeginTracked failed fast, and no state from it was passed forward
			return;
		}
		super.onMethodEndTracked(state, invokedObject, className, methodName, paramValues, thrownException, returnValue,
				transformationId);
	}
	
	@Override
	protected Object getHeaderCarrier(Object invokedObject, Object[] paramValues, Object returnValue) {
		
		try {
			// Looks the field up on the runtime class of the connection, not on HttpURLConnection.
			Object headerObject =
				ReflectionUtility.getFieldFromSpecifiedClass(invokedObject.getClass(), invokedObject, MESSAGE_HEADER_FIELD,true);
			return headerObject;
		} catch (Exception e) {
			// Any failure is logged and turns into a null carrier rather than propagating into the
			// application's HTTP call.
			logger.warn("error fetching http header field in weblogic server :" + e.getMessage(), e);
			return null;
		}
	}
	
	@Override
	protected boolean isHostResolverOnMethodBegin(CurrentExitCall currentExitCall) {
		return false;
	}
	
	@Override
	protected boolean isMetricsReporter() {
		return false;
	}

	@Override
	protected boolean isResponseTimeAndErrorReporter() {
		return false;
	}
	
	@Override
	protected String produceCorrelationHeader(@Nullable ICurrentTransactionContext context) {
		// With no context the disabling header is produced, otherwise the header for the context's
		// current exit call.
		String result = (context != null) ? TransactionCorrelator.getCorrelationHeader(context, context.getCurrentExitCall()) 
				: TransactionCorrelator.getDisablingCorrelationHeader();
		
		logger.debugParams("Weblogic HTTP correlator - Propagating transaction context {}, the header is {}", 
				new Object[] {context, result});
		return result;
	}
	
	@Override
	protected void setHeaderOnCarrier(Object carrier, String headerName, String headerValue) {
		try {
			// Equivalent to carrier.setIfNotSet(headerName, headerValue), found by name and the
			// two String parameter types.
			ReflectionUtility.invokeMethod(
					carrier, WLSHTTPCorrelationInterceptor.ADD_HEADER_METHOD, STRING_STRING_CLASS_ARRAY, new Object[] {headerName, headerValue});
			logger.debugParams("Weblogic HTTP correlator - Added HTTP Header for transaction name [{}]", new Object[] {headerValue});
		} catch (Exception e) {
			// Failures are logged and swallowed, so no exception leaves this hook.
			logger.warn("error adding http header in weblogic server :" + e.getMessage(), e);			
		}
	}
	
	@Override
	public String getName() {
		return NAME;
	}

	@Override
	public String getDescription() {
		return DESCRIPTION;
	}

	@Override
	public int getInterceptorId() {
		return ID;
	}
}
