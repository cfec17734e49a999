/*
 * Intercepts an Apache async HTTP client call whose first argument is the request message, and
 * reports it as an HTTP exit call. Host data is read by reflection from that message; when its URL
 * object is a java.net.URL, the host is built from the URL instead. The same first argument serves
 * as the header carrier, and the correlation header is added to it through a reflective
 * addHeader(String, String) call. Unlike the base class, it reports response time and errors.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.TransactionCorrelator;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;
import com.fenvetra.ee.agent.util.scrub.SensitiveDataScrubber;

import java.net.URL;

import javax.annotation.Nullable;
import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * A decorator that correlates HTTP calls across JVMs, and reports performance metrics
 * about calls being made to backends.
 */
@Singleton
public class ApacheAsyncHTTPTransactionDecorator extends AHTTPCorrelationInterceptor {
    /**
     * The id is this entry's ordinal position in the registry enum, so it changes if that enum is
     * reordered.
     */
    private static final int ID = FastInterceptorClassRegistry.Id.ApacheAsyncHTTPTransactionDecorator.ordinal();

    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.ws.http.ApacheAsyncHTTPTransactionDecorator");

    private static final String NAME = "com.fenvetra.ApacheAsyncHTTPTransactionDecorator";
    private static final String DESCRIPTION = "exit.http.ApacheAsyncHTTP";
    private static final String HTTP_REQ_MSG_ADD_HEADER_METHOD_NAME = "addHeader";
    /**
     * Parameter types used to look up addHeader(String, String) on the request message.
     */
    private static final Class[] STRING_ARRAY_PARAM = new Class[] { String.class, String.class };

    @Inject
    public ApacheAsyncHTTPTransactionDecorator(SensitiveDataScrubber sensitiveDataScrubber) {
        super(sensitiveDataScrubber);
    }
    
    @Override
    protected HTTPHost getHostAndPortInfo(Object invokedObject, String className,
            String methodName, Object[] paramValues) {
        try {
            // Grab the HTTPRequestMessage
            Object httpRequestMessage = paramValues[0];
            String host = (String) ReflectionUtility.invokeSimpleGetter(httpRequestMessage,
                    "getHost");
            // The port value is converted to text and parsed, so a boxed number and a numeric
            // string are handled alike.
            int port = Integer.parseInt(String.valueOf(ReflectionUtility.invokeSimpleGetter(
                    httpRequestMessage, "getPort")));

            Object urlObj = ReflectionUtility.invokeSimpleGetter(httpRequestMessage,
                    "getUrl");

            String url = (String) ReflectionUtility.invokeSimpleGetter(urlObj,
                    "getPath");

            String query = (String) ReflectionUtility.invokeSimpleGetter(urlObj,
                    "getQuery");

            String protocol = null;
            // When getUrl yields a java.net.URL, the host, port, path and query read above are
            // discarded and HttpHostUtil builds the host from the URL. Otherwise the result
            // carries a null protocol.
            if (urlObj != null && urlObj instanceof URL) {
                return HttpHostUtil.httpHostConstructor((URL)urlObj);
            }

            return new HTTPHost(protocol, host, port, url, query);
        } catch (ReflectionException e) {
            logger.error("Error in extracting host and port info for Apache async http client", e);
            return null;
        }
    }
    
    @Override
    protected boolean isResponseTimeAndErrorReporter() {
        return true;
    }
    
    @Override
    protected Object getHeaderCarrier(Object invokedObject, Object[] paramValues, Object returnValue) {
        // The request message is both the source of the host data and the object the headers are
        // written to.
        return paramValues[0];  //return HTTPRequestMessage to add header
    }
    
    //Method creates the correlation header
    @Override
    protected String produceCorrelationHeader(@Nullable ICurrentTransactionContext context) {
        logger.debugParams("HTTP client propagating transaction context {}", new Object[] {context});
        //Even when the transaction context is null a disabling header value is propagated
        //to signal to the downstream tier
        String transactionHeader = context != null ?
                TransactionCorrelator.getCorrelationHeader(context, context.getCurrentExitCall()) :
                TransactionCorrelator.getDisablingCorrelationHeader();
        // With a context, the header is built for that context's current exit call.
        return transactionHeader;
    }

    @Override
    protected void setHeaderOnCarrier(Object carrier, String headerName, String headerValue) {
        try {
            // A failure to add the header is logged as a warning and not thrown, so the
            // intercepted call gets no exception from this step.
            ReflectionUtility.invokeMethod(carrier, HTTP_REQ_MSG_ADD_HEADER_METHOD_NAME,
                    STRING_ARRAY_PARAM,
                    new Object[] {headerName, headerValue});
            logger.debugParams("Async HTTP Client Propogating transaction context with header {}",
                    new Object[] {headerValue});
        } catch (ReflectionException e) {
            logger.warn("Error adding Async HTTP header " + e.getMessage(), e.getCause());
        }
    }

    /**
     * Name and description are fixed strings identifying this interceptor.
     */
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
