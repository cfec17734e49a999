package com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.v4;

import com.appdynamics.opentelemetry.api.OtelPropagator;
import com.appdynamics.opentelemetry.api.OtelSpanAttribute;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.services.ThreadLocalManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AsyncConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AsyncPayloadContextMap;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AsyncTransactionUtil;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.tracing.TraceContextConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.NettyConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTContext;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

/**
 * Entry point of HTTP requests served by a Netty 4 server pipeline, with OpenTelemetry support:
 * the trace context and the span attributes are read from the Netty request.
 */
public abstract class ANettyV4HttpEntryInterceptor extends NettyV4EntryInterceptor {

    protected ANettyV4HttpEntryInterceptor(ATEPConstructorArgs args, IConfigManager configManager,
            AsyncConfiguration asyncConfiguration, AsyncPayloadContextMap asyncPayloadContextMap,
            AsyncTransactionUtil asyncTransactionUtil, ThreadLocalManager threadLocalManager,
            NettyConfiguration nettyConfiguration, NettyV4HttpRequestReflector nettyRequestReflector,
            NettyV4HttpResponseReflector nettyV4HttpResponseReflector, NettyV4Utils nettyV4Utils,
            NettyV4Version nettyV4Version, TraceContextConfiguration traceContextConfiguration) {
        super(args, configManager, asyncConfiguration, asyncPayloadContextMap, asyncTransactionUtil, threadLocalManager,
                nettyConfiguration, nettyRequestReflector, nettyV4HttpResponseReflector, nettyV4Utils, nettyV4Version,
                traceContextConfiguration);
    }

    @Override
    public boolean isOpenTelemetrySupportedForFramework() {
        // Returning true enables the OpenTelemetry path, which uses the propagator and span
        // attributes below.
        return true;
    }

    /**
     * Trace context is carried on the Netty request found from the parameters or the invoked
     * object.
     */
    @Override
    protected OtelPropagator provideOtelPropagator(Object invokedObject, Object[] paramValues, IBTContext btContext) {
        // The same lookup is used in provideSpanAttributes, so the trace context and the
        // attributes come from the same request.
        Object nettyHttpRequest = getHttpRequest(paramValues, invokedObject);
        return new NettyDefaultFullHttpRequestPropagator(nettyHttpRequest);
    }

    /**
     * Adds "uri.context" with the full request URI and "servlet.path" with its raw path. For
     * "/a/b?x=1" these are "/a/b?x=1" and "/a/b".
     */
    @Override
    protected List<OtelSpanAttribute> provideSpanAttributes(Object invokedObject, String methodName,
            Object[] paramValues, IBTContext btContext) {
        // An empty list is returned rather than null when the attributes cannot be read.
        List<OtelSpanAttribute> attributes = new ArrayList<>();
        Object nettyHttpRequest = getHttpRequest(paramValues, invokedObject);
        try {
            // Netty 4's HttpRequest.uri() returns the request line's URI as a String.
            Object uriPath = ReflectionUtility.invokeMethod(nettyHttpRequest, "uri");
            // Parsed before any attribute is added, so a malformed URI leaves the list empty.
            URI pathInfo = new URI((String) uriPath);
            attributes.add(otelSdk.createOtelSpanAttribute("uri.context", String.valueOf(uriPath)));
            attributes.add(otelSdk.createOtelSpanAttribute("servlet.path", pathInfo.getRawPath()));
        } catch (ReflectionException e) {
            if (!e.isCached()) {
                // Cached reflection failures were already reported, so only new ones are logged.
                logger.error("Not able to get relevant attributes : " + e);
            }
        } catch (URISyntaxException e) {
            // A request URI that cannot be parsed is not an agent error and is logged only at
            // debug level.
            logger.debug("invalid request URI : " + e);
        }

        return attributes;
    }
}
