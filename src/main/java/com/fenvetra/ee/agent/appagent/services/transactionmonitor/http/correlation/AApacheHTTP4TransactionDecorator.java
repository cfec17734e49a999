/*
 * Supplies the Apache HttpClient 4 specifics for the shared decorator: the org.apache.http class
 * names, how a request's URI is read, and the URIExtractor hook. getUriFromHttpRequest feeds
 * parseApacheHttpHost from the request line. parseUriRequest and getUri both call getURI on the
 * request object. In parseUriRequest and getUri, reflection failures are logged and become null;
 * getUriFromHttpRequest instead lets them propagate to its caller.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.ITransactionCorrelator;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.URIExtractor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.util.UriOperations;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;
import com.fenvetra.ee.agent.util.scrub.SensitiveDataScrubber;

import java.net.URI;

abstract class AApacheHTTP4TransactionDecorator extends
		AApacheHTTP4PlusTransactionDecorator implements URIExtractor {

	protected static final String APACHE_HTTPHOST_CLASS = "org.apache.http.HttpHost";

	protected static final String APACHE_HTTP_REQUEST = "org.apache.http.HttpRequest";

	protected static final String APACHE_HTTP_GET = "org.apache.http.client.methods.HttpGet";

	protected static final String APACHE_HTTP_POST = "org.apache.http.client.methods.HttpPost";

	protected static final String APACHE_HTTP_URI_REQUEST = "org.apache.http.client.methods.HttpUriRequest";

	protected static final String APACHE_HTTP_RESPONSE_STATUS_CODE_GETTER = "getStatusLine().getStatusCode()";

	/** Get the uri which is targeted at the downstream tier */
	protected static final String APACHE_HTTP_REQUEST_GET_URI = "getURI";

	protected AApacheHTTP4TransactionDecorator(IApacheHTTPReflector reflector,
			ITransactionCorrelator txCorrelator,
			SensitiveDataScrubber sensitiveDataScrubber) {
		super(reflector, txCorrelator, sensitiveDataScrubber);
	}

	@Override
	protected String getUriFromHttpRequest(Object request)
			throws ReflectionException {
		// A null request yields a null URI, which parseApacheHttpHost passes into HTTPHost
		// unchanged.
		if (request == null) {
			return null;
		} else {
			Object reqLine = ReflectionUtility.invokeSimpleGetter(request,
					"getRequestLine");
			if (reqLine != null) {
				// The request line's URI string is passed through
				// UriOperations.parseHostnameFromUri before it is returned.
				return UriOperations
						.parseHostnameFromUri((String) ReflectionUtility
								.invokeSimpleGetter(reqLine, "getUri"));
			} else {
				if (getLogger().isDebugEnabled()) {
					getLogger()
							.debug(
									"Apache HTTP Client: cannot find the request line for Apache commons http client");
				}
				return null;
			}
		}
	}

	@Override
	protected HTTPHost parseUriRequest(Object uriRequest) {

		if (uriRequest != null) {
			try {
				URI uri = (URI) ReflectionUtility.invokeMethod(uriRequest,
						APACHE_HTTP_REQUEST_GET_URI);
				// The cast assumes getURI returns a java.net.URI; HttpHostUtil builds the HTTPHost
				// from it.
				return HttpHostUtil.httpHostConstructor(uri);
			} catch (ReflectionException e) {
				getLogger()
						.warn(
								"Unexpected ReflectionException when extracting URI from HttpUriRequest",
								e);
				return null;
			}
		}
		return null;
	}

	@Override
	public String getUri(IADLogger logger, Object request) {
		try {
			URI uri = (URI) ReflectionUtility.invokeMethod(request,
					APACHE_HTTP_REQUEST_GET_URI);
			return uri.toString();
		} catch (ReflectionException e) {

			// Exceptions flagged as cached skip logging, so repeated failing lookups do not flood
			// the debug log. Null is returned in either case.
			if (!e.isCached()) {
				getLogger()
						.debug(
								"failed to get URI from HttpRequest.", e);
			}

			return null;
		}
	}

}
