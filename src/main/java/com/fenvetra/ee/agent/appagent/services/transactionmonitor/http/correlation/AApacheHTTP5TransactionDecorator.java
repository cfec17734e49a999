/*
 * Apache HttpClient 5 counterpart. It reads the request's path for the URI part and builds the
 * host from the request's getUri result. Unlike the version 4 code, a request whose path is null
 * gives an empty string rather than null.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.ITransactionCorrelator;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;
import com.fenvetra.ee.agent.util.scrub.SensitiveDataScrubber;

import java.net.URI;

abstract class AApacheHTTP5TransactionDecorator extends
		AApacheHTTP4PlusTransactionDecorator {

	protected static final String APACHE_HTTPHOST_CLASS = "org.apache.hc.core5.http.HttpHost";

	protected AApacheHTTP5TransactionDecorator(IApacheHTTPReflector reflector,
			ITransactionCorrelator txCorrelator,
			SensitiveDataScrubber sensitiveDataScrubber) {
		super(reflector, txCorrelator, sensitiveDataScrubber);
	}

	@Override
	protected String getUriFromHttpRequest(Object request)
			throws ReflectionException {
		if (request == null) {
			return null;
		} else {
			Object requestPath = ReflectionUtility.invokeSimpleGetter(request,
					"getPath");
			return requestPath == null ? "" : requestPath.toString();
		}
	}

	@Override
	protected HTTPHost parseUriRequest(Object uriRequest) {

		if (uriRequest != null) {
			try {
				URI uri = (URI) ReflectionUtility.invokeMethod(uriRequest,
						"getUri");
				return HttpHostUtil.httpHostConstructor(uri);
			} catch (ReflectionException e) {
				// Cached reflection failures are not warned about again; the method returns null
				// either way.
				if (!e.isCached()) {
					getLogger()
							.warn(
									"Unexpected ReflectionException when extracting URI from HttpRequest",
									e);
				}

				return null;
			}
		}
		return null;
	}

}
