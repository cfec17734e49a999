package com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.v4;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.services.ThreadLocalManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AsyncConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AsyncPayloadContextMap;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AsyncTransactionUtil;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.tracing.TraceContextConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.NettyConfiguration;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Entry point of HTTP requests handled by any Netty 4 server pipeline (the generic HTTP codec rules), for servers that have no framework-specific interceptor.
 */
@Singleton
public class GenericNettyV4EntryInterceptor extends ANettyV4HttpEntryInterceptor {

    /**
     * NAME, DESC and LOGGER_NAME are all derived from this one string, so renaming it changes all
     * three.
     */
    private static final String INTERCEPTOR = "GenericNettyV4EntryInterceptor";
    /**
     * getName returns this, e.g. "com.fenvetra.GenericNettyV4EntryInterceptor".
     */
    private static final String NAME = "com.fenvetra." + INTERCEPTOR;
    /**
     * getDescription returns this, e.g. "entry.netty.v4.http.GenericNettyV4EntryInterceptor".
     * Entry interceptors here use the "entry." prefix and exit ones "exit.".
     */
    private static final String DESC = "entry.netty.v4.http." + INTERCEPTOR;
    /**
     * The ID is the enum ordinal, so it must stay in step with the order of the registry's Id
     * constants.
     */
    private static final int ID = FastInterceptorClassRegistry.Id.GenericNettyV4EntryInterceptor.ordinal();
    /**
     * This uses the same "com.fenvetra.tm.netty.v4." prefix as the other Netty 4 interceptors, so
     * a log level set on that prefix covers this class too.
     */
    private static final String LOGGER_NAME = "com.fenvetra.tm.netty.v4." + INTERCEPTOR;

    /**
     * Every dependency goes to the base class unchanged. This class adds only its id and names, so
     * any change in behaviour belongs in the base.
     */
    @Inject
    public GenericNettyV4EntryInterceptor(ATEPConstructorArgs args, IConfigManager configManager,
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
    public int getInterceptorId() {
        // The instance is found under this id once NettyV4EntryRuleApplier binds it.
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
