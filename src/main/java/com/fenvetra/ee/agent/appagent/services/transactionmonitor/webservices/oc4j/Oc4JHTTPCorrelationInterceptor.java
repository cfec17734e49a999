/*
 * Handles HTTP exit calls made through an OC4J HTTP connection object, which is both the header
 * carrier and the source of the target URL. The correlation header is written by reflectively
 * calling setRequestProperty(String, String) on that connection. Host and port come from
 * URLConnection.getURL, looked up once when the class loads. With no transaction context, a
 * disabling correlation header is produced instead. This interceptor also reports response times
 * and errors.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.oc4j;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.TransactionCorrelator;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.AHTTPCorrelationInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.HTTPHost;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.HttpHostUtil;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;
import com.fenvetra.ee.agent.util.scrub.SensitiveDataScrubber;

import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLConnection;

import javax.annotation.Nullable;
import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class Oc4JHTTPCorrelationInterceptor extends AHTTPCorrelationInterceptor
{
    private static final int ID = FastInterceptorClassRegistry.Id.Oc4JHTTPCorrelationInterceptor.ordinal();

	private static final String NAME = "com.fenvetra.Oc4JHTTPCorrelationInterceptor";
	private static final String DESCRIPTION = "exit.http.Oc4JHttpCorrelation";

	private static final String SET_REQUEST_PROPERTY = "setRequestProperty";
	private static final Class[] STRING_STRING_CLASS_ARRAY = new Class[] {String.class, String.class};
	private static final IADLogger logger = ADLoggerFactory.getLogger(NAME);
	/**
	 * Static fields initialise in textual order, and getUrlMethod logs on failure, so this must
	 * stay below the logger field or the error path would hit a null logger. A failed lookup
	 * leaves this null, and host info is then always null.
	 */
	private static final Method GET_URL_METHOD = getUrlMethod();

	private static final Method getUrlMethod() {
		Method method = null;
		try {
			method = URLConnection.class.getMethod("getURL");
		}
		catch (NoSuchMethodException e) {
			logger.error("Error getting reference to URLConnection.getURL method", e);
		}
		return method;
	}

    @Inject
    public Oc4JHTTPCorrelationInterceptor(final SensitiveDataScrubber sensitiveDataScrubber)
    {
        super(sensitiveDataScrubber);
    }

	@Override
	protected Object getHeaderCarrier(Object invokedObject, Object[] paramValues, Object returnValue) {
		// The invoked connection is the carrier; arguments and the return value are not used.
		return invokedObject;
	}

	@Override
	protected String produceCorrelationHeader(@Nullable ICurrentTransactionContext context) {
		String transactionHeader = null;

		// Without a transaction context the callee still gets a header, the one from
		// getDisablingCorrelationHeader; with one, the header is built for the context's current
		// exit call.
		if (context != null) {
			transactionHeader = TransactionCorrelator.getCorrelationHeader(context, context.getCurrentExitCall());
		} else {
			transactionHeader = TransactionCorrelator.getDisablingCorrelationHeader();
		}

		return transactionHeader;
	}

	@Override
	protected void setHeaderOnCarrier(Object carrier, String headerName, String headerValue) {
		try {
			// Looks up setRequestProperty with a (String, String) signature on the carrier's
			// runtime class and passes the name and value in that order.
			ReflectionUtility.invokeMethod(carrier, SET_REQUEST_PROPERTY, STRING_STRING_CLASS_ARRAY, new String[] {headerName, headerValue});

			logger.debugParams("Added correlation header to {}", "HTTPClient.HttpURLConnection");
		} catch (ReflectionException e) {
			// Failures are logged only when the exception does not report itself as cached;
			// otherwise the header is silently not added.
			if (!e.isCached()) {
				logger.error("Error adding correlation header to " + "HTTPClient.HttpURLConnection" + ", env = " + carrier, e);
			}
		}
	}

	@Override
	protected boolean isResponseTimeAndErrorReporter() {
		// Enables response time and error reporting for this exit.
		return true;
	}

	@Override
	protected HTTPHost getHostAndPortInfo(Object invokedObject, String className, String methodName, Object[] paramValues) {
		return localGetHostAndPortInfo(invokedObject);
	}

    @Override
    public String getName()
    {
        return NAME;
    }

    @Override
    public String getDescription()
    {
        return DESCRIPTION;
    }

    /**
     * Gets the host information from the URL of the connection passed in.
     *
     * @param httpUrlConnection Object expected to be an HTTPClient.HttpURLConnection object
     * @return HostInfo for this connection, or null if it cannot be determined
     */
    private HTTPHost localGetHostAndPortInfo(Object httpUrlConnection)
    {
		// Without the getURL method reference there is no way to read the URL, so the host is
		// unknown.
		if (GET_URL_METHOD == null) {
			return null;
		}

		try
		{
			// Any failure here, including a non-URL result or an error thrown by getURL, is caught
			// below, logged, and yields null.
			URL url = (URL) GET_URL_METHOD.invoke(httpUrlConnection);

			if (logger.isDebugEnabled())
			{
				logger.debug("Figured out URL [" + url + "] for " + "HTTPClient.HttpURLConnection" + " object");
			}

			// A connection with no URL gives no host rather than an error.
			if (url == null)
			{
			    return null;
			}

			return HttpHostUtil.httpHostConstructor(url);
		}
		catch (Exception e)
		{
			logger.error("Error reading URL host, port and path from " + "HTTPClient.HttpURLConnection" + " object", e);
		}
		return null;
    }

    @Override
    public int getInterceptorId()
    {
        return ID;
    }

}
