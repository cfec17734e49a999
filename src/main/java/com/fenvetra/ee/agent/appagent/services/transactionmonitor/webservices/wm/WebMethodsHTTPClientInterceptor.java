/*
 * Instruments an outgoing HTTP call made through a client object, and supplies the hooks that
 * AHTTPCorrelationInterceptor declares. The target host and port come from the URL string in the
 * first argument. The correlation header is produced from the current transaction context by the
 * TxCorrelator. It is written onto the invoked client object by calling its
 * setRequestHeader(String, String) reflectively, and it is also set up for API-gateway correlation
 * when the configuration enables that. The interceptor reports response time and errors for the
 * call.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.wm;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.TxCorrelator;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.AHTTPCorrelationInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.HTTPHost;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.HttpHostUtil;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;
import com.fenvetra.ee.agent.util.scrub.SensitiveDataScrubber;

import java.net.MalformedURLException;
import java.net.URL;

import javax.annotation.Nullable;
import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class WebMethodsHTTPClientInterceptor extends AHTTPCorrelationInterceptor {

    /**
     * Taken from the ordinal of the registry enum constant, so reordering the constants in that
     * enum changes this id.
     */
    private static final int ID = FastInterceptorClassRegistry.Id.WebMethodsHTTPClientInterceptor.ordinal();
    public static final String DESCRIPTION = "exit.http.WebMethodsHTTPClient";
    public static final IADLogger logger =  ADLoggerFactory.getLogger("com.fenvetra.tm.ws.http.WebMethodsHTTPInterceptor");
    /**
     * Parameter types used to look up setRequestHeader(String, String) reflectively: two Strings,
     * the header name and the header value.
     */
    private static final Class[] STRING_ARRAY_PARAM = new Class[] {String.class, String.class};
    public static final String SET_REQUEST_METHOD = "setRequestHeader";
    private final WebMethodsConfiguration webMethodsConfiguration;
    private final WebMethodsUtils webMethodsUtils;
    private final TxCorrelator correlator;
    @Inject
    public WebMethodsHTTPClientInterceptor(SensitiveDataScrubber sensitiveDataScrubber,
                                           TxCorrelator txCorrelator,
                                           WebMethodsConfiguration webMethodsConfiguration,
                                           WebMethodsUtils webMethodsUtils) {
        super(sensitiveDataScrubber);
        this.correlator = txCorrelator;
        this.webMethodsConfiguration = webMethodsConfiguration;
        this.webMethodsUtils = webMethodsUtils;
    }

    @Override
    protected HTTPHost getHostAndPortInfo(Object invokedObject, String className, String methodName, Object[] paramValues) {
        // A null client object or a null first argument yields no host. Otherwise the call expects
        // paramValues to have at least one element.
        if(invokedObject != null) {
            if(paramValues[0] != null) {
                try {
                    // The first argument is converted with toString, so any object whose string
                    // form is a valid URL is accepted.
                    URL url = new URL(paramValues[0].toString());
                    return HttpHostUtil.httpHostConstructor(url);
                } catch (MalformedURLException e) {
                    if(logger.isDebugEnabled()) {
                        logger.debug("Expected a well formed URL but received: " + paramValues[0], e);
                    }
                    // A malformed URL is logged only at debug level and produces no host, the same
                    // result as a null argument.
                    return null;
                }
            } else {
                logger.info("URL String is null");
            }
        }
        return null;
    }

    @Override
    protected Object getHeaderCarrier(Object invokedObject, Object[] paramValues, Object returnValue) {
        // The invoked client object itself is the carrier, so headers are set on the same instance
        // that performs the request.
        return invokedObject;
    }

    @Override
    protected String produceCorrelationHeader(@Nullable ICurrentTransactionContext context) {
        logger.debugParams("Web Methods HTTP correlator - Propogating transaction context {}", context);
        // The context may be null. It is passed to the correlator unchanged along with a fixed
        // false flag.
        return correlator.getCorrelationHeader(context, false);
    }

    @Override
    protected void setHeaderOnCarrier(Object carrier, String serializedCorrelationHeader, String headerValue) {
        try {
            // Reflective call equivalent to carrier.setRequestHeader(name, value). Any
            // ReflectionException is caught below, which also skips the gateway step.
            ReflectionUtility.invokeMethod(carrier, SET_REQUEST_METHOD, STRING_ARRAY_PARAM,
                new Object[] {serializedCorrelationHeader, headerValue} ) ;
            // Gateway correlation runs only when the configuration enables it, and only after the
            // plain header was set without error.
            if (webMethodsConfiguration.isEnableWebMethodsAPIGatewayCorrelation()) {
                webMethodsUtils.setUpApiGatewayCorrelation(carrier, serializedCorrelationHeader, headerValue, logger);
            }
            logger.debugParams("Web Methods HTTP correlator - Added HTTP Header for transaction name [{}]", headerValue);
        } catch (ReflectionException e) {
            // Only exceptions not flagged as cached are logged at error level. Cached ones are
            // dropped silently.
            if (! e.isCached()){
                logger.error("Error adding HTTP header ", e);
            }
        }
    }

    /**
     * This is the exit call so we want to instrument response time and errors here.
     *
     * @return true if we want response time and errors caught by the exit call interceptor
     */
    @Override
    protected boolean isResponseTimeAndErrorReporter() {
        return true;
    }

    @Override
    public String getName() {
        return "com.fenvetra.WebMethodsHTTPCorrelationInterceptor";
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
