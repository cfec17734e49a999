package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.TransactionCorrelatorInstance;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.scrub.SensitiveDataScrubber;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Exit point on Apache HttpClient 4.0-4.2's RequestDirector.execute(HttpHost target, HttpRequest
 * request, HttpContext context): the backend is the target host, and the correlation header is
 * set on the request.
 */
@Singleton
public class ApacheHTTP4RequestDirectorDecorator extends AApacheHTTP4TransactionDecorator {

    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.ws.http.ApacheHTTP4RequestDirectorDecorator");
    private static final int ID = FastInterceptorClassRegistry.Id.ApacheHTTP4RequestDirectorDecorator.ordinal();
    private static final String NAME = "com.fenvetra.ApacheHTTP4RequestDirectorDecorator";
    private static final String DESC = "exit.http.ApacheHttp4";

    @Inject
    public ApacheHTTP4RequestDirectorDecorator(SensitiveDataScrubber sensitiveDataScrubber) {
        super(new ApacheHTTP4Reflector(logger), new TransactionCorrelatorInstance(), sensitiveDataScrubber);
    }

    @Override
    protected IADLogger getLogger() {
        return logger;
    }

    /**
     * The request is the second argument.
     */
    @Override
    protected Object getHttpRequestObjectToDecorate(Object[] paramValues) {
        if (paramValues == null || paramValues.length < 2) {
            logger.warn("RequestDirector.execute intercepted without a request. Was the interceptor applied correctly?");
            return null;
        }
        return paramValues[1];
    }

    @Override
    protected HTTPHost getHostAndPortInfo(Object invokedObject, String className, String methodName, Object[] paramValues) {
        if (paramValues == null || paramValues.length < 2) {
            return null;
        }
        try {
            if (paramValues[0] != null) {
                return parseApacheHttpHost(paramValues[0], paramValues[1]);
            }
            return parseUriRequest(paramValues[1]);
        } catch (ReflectionException e) {
            logger.warn("Unexpected ReflectionException when parsing Apache HTTP host", e);
            return null;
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
        return DESC;
    }
}
