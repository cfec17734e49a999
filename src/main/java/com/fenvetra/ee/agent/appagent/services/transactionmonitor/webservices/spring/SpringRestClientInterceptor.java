/*
 * Overrides hooks of the HTTP response-time interceptor so outgoing Spring REST client calls are
 * treated as HTTP exit calls and described for OpenTelemetry. getHostAndPortInfo turns the first
 * intercepted argument, a URL string or a URI, into host and port. It returns null when no
 * absolute address can be found. The span name and attributes are built from an HTTP exit call's
 * host, port and URL. The HTTP method is read from the second argument.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.spring;

import com.appdynamics.opentelemetry.api.OtelSpanAttribute;
import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFTEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.HTTPCurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.HTTPHost;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.HTTPResponseTimeInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.HttpHostUtil;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.scrub.SensitiveDataScrubber;

import java.net.URI;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class SpringRestClientInterceptor extends HTTPResponseTimeInterceptor {
    private static final String NAME = "com.fenvetra.SpringWSClientInterceptor";
    private static final String DESCRIPTION = "exit.spring.WebServices.Client";
    private static final int ID = FastInterceptorClassRegistry.Id.SpringRestClientInterceptor.ordinal();
    private static IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.ws.http.SpringWSClientInterceptor");

    @Inject
    public SpringRestClientInterceptor(AFTEPConstructorArgs args, SensitiveDataScrubber sensitiveDataScrubber) {
        super(args, sensitiveDataScrubber);
    }

    @Override
    protected HTTPHost getHostAndPortInfo(Object invokedObject, String className, String methodName,
                                          Object[] paramValues) {
        // Only the first argument is inspected; an empty array or a null first argument yields
        // null.
        if (paramValues.length >= 1 && paramValues[0] != null) {
            if (paramValues[0] instanceof String) {
                try {
                    String urlStr = (String) paramValues[0];
                    // Since our use of the url is simply to get the host and port,
                    // we can replace { and } without affecting the results.
                    if (urlStr.indexOf('{') > -1) {
                        // URL templates such as "/users/{id}" hold braces that java.net.URI
                        // rejects; "{id}" becomes "$id", which parses and leaves host and port
                        // unchanged.
                        urlStr = urlStr.replace('{', '$').replace("}", "");
                    }

                    // Everything after the first '?' is percent-encoded, or after the first '#'
                    // when there is no '?'. Characters there that URI cannot parse then no longer
                    // break the parse.
                    int encodeIdx = urlStr.indexOf('?');
                    if (encodeIdx == -1) {
                        encodeIdx = urlStr.indexOf('#');
                    }
                    if (encodeIdx != -1) {
                        urlStr = urlStr.substring(0, encodeIdx + 1) + URLEncoder.encode(urlStr.substring(encodeIdx + 1),
                        "utf-8");
                    }
                    // A remaining syntax error, like any other exception in this block, lands in
                    // the catch below and yields null.
                    URI uri = new URI(urlStr);

                    // If URI is not absolute, it will be quite impossible for us to find out where it is pointing to.
                    if (!uri.isAbsolute()) {
                        logger.debug("Request url is not absolute, not creating exit call here");
                        // A relative path such as "/users" has no host, so no host and port can be
                        // derived.
                        return null;
                    }

                    return HttpHostUtil.httpHostConstructor(uri);
                } catch (Exception e) {
                    if (logger.isTraceEnabled()) {
                        logger.trace("Error handling url, URISyntaxException can be ignored", e);
                    }
                    // Failures are only traced, so a bad URL just means no host info for this
                    // call.
                    return null;
                }
            } else if (paramValues[0] instanceof URI) {
                // A URI argument is used as it is, without the brace or encoding handling that
                // strings get.
                URI uri = (URI) paramValues[0];
                return HttpHostUtil.httpHostConstructor(uri);
            } else {
                if (logger.isDebugEnabled()) {
                    logger.debug(String.format("First parameter [%s] is neither of type String or URI", paramValues[0]));
                }
                // Arguments of any other type are not interpreted and give null.
                return null;
            }
        }
        return null;
    }

    @Override
    public boolean isOpenTelemetrySupportedForFramework() {
        return true;
    }

    @Override
    protected String generateSpanNameFromExitCall(CurrentExitCall currentExitCall) {
        if (currentExitCall instanceof HTTPCurrentExitCall) {
            HTTPCurrentExitCall httpHost = (HTTPCurrentExitCall) currentExitCall;

            // Example: host "api.example.com" and port 443 give "http:api.example.com_443".
            return "http:" + httpHost.getHost() + "_" + httpHost.getPort();
        } else {
            logger.debug("CurrentExitCall type mismatch. Failed to generate span name.");
        }
        // Reached only for a non-HTTP exit call; an empty name is returned rather than null.
        return "";
    }

    @Override
    protected List<OtelSpanAttribute> provideAppdynamicsSpanAttributes(Object invokedObject, Object[] paramValues,
                                                                       CurrentExitCall currentExitCall) {
        // Stays empty when the exit call is not an HTTP one.
        List<OtelSpanAttribute> attributes = new ArrayList<>();
        if (currentExitCall instanceof HTTPCurrentExitCall) {
            HTTPCurrentExitCall httpHost = (HTTPCurrentExitCall) currentExitCall;
            attributes.add(otelSdk.createOtelSpanAttribute("http.method", getHttpMethod(invokedObject, paramValues)));
            // The URL is scrubbed before it becomes a span attribute; host and port are recorded
            // as held on the exit call.
            attributes.add(otelSdk.createOtelSpanAttribute("http.url", sensitiveDataScrubber.scrubURL(httpHost.getUrl())));
            attributes.add(otelSdk.createOtelSpanAttribute("net.peer.name", httpHost.getHost()));
            attributes.add(otelSdk.createOtelSpanAttribute("net.peer.port", httpHost.getPort()));
            attributes.add(otelSdk.createOtelSpanAttribute("exit-point-type", httpHost.getExitSubtype()));
        }
        return attributes;
    }

    /**
     * Gets the HTTP method for the request
     *
     * @param invokedObject The object on which the instrumented method was invoked
     * @param paramValues   The parameter values for the intercepted method
     * @return HTTP method as string
     */
    @Override
    protected String getHttpMethod(Object invokedObject, Object[] paramValues) {
        // The second argument, when present and non-null, is taken as the method through toString,
        // so an enum constant named POST yields "POST".
        if (paramValues != null && paramValues.length > 1 && paramValues[1] != null) {
            return paramValues[1].toString();
        }
        // A null, short or null-valued argument list falls back to "GET".
        return "GET";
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
