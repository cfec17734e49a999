package com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.v4.micronaut;

import com.appdynamics.opentelemetry.api.OtelPropagator;
import com.appdynamics.opentelemetry.api.OtelSpanAttribute;
import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.services.ThreadLocalManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AsyncConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AsyncPayloadContextMap;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AsyncTransactionUtil;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.tracing.TraceContextConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.NettyConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.v4.NettyDefaultFullHttpRequestPropagator;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.v4.NettyV4EntryInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.v4.NettyV4HttpRequestReflector;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.v4.NettyV4HttpResponseReflector;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.v4.NettyV4Utils;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.v4.NettyV4Version;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTContext;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Entry point of Micronaut 1 to 3 HTTP requests served by Netty 4; as for Micronaut 4, it acts only when the application runs on Micronaut.
 */
@Singleton
public class MicronautNettyHttpEntryInterceptor extends NettyV4EntryInterceptor {

    /**
     * NAME, DESC and LOGGER_NAME are all derived from this one string, so renaming it changes all
     * three.
     */
    private static final String INTERCEPTOR = "MicronautNettyHttpEntryInterceptor";
    private static final String NAME = "com.fenvetra." + INTERCEPTOR;
    private static final String DESC = "entry.micronaut.http." + INTERCEPTOR;
    /**
     * The ID is the enum ordinal, so it must stay in step with the order of the registry's Id
     * constants.
     */
    private static final int ID = FastInterceptorClassRegistry.Id.MicronautNettyHttpEntryInterceptor.ordinal();
    private static final String LOGGER_NAME = "com.fenvetra.tm.micronaut." + INTERCEPTOR;
    /**
     * Used to skip instrumentation when the Micronaut framework is absent.
     */
    private final MicronautFrameworkIdentifier micronautFrameworkIdentifier;

    @Inject
    public MicronautNettyHttpEntryInterceptor(ATEPConstructorArgs args, IConfigManager configManager,
            AsyncConfiguration asyncConfiguration, AsyncPayloadContextMap asyncPayloadContextMap,
            AsyncTransactionUtil asyncTransactionUtil, ThreadLocalManager threadLocalManager,
            NettyConfiguration nettyConfiguration, NettyV4HttpRequestReflector nettyRequestReflector,
            NettyV4HttpResponseReflector nettyV4HttpResponseReflector, NettyV4Utils nettyV4Utils,
            NettyV4Version nettyV4Version, TraceContextConfiguration traceContextConfiguration,
            MicronautFrameworkIdentifier micronautFrameworkIdentifier) {
        super(args, configManager, asyncConfiguration, asyncPayloadContextMap, asyncTransactionUtil, threadLocalManager,
                nettyConfiguration, nettyRequestReflector, nettyV4HttpResponseReflector, nettyV4Utils, nettyV4Version,
                traceContextConfiguration);
        this.micronautFrameworkIdentifier = micronautFrameworkIdentifier;
    }

    /**
     * Returns null without starting a transaction when Micronaut is not in use, so plain Netty
     * entry points are left to other interceptors.
     */
    @Override
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues,
            int transformationId) {
        if (!micronautFrameworkIdentifier.isMicronautFrameworkBeingUsed()) {
            logger.debug("Returning as micronaut framework not being used.");
            return null;
        }
        return super.onMethodBeginTracked(invokedObject, className, methodName, paramValues, transformationId);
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
    public String getLoggerName() {
        return LOGGER_NAME;
    }

    @Override
    public boolean isOpenTelemetrySupportedForFramework() {
        return true;
    }

    /**
     * Trace context is carried on the Netty request found from the parameters or the invoked
     * object.
     */
    @Override
    protected OtelPropagator provideOtelPropagator(Object invokedObject, Object[] paramValues, IBTContext btContext) {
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
        List<OtelSpanAttribute> attributes = new ArrayList<>();
        Object nettyHttpRequest = getHttpRequest(paramValues, invokedObject);
        try {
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
