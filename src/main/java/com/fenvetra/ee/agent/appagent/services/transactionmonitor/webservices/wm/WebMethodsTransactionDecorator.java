/*
 * Adds transaction-correlation headers to outgoing webMethods HTTP calls by working reflectively
 * on the fourth call argument, the HTTP context object. getHostAndPortInfo reads a URL from that
 * object, through getUrl and then getURL, to name the downstream host. getHeaderCarrier returns
 * the same object as the carrier, produceCorrelationHeader builds the header value from the
 * current transaction, and setHeaderOnCarrier writes it with setRequestHeader. When API Gateway
 * correlation is enabled in WebMethodsConfiguration, the header is also copied into the context's
 * tempHeaderInfo object through WebMethodsUtils. The singleton holds only final injected state, so
 * one instance serves every intercepted call.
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
import com.fenvetra.ee.util.string.StringOperations;

import java.net.MalformedURLException;
import java.net.URL;

import javax.annotation.Nullable;
import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * An HTTP exit interceptor that adds correlation headers to outgoing webMethods calls.
 *
 */
@Singleton
public class WebMethodsTransactionDecorator
        extends AHTTPCorrelationInterceptor {
    /**
     * Taken from the enum constant's position in the registry, so reordering that enum changes
     * this id.
     */
    private static final int ID = FastInterceptorClassRegistry.Id.WebMethodsTransactionDecorator.ordinal();
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.ws.http.WebMethodsHTTPTransactionDecorator");

    private static final String NAME = "com.fenvetra.WebMethodsTransactionDecorator";

    private static final String SET_REQUEST_METHOD = "setRequestHeader";
    /**
     * Parameter signature used to look up setRequestHeader(String, String) on the carrier.
     */
    private static final Class[] STRING_STRING_CLASS_ARRAY = new Class[] { String.class, String.class };

    public static final String DESCRIPTION = "exit.http.WebMethodsCorrelation";
    private final TxCorrelator txCorrelator;
    private final WebMethodsConfiguration webMethodsConfiguration;
    private final WebMethodsUtils webMethodsUtils;

    @Inject
    public WebMethodsTransactionDecorator(TxCorrelator ctc,
            SensitiveDataScrubber sensitiveDataScrubber,
            WebMethodsConfiguration webMethodsConfiguration, WebMethodsUtils webMethodsUtils) {
        super(sensitiveDataScrubber);
        this.txCorrelator = ctc;
        this.webMethodsConfiguration = webMethodsConfiguration;
        this.webMethodsUtils = webMethodsUtils;
    }

    @Override
    protected HTTPHost getHostAndPortInfo(Object invokedObject, String className, String methodName,
            Object[] paramValues) {
        // Index 3 must exist in paramValues. A null fourth argument yields no host, and no debug
        // line is logged in that case.
        if (paramValues[3] != null) {
            // getUrl is tried first, and getURL only when getUrl gives no host. The debug line
            // below is reached only when both fail, e.g. when getUrl throws and getURL returns an
            // unparsable string.
            HTTPHost httpHost = tryGetHttpHost(paramValues[3], "getUrl");
            if (httpHost == null) {
                httpHost = tryGetHttpHost(paramValues[3], "getURL");
                if (httpHost != null) {
                    return httpHost;
                }
            } else {
                return httpHost;
            }
            logger.debug("Could not correlate web methods with following parameters: " + StringOperations.objectArrayToString(paramValues));
        }
        return null;
    }

    /**
     * Returns null rather than throwing on every failure path, so the caller can fall through to
     * the next getter name.
     */
    private HTTPHost tryGetHttpHost(Object httpContext, String methodName) {
        Object o;
        try {
            o = ReflectionUtility.invokeSimpleGetter(httpContext, methodName);
        } catch (ReflectionException e) {
            // Exceptions flagged as cached are not logged again, which keeps repeated failures of
            // the same lookup out of the debug log.
            if (!e.isCached()) {
                logger.debug("Could not correlate web methods with following method: " + methodName, e);
            }
            return null;
        }
        if (o == null) {
            logger.debug("http host returned null for method: " + methodName);
            return null;
        } else if (o instanceof URL) {
            URL url = (URL) o;
            return HttpHostUtil.httpHostConstructor(url);
        } else if (o instanceof String) {
            try {
                URL url = new URL((String) o);
                return HttpHostUtil.httpHostConstructor(url);
            } catch (MalformedURLException e) {
                logger.debug("Could not build URL: " + o, e);
                return null;
            }
        } else {
            logger.debug("the HttpContext getUrl returned unknown class: " + o.getClass().getName());
            return null;
        }
    }

    @Override
    protected Object getHeaderCarrier(Object invokedObject, Object[] paramValues, Object returnValue){
        // This is the same fourth argument that getHostAndPortInfo reads, so the header goes onto
        // the context whose URL named the host.
        return paramValues[3];
    }

    @Override
    protected String produceCorrelationHeader(@Nullable ICurrentTransactionContext context) {
        logger.debugParams("Web Methods HTTP correlator - Propogating transaction context {}", new Object[]{context});
        // The nullable context is passed on unchanged, together with the flag false.
        return txCorrelator.getCorrelationHeader(context, false);
    }

    @Override
    protected void setHeaderOnCarrier(Object carrier, String headerName, String headerValue)
    {
        // Catching Throwable keeps any failure here from being rethrown to the caller, including
        // the ReflectionException declared by setUpApiGatewayCorrelation. Such failures are logged
        // at warn instead.
        try
        {
            ReflectionUtility.invokeMethod(carrier, SET_REQUEST_METHOD,
                STRING_STRING_CLASS_ARRAY, new Object[]{headerName, headerValue});


            logger.debugParams("Web Methods HTTP correlator - Added HTTP Header for transaction name [{}]", new Object[]{headerValue});

            // The gateway copy is made only after setRequestHeader has succeeded, because a
            // failure there jumps straight to the catch.
            if (webMethodsConfiguration.isEnableWebMethodsAPIGatewayCorrelation())
            {
                webMethodsUtils.setUpApiGatewayCorrelation(carrier,headerName,headerValue,logger);
            }

        }
        catch (Throwable e)
        {
            logger.warn("Error adding servlet header", e);
        }
    }

    @Override
    public int getInterceptorId(){
        return ID;
    }

    @Override
    public String getName(){
        return NAME;
    }

    @Override
    public String getDescription(){
        return DESCRIPTION;
    }
}
