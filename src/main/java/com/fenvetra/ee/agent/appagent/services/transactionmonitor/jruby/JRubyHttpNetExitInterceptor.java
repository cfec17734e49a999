/*
 * Correlates outgoing JRuby Net::HTTP requests. getHostAndPortInfo reads the address, port, SSL
 * flag and request path from Ruby instance variables to build an HTTPHost. getHeaderCarrier pairs
 * the request object with the Ruby runtime taken from the thread context. setHeaderOnCarrier then
 * uses that pair to put the header into the request's @header map as a one-element Ruby array.
 * Reflection failures are caught and logged unless the exception reports itself as cached, and the
 * method then returns null or leaves the request unchanged.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jruby;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.TransactionCorrelatorInstance;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.AHTTPCorrelationInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.HTTPHost;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;
import com.fenvetra.ee.agent.util.reflect.Types;
import com.fenvetra.ee.agent.util.scrub.SensitiveDataScrubber;

import javax.annotation.Nullable;
import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class JRubyHttpNetExitInterceptor extends AHTTPCorrelationInterceptor
{
    private static IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.jrubyJRubyNetHttpExitInterceptor");

    private static final int ID = FastInterceptorClassRegistry.Id.JRubyNetHttpExitInterceptor.ordinal();

    private static final String NAME = "com.fenvetra.JRubyNetHttpExitInterceptor";
    private static final String DESCRIPTION = "jruby JRubyNetHttpExitInterceptor";
    /**
     * Shared argument list for the newArray(int) call, reused by every header insertion.
     */
    private static final Object[] ARRAY_OF_ONE = new Object[] { 1 };
    private final TransactionCorrelatorInstance txCorrelator = new TransactionCorrelatorInstance();

    @Inject
    @SuppressWarnings("UnusedDeclaration")
    public JRubyHttpNetExitInterceptor(SensitiveDataScrubber sensitiveDataScrubber)
    {
        super(sensitiveDataScrubber);
    }

    @Override
    protected HTTPHost getHostAndPortInfo(Object invokedObject, String className, String methodName, Object[] paramValues)
    {
        try {
            // paramValues: 0 is the ThreadContext, 1 the Net::HTTP instance, 2 an array holding the request
            Object netHttp = paramValues[1];
            Object netHttpMethod = getHttpMethod(paramValues);
            String host = JRubyUtils.instanceVarAsString(netHttp, "@address");
            // 80 is the fallback value passed to instanceVarAsInteger for @port.
            int port = JRubyUtils.instanceVarAsInteger(netHttp, "@port", 80);

            logger.debugParams("Read host:port={}:{}", new Object[]{host, port});
            // A missing request object gives an empty path rather than a failure.
            String path = netHttpMethod == null ? "" : JRubyUtils.instanceVarAsString(netHttpMethod, "@path");
            // The scheme is "https" only when @use_ssl reads as true; otherwise it is "http".
            String protocol = JRubyUtils.instanceVarAsBoolean(netHttp, "@use_ssl") ? "https" : "http";
            return new HTTPHost(protocol, host, port, path, "");
        } catch (ReflectionException e) {
            if (!e.isCached()) {
                logger.error("Failed to extract HTTPHost information", e);
            }
            // Any unreadable Ruby variable makes the whole lookup return null instead of a partial
            // HTTPHost.
            return null;
        }
    }

    /**
     * @return an array holding the request found in paramValues[2] and the Ruby runtime, or null
     */
    @Override
    protected Object getHeaderCarrier(Object invokedObject, Object[] paramValues, Object returnValue)
    {
        Object httpMethod = getHttpMethod(paramValues);
        if (httpMethod != null) {
            try {
                // The runtime is kept because setHeaderOnCarrier must build the header value as a
                // Ruby array through it.
                Object threadContext = paramValues[0];
                Object rubyRuntime = ReflectionUtility.invokeMethod(threadContext, "getRuntime");
                return new Object[]{httpMethod, rubyRuntime};
            } catch (ReflectionException e) {
                if (!e.isCached()) {
                    logger.warn("Failed to get RubyRuntime", e);
                }
                return null;
            }
        } else {
            return null;
        }
    }

    @Override
    protected String produceCorrelationHeader(@Nullable ICurrentTransactionContext btContext)
    {
        return txCorrelator.getCorrelationHeader(btContext);
    }

    @Override
    protected void setHeaderOnCarrier(Object carrier, String headerName, String headerValue)
    {
        // The carrier must be the two-element array built by getHeaderCarrier, with the request
        // first and the runtime second.
        Object[] context = (Object[])carrier;
        Object httpMethod = context[0];
        Object rubyRuntime = context[1];
        try {
            // Creates the Ruby array that will hold the header value, calling newArray with the
            // int 1 from ARRAY_OF_ONE.
            Object headerArray = ReflectionUtility.invokeMethod(rubyRuntime, "newArray", Types.INT_CLASS_ARRAY, ARRAY_OF_ONE);
            Object headerMap = JRubyUtils.instanceVar(httpMethod, "@header");
            logger.debugParams("Created JRuby Array for header {} and found headerMap: {}", new Object[]{headerValue, headerMap});
            // If the array could not be made or the request has no @header map, the header is
            // skipped without any log at error level.
            if (headerArray != null && headerMap != null) {
                ReflectionUtility.invokeMethod(headerArray, "add", Types.OBJECT_CLASS_ARRAY, new Object[]{headerValue});
                // The map entry under headerName is the Ruby array holding headerValue, not a bare
                // string.
                ReflectionUtility.invokeMethod(headerMap, "put", Types.OBJECT_OBJECT_CLASS_ARRAY, new Object[]{headerName, headerArray});
            }
        } catch (ReflectionException e) {
            if (!e.isCached()) {
                logger.error("Failed to decorate JRuby request headers", e);
            }
        }
    }

    private static Object getHttpMethod(Object[] paramValues)
    {
        Object netHttpMethod = null;
        // Returns null when fewer than three parameters are passed, when the third is not an
        // array, or when that array is empty. For example, {ctx, http, new Object[]{req}} yields
        // req.
        if (paramValues.length >= 3 && paramValues[2].getClass().isArray()) {
            Object[] objArray = (Object[]) paramValues[2];
            if (objArray.length >= 1) {
                netHttpMethod = objArray[0];
            }
        }
        return netHttpMethod;
    }

    @Override
    public boolean shouldPassParamsToOnMethodBegin() {
        return true;
    }

    @Override
    public int getInterceptorId()
    {
        return ID;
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

    @Override
    public boolean isResponseTimeAndErrorReporter() {
        return true;
    }
}
