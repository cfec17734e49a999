package com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.v4.micronaut;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.services.ThreadLocalManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AsyncConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AsyncPayloadContextMap;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AsyncTransactionUtil;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.tracing.TraceContextConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.NettyConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.v4.NettyV4HttpRequestReflector;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.v4.NettyV4HttpResponseReflector;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.v4.NettyV4Utils;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.v4.NettyV4Version;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Entry point of Micronaut 1 to 3 HTTP requests served by Netty 4; it works as the Micronaut 4 one does (acting only
 * when the application runs on Micronaut) under its own name and registry id.
 */
@Singleton
public class MicronautNettyHttpEntryInterceptor extends Micronaut4NettyHttpEntryInterceptor {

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
    /**
     * This logger name lies under "tm.micronaut", unlike the exit consumer's
     * "tm.netty.v4.micronaut".
     */
    private static final String LOGGER_NAME = "com.fenvetra.tm.micronaut." + INTERCEPTOR;

    @Inject
    public MicronautNettyHttpEntryInterceptor(ATEPConstructorArgs args, IConfigManager configManager,
            AsyncConfiguration asyncConfiguration, AsyncPayloadContextMap asyncPayloadContextMap,
            AsyncTransactionUtil asyncTransactionUtil, ThreadLocalManager threadLocalManager,
            NettyConfiguration nettyConfiguration, NettyV4HttpRequestReflector nettyRequestReflector,
            NettyV4HttpResponseReflector nettyV4HttpResponseReflector, NettyV4Utils nettyV4Utils,
            NettyV4Version nettyV4Version, TraceContextConfiguration traceContextConfiguration,
            MicronautFrameworkIdentifier micronautFrameworkIdentifier) {
        // Every argument goes unchanged to the Micronaut 4 parent, the framework identifier
        // included. The request handling and the Micronaut check therefore live there, and this
        // class differs only in the four identity getters below.
        super(args, configManager, asyncConfiguration, asyncPayloadContextMap, asyncTransactionUtil, threadLocalManager,
                nettyConfiguration, nettyRequestReflector, nettyV4HttpResponseReflector, nettyV4Utils, nettyV4Version,
                traceContextConfiguration, micronautFrameworkIdentifier);
    }

    /**
     * This is the ID from this class's own registry constant, not the parent's. That keeps the two
     * entry interceptors apart in the registry.
     */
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
