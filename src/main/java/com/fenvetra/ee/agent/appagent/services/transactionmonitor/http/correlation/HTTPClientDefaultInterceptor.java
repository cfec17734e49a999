package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.TransactionCorrelatorInstance;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;
import com.fenvetra.ee.agent.util.scrub.SensitiveDataScrubber;

import java.lang.reflect.Array;

import javax.annotation.Nullable;
import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Exit point on the HTTPClient library's HTTPConnection.Post/Put/Delete(String file, ...): the
 * host comes from the connection, the path is the first argument, and the correlation header is
 * added to the connection's default headers (HTTPClient.NVPair[]) before the request is sent.
 */
@Singleton
public class HTTPClientDefaultInterceptor extends AHTTPCorrelationInterceptor {

    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.ws.http.HTTPClientDefaultInterceptor");
    private static final int ID = FastInterceptorClassRegistry.Id.HTTPClientDefaultInterceptor.ordinal();
    private static final String NAME = "com.fenvetra.HTTPClientDefaultInterceptor";
    private static final String DESC = "exit.http.HTTPClient";

    static final String NVPAIR_CLASS = "HTTPClient.NVPair";

    private final TransactionCorrelatorInstance txCorrelator = new TransactionCorrelatorInstance();

    @Inject
    public HTTPClientDefaultInterceptor(SensitiveDataScrubber sensitiveDataScrubber) {
        super(sensitiveDataScrubber);
    }

    @Override
    protected HTTPHost getHostAndPortInfo(Object invokedObject, String className, String methodName, Object[] paramValues) {
        if (invokedObject == null) {
            return null;
        }
        try {
            String protocol = (String) ReflectionUtility.invokeSimpleGetter(invokedObject, "getProtocol");
            String host = (String) ReflectionUtility.invokeSimpleGetter(invokedObject, "getHost");
            int port = ((Number) ReflectionUtility.invokeSimpleGetter(invokedObject, "getPort")).intValue();
            String path = paramValues != null && paramValues.length > 0 && paramValues[0] instanceof String ? (String) paramValues[0] : null;
            return new HTTPHost(protocol, host, port, path, getQuery(paramValues));
        } catch (ReflectionException e) {
            if (!e.isCached()) {
                logger.warn("Error reading host of HTTPClient connection", e);
            }
        } catch (RuntimeException e) {
            logger.warn("Error reading host of HTTPClient connection", e);
        }
        return null;
    }

    /**
     * Post, Put and Delete carry no query string argument.
     */
    protected String getQuery(Object[] paramValues) {
        return null;
    }

    /**
     * The connection carries the headers sent with every request.
     */
    @Override
    protected Object getHeaderCarrier(Object invokedObject, Object[] paramValues, Object returnValue) {
        return invokedObject;
    }

    @Override
    protected String produceCorrelationHeader(@Nullable ICurrentTransactionContext context) {
        return txCorrelator.getCorrelationHeader(context);
    }

    /**
     * Replaces the header of that name among the connection's default headers, or appends it.
     */
    @Override
    protected void setHeaderOnCarrier(Object connection, String headerName, String headerValue) {
        try {
            Class<?> nvPairClass = Class.forName(NVPAIR_CLASS, false, connection.getClass().getClassLoader());
            Object current = ReflectionUtility.invokeSimpleGetter(connection, "getDefaultHeaders");
            int length = current == null ? 0 : Array.getLength(current);
            Object nvPair = nvPairClass.getConstructor(String.class, String.class).newInstance(headerName, headerValue);
            for (int i = 0; i < length; i++) {
                Object existing = Array.get(current, i);
                if (existing != null && headerName.equalsIgnoreCase(String.valueOf(ReflectionUtility.invokeSimpleGetter(existing, "getName")))) {
                    Array.set(current, i, nvPair);
                    ReflectionUtility.invokeMethod(connection, "setDefaultHeaders", new Class[]{current.getClass()}, new Object[]{current});
                    return;
                }
            }
            Object headers = Array.newInstance(nvPairClass, length + 1);
            for (int i = 0; i < length; i++) {
                Array.set(headers, i, Array.get(current, i));
            }
            Array.set(headers, length, nvPair);
            ReflectionUtility.invokeMethod(connection, "setDefaultHeaders", new Class[]{headers.getClass()}, new Object[]{headers});
        } catch (Exception e) {
            logger.debug("Could not add header " + headerName + " to HTTPClient connection", e);
        }
    }

    @Override
    protected boolean isResponseTimeAndErrorReporter() {
        return true;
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
        return DESC;
    }
}
