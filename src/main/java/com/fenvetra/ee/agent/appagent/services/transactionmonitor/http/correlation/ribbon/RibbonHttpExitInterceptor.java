package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.ribbon;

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

import java.net.URI;

import javax.annotation.Nullable;
import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Exit interceptor of synchronous Ribbon HTTP calls (<code>RestClient.execute(HttpRequest, IClientConfig)</code>
 * and <code>executeWithLoadBalancer</code>). The Ribbon <code>HttpRequest</code> is the first argument; its URI
 * gives the host and port, and the correlation header is added to its header multimap, all by reflection.
 */
@Singleton
public class RibbonHttpExitInterceptor extends AHTTPCorrelationInterceptor {

    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.ws.http.RibbonHttpExitInterceptor");
    /**
     * The id is the ordinal of the registry enum constant, so reordering that enum changes it.
     */
    private static final int ID = FastInterceptorClassRegistry.Id.RibbonHttpExitInterceptor.ordinal();
    private static final String NAME = "com.fenvetra.RibbonHttpExitInterceptor";
    private static final String DESCRIPTION = "exit.http.RibbonHttpExitInterceptor";
    /**
     * Shared parameter-type arrays, so no new array is built for every header added.
     */
    private static final Class<?>[] STRING_STRING = new Class<?>[]{String.class, String.class};
    /**
     * put is looked up with Object parameters because a generic multimap's put erases to (Object,
     * Object); String types would not match it.
     */
    private static final Class<?>[] OBJECT_OBJECT = new Class<?>[]{Object.class, Object.class};

    @Inject
    public RibbonHttpExitInterceptor(SensitiveDataScrubber sensitiveDataScrubber) {
        super(sensitiveDataScrubber);
    }

    private static Object getRequest(Object[] paramValues) {
        // Null or empty arguments give no request, so both the host and the header carrier come
        // out null.
        if (paramValues == null || paramValues.length == 0) {
            return null;
        }
        return paramValues[0];
    }

    /**
     * Host, port and URL from the request's <code>getUri()</code>; null when it cannot be read.
     */
    @Override
    protected HTTPHost getHostAndPortInfo(Object invokedObject, String className, String methodName, Object[] paramValues) {
        Object request = getRequest(paramValues);
        if (request == null) {
            return null;
        }
        try {
            Object uri = ReflectionUtility.invokeSimpleGetter(request, "getUri");
            // instanceof also rejects a null URI; a getUri of any other type gives no host.
            if (uri instanceof URI) {
                return HttpHostUtil.httpHostConstructor((URI) uri);
            }
        } catch (ReflectionException e) {
            logger.debug("Unable to read the URI of the Ribbon request", e);
        } catch (RuntimeException e) {
            logger.debug("Unable to build the host of the Ribbon request", e);
        }
        return null;
    }

    @Override
    protected Object getHeaderCarrier(Object invokedObject, Object[] paramValues, Object returnValue) {
        return getRequest(paramValues);
    }

    @Override
    protected String produceCorrelationHeader(@Nullable ICurrentTransactionContext context) {
        // With a context, the header carries the current exit call; without one, the disabling
        // header is produced rather than no header.
        if (context != null) {
            return TransactionCorrelator.getCorrelationHeader(context, context.getCurrentExitCall());
        }
        return TransactionCorrelator.getDisablingCorrelationHeader();
    }

    /**
     * Ribbon keeps the headers in the request's <code>httpHeaders</code> (a case insensitive multimap with
     * <code>addHeader</code>) or, in older versions, in a <code>headers</code> multimap with <code>put</code>.
     */
    @Override
    protected void setHeaderOnCarrier(Object carrier, String headerName, String headerValue) {
        if (carrier == null) {
            return;
        }
        try {
            // httpHeaders is tried first; headers is used only when httpHeaders is null, so the
            // header lands in one holder only.
            Object httpHeaders = ReflectionUtility.getMethodOrField(carrier, "httpHeaders");
            if (httpHeaders != null) {
                ReflectionUtility.invokeMethod(httpHeaders, "addHeader", STRING_STRING, new Object[]{headerName, headerValue});
                // Returns so the header is not added a second time to the older holder.
                return;
            }
            Object headers = ReflectionUtility.getMethodOrField(carrier, "headers");
            if (headers != null) {
                ReflectionUtility.invokeMethod(headers, "put", OBJECT_OBJECT, new Object[]{headerName, headerValue});
            } else {
                // Neither holder is present: the header is dropped and only a debug line records
                // it.
                logger.debug("No header holder found on the Ribbon request " + carrier.getClass().getName());
            }
        } catch (ReflectionException e) {
            // Reflection failures are only logged, so the call goes out without the correlation
            // header.
            logger.debug("Unable to add header " + headerName + " to the Ribbon request", e);
        }
    }

    @Override
    public int getInterceptorId() {
        return ID;
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public String getDescription() {
        return DESCRIPTION;
    }
}
