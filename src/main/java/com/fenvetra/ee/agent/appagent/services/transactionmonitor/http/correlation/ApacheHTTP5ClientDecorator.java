package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.ITransactionCorrelator;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.TransactionCorrelatorInstance;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.scrub.SensitiveDataScrubber;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * HTTP fastInterceptorClasses extension to intercept Apache HTTP version 5 invocations.
 */
@Singleton
public class ApacheHTTP5ClientDecorator extends AApacheHTTP5TransactionDecorator {
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.ws.http.ApacheHTTP5ClientDecorator");
    private static final int ID = FastInterceptorClassRegistry.Id.ApacheHTTP5ClientDecorator.ordinal();
    private static final String NAME = "com.fenvetra.ApacheHTTP5ClientDecorator";
    private static final String DESC = "exit.http.ApacheHttp5";

    @Inject
    public ApacheHTTP5ClientDecorator(SensitiveDataScrubber sensitiveDataScrubber) {
        // The production path builds its own reflector and correlator, which share this class's
        // logger.
        super(new ApacheHTTP5Reflector(logger), new TransactionCorrelatorInstance(), sensitiveDataScrubber);
    }

    /**
     * Allows the reflector and correlator to be supplied directly, for example to substitute test
     * doubles.
     */
    protected ApacheHTTP5ClientDecorator(IApacheHTTPReflector reflector, ITransactionCorrelator txCorrelator, SensitiveDataScrubber sensitiveDataScrubber) {
        super(reflector, txCorrelator, sensitiveDataScrubber);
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

    @Override
    protected IADLogger getLogger() {
        return logger;
    }

    @Override
    protected Object getHttpRequestObjectToDecorate(Object[] paramValues) {
        Object obj = null;

        // check for null
        if (paramValues == null || paramValues.length == 0) {
            logger.warn("No parameters passed to ApacheHTTP5ClientDecorator. Was the interceptor applied correctly?");
            return null;
        }

        // first check if it matches the name. This is warranted in some cases based on
        // how the call is made. For example, some servlet invocations of Apache HTTP will NOT have the host
        // parameter.
        if (paramValues[0] != null && !paramValues[0].getClass().getName().equals("org.apache.hc.core5.http.HttpHost")) {
            obj = paramValues[0];
        } else {
            // if only one parameter, it means we only got the HttpHost and no request. This should not
            // happen at all and is an error.
            if (paramValues.length == 1) {
                logger.warn("Only one HttpHost parameter seen by ApacheHTTP5ClientDecorator. Was the interceptor applied correctly?");
                return null;
            }

            // Must have already checked to see if the first parameter did not qualify, so this HAS to be it.
            obj = paramValues[1];
        }

        return obj;
    }

    @Override
    protected HTTPHost getHostAndPortInfo(Object invokedObject, String className, String methodName, Object[] paramValues) {
        if (paramValues == null || paramValues.length == 0) {
            logger.warn("No parameters passed to ApacheHTTP5ClientDecorator. Was the interceptor applied correctly?");
            return null;
        }

        Object host = null;

        if (paramValues[0] != null) {
            // first check if it matches the name. This is warranted in some cases based on
            // how the call is made. For example, some servlet invocations of Apache HTTP will NOT have the host
            // parameter.
            if (paramValues[0].getClass().getName().equals("org.apache.hc.core5.http.HttpHost")) {
                try {
                    // When the first argument is an HttpHost, the request is taken from the second
                    // argument. A one-element array reaches this line unchecked and would throw
                    // ArrayIndexOutOfBoundsException.
                    return parseApacheHttpHost(paramValues[0], paramValues[1]);
                } catch (ReflectionException e) {
                    // Only the first failure of a given reflective lookup is logged. Cached
                    // failures are dropped so a bad signature does not flood the log on every
                    // call.
                    if (!e.isCached()) {
                        logger.warn("Unexpected ReflectionException when parsing Apache HTTP host", e);
                    }
                    return null;
                }
            } else {
                // A first argument that is not an HttpHost is treated as the request itself, and
                // host and port are read from its URI.
                return parseUriRequest(paramValues[0]);
            }
        } else {
            // if only one parameter, there is no request to parse. This should not
            // happen at all and is an error.
            if (paramValues.length == 1) {
                logger.warn("Only one parameter seen by ApacheHTTP5ClientDecorator. Was the interceptor applied correctly?");
                return null;
            }

            // Must have already checked to see if the first parameter did not qualify, so this HAS to be it.
            host = paramValues[1];
            return parseUriRequest(host);
        }
    }
}
