package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.TransactionCorrelatorInstance;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;
import com.fenvetra.ee.agent.util.scrub.SensitiveDataScrubber;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Exit point on commons-httpclient 3's HttpMethodDirector.executeMethod(HttpMethod): the host
 * comes from the director's host configuration, the path and query from the method, and the
 * correlation header is set on the method.
 */
@Singleton
public class ApacheHTTPTransactionDecorator extends AApacheHTTPTransactionDecorator {

    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.ws.http.ApacheHTTPTransactionDecorator");
    private static final int ID = FastInterceptorClassRegistry.Id.ApacheHTTPTransactionDecorator.ordinal();
    private static final String NAME = "com.fenvetra.ApacheHTTPTransactionDecorator";
    private static final String DESC = "exit.http.ApacheHttp3";

    @Inject
    public ApacheHTTPTransactionDecorator(SensitiveDataScrubber sensitiveDataScrubber) {
        super(new ApacheHTTPReflector(logger), new TransactionCorrelatorInstance(), sensitiveDataScrubber);
    }

    @Override
    protected IADLogger getLogger() {
        return logger;
    }

    /**
     * The HttpMethod is the first argument.
     */
    @Override
    protected Object getHttpRequestObjectToDecorate(Object[] paramValues) {
        if (paramValues == null || paramValues.length == 0) {
            logger.warn("HttpMethodDirector.executeMethod intercepted without a method. Was the interceptor applied correctly?");
            return null;
        }
        return paramValues[0];
    }

    /**
     * Host and port from the director's HostConfiguration, protocol from its Protocol's scheme.
     */
    @Override
    protected HTTPHost getHostAndPortInfo(Object invokedObject, String className, String methodName, Object[] paramValues) {
        Object method = getHttpRequestObjectToDecorate(paramValues);
        if (invokedObject == null || method == null) {
            return null;
        }
        try {
            Object hostConfiguration = ReflectionUtility.invokeSimpleGetter(invokedObject, "getHostConfiguration");
            if (hostConfiguration == null) {
                return null;
            }
            String host = (String) ReflectionUtility.invokeSimpleGetter(hostConfiguration, "getHost");
            int port = ((Number) ReflectionUtility.invokeSimpleGetter(hostConfiguration, "getPort")).intValue();
            Object protocol = ReflectionUtility.invokeSimpleGetter(hostConfiguration, "getProtocol");
            String scheme = protocol == null ? "http" : String.valueOf(ReflectionUtility.invokeSimpleGetter(protocol, "getScheme"));
            String path = (String) ReflectionUtility.invokeSimpleGetter(method, "getPath");
            String query = (String) ReflectionUtility.invokeSimpleGetter(method, "getQueryString");
            return new HTTPHost(scheme, host, port, path, query);
        } catch (ReflectionException e) {
            if (!e.isCached()) {
                logger.warn("Error reading host of commons-httpclient call", e);
            }
        } catch (RuntimeException e) {
            logger.warn("Error reading host of commons-httpclient call", e);
        }
        return null;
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
