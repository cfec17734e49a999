package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.ITransactionCorrelator;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.TransactionCorrelatorInstance;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;
import com.fenvetra.ee.agent.util.scrub.SensitiveDataScrubber;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;

/**
 * Base class for interceptors that read requests of the Java 9+ HTTP client through reflection.
 */
abstract class AJava9HttpClientDecorator extends AHTTPCorrelationInterceptor{

    /**
     * Each decorator instance creates its own correlator.
     */
    protected final ITransactionCorrelator txCorrelator = new TransactionCorrelatorInstance();

    protected AJava9HttpClientDecorator(SensitiveDataScrubber sensitiveDataScrubber) {
        super(sensitiveDataScrubber);
    }

    /**
     * Calls HttpRequest.uri() to get the underlying URI, and returns the HTTPHost it contains
     *
     * @param httpRequest
     *            An HttpRequest
     * @return The HTTPHost contained within the HttpRequest, or null if it has no URI
     * @throws ReflectionException
     * @throws MalformedURLException
     */
    protected HTTPHost getHostAndPortFrom(Object httpRequest)
        throws ReflectionException, MalformedURLException {

        HTTPHost returnValue = null;

        // uri.toURL() throws MalformedURLException for non-absolute URIs or schemes that have no
        // URL handler; the exception propagates to the caller.
        URI uri = (URI) ReflectionUtility.invokeSimpleGetter(httpRequest, "uri");
        if (uri != null) {

            URL url = uri.toURL();
            String protocol = url.getProtocol();
            // Port comes from the URI, so it is -1 when none is given explicitly; no default port
            // is filled in here.
            String hostName = uri.getHost();
            int portNumber = uri.getPort();
            String query = uri.getQuery();
            returnValue = new HTTPHost(protocol, hostName, portNumber, url, query);
        }

        return returnValue;
    }

    /**
     * This method invokes the {@code setSystemHeader} method on the given request object
     * (expected to be an HttpRequest$Builder) and returns the header value it set.
     *
     * @param httpRequest
     *            The object on which to invoke setSystemHeader. it is expected to be an instance of
     *            HttpRequest$Builder class
     * @param headerName
     * @param singularityHeader
     * @return The header value that was set.
     * @throws ReflectionException
     */
    protected String setSystemHeader(Object httpRequest, String headerName, String singularityHeader)
        throws ReflectionException {
        // setSystemHeader is invoked by reflection so that it is not subject to the
        // restricted-header checks of the public header API. The signature must match exactly
        // (String, String).
        ReflectionUtility.invokeMethod(httpRequest,
            "setSystemHeader",
            new Class[] { String.class, String.class }, new String[] { headerName,
                    singularityHeader });

        // Returns the value passed in, not a value read back from the request.
        return singularityHeader;
    }

    @Override
    protected boolean isResponseTimeAndErrorReporter() {
        return true;
    }

}
