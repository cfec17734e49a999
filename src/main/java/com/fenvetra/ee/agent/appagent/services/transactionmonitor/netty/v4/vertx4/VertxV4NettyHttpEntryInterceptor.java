package com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.v4.vertx4;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.services.ThreadLocalManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AsyncConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AsyncPayloadContextMap;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AsyncTransactionUtil;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.tracing.TraceContextConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.NettyConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.vertx.http.VertxHttpConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.v4.ANettyV4HttpEntryInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.v4.NettyV4HttpRequestReflector;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.v4.NettyV4HttpResponseReflector;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.v4.NettyV4Utils;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.v4.NettyV4Version;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Entry point of Vert.x 4 HTTP server requests, which Vert.x serves from its Netty 4 pipeline; acts only while Vert.x HTTP monitoring is on.
 */
@Singleton
public class VertxV4NettyHttpEntryInterceptor extends ANettyV4HttpEntryInterceptor {

    /**
     * NAME, DESC and LOGGER_NAME are all derived from this one string, so renaming it changes all
     * three.
     */
    private static final String INTERCEPTOR = "VertxV4NettyHttpEntryInterceptor";
    private static final String NAME = "com.fenvetra." + INTERCEPTOR;
    private static final String DESC = "entry.vertx.v4.http." + INTERCEPTOR;
    /**
     * The ID is the enum ordinal, so it must stay in step with the order of the registry's Id
     * constants.
     */
    private static final int ID = FastInterceptorClassRegistry.Id.VertxV4NettyHttpEntryInterceptor.ordinal();
    /**
     * The logger name lies under "tm.vertx.v4", which keeps these messages apart from the plain
     * Netty entry ones.
     */
    private static final String LOGGER_NAME = "com.fenvetra.tm.vertx.v4." + INTERCEPTOR;
    /**
     * Vert.x HTTP monitoring switch.
     */
    private final VertxHttpConfiguration vertxHttpConfiguration;

    @Inject
    public VertxV4NettyHttpEntryInterceptor(ATEPConstructorArgs args, IConfigManager configManager,
            AsyncConfiguration asyncConfiguration, AsyncPayloadContextMap asyncPayloadContextMap,
            AsyncTransactionUtil asyncTransactionUtil, ThreadLocalManager threadLocalManager,
            NettyConfiguration nettyConfiguration, NettyV4HttpRequestReflector nettyRequestReflector,
            NettyV4HttpResponseReflector nettyV4HttpResponseReflector, NettyV4Utils nettyV4Utils,
            NettyV4Version nettyV4Version, TraceContextConfiguration traceContextConfiguration,
            VertxHttpConfiguration vertxHttpConfiguration) {
        // Unlike the Micronaut entry interceptors, no framework identifier is passed on. The
        // Vert.x switch checked in onMethodBeginTracked is the only extra gate.
        super(args, configManager, asyncConfiguration, asyncPayloadContextMap, asyncTransactionUtil, threadLocalManager,
                nettyConfiguration, nettyRequestReflector, nettyV4HttpResponseReflector, nettyV4Utils, nettyV4Version,
                traceContextConfiguration);
        this.vertxHttpConfiguration = vertxHttpConfiguration;
    }

    /**
     * Returns null without starting a transaction while Vert.x HTTP monitoring is off.
     */
    @Override
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues,
            int transformationId) {
        // The switch is read on every call, so turning it off takes effect on the next request.
        // Returning before super means no transaction is started for that request.
        if (!vertxHttpConfiguration.isEnabled()) {
            logger.debug("Returning as Vert.x HTTP monitoring is disabled.");
            return null;
        }
        // The superclass result is returned unchanged, whatever it is.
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
}
