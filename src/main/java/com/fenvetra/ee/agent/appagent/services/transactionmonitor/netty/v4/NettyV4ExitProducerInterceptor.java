package com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.v4;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.ASwitchableInProcessProducerInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.NettyConfiguration;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import dagger.Lazy;
import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Marks the Netty 4 channel of an outgoing connection or write with the transaction that started it (connect, resolve and write rules), so that the exit consumer interceptors continue that transaction on the event loop thread. Does nothing while Netty monitoring is off.
 */
@Singleton
public class NettyV4ExitProducerInterceptor extends ASwitchableInProcessProducerInterceptor {
    private static final String INTERCEPTOR = "NettyV4ExitProducerInterceptor";
    private static final String NAME = "com.fenvetra." + INTERCEPTOR;
    private static final String DESC = "exit.netty.v4.http." + INTERCEPTOR;
    private static final int ID = FastInterceptorClassRegistry.Id.NettyV4ExitProducerInterceptor.ordinal();
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.netty.v4." + INTERCEPTOR);
    private final NettyConfiguration nettyConfiguration;

    @Inject
    public NettyV4ExitProducerInterceptor(Lazy<TransactionMonitoringService> transactionMonitoringService, NettyConfiguration nettyConfiguration) {
        // The base class is given this text for the case when isMonitoringOn is false.
        super(transactionMonitoringService, "Returning as Netty configuration is disabled");
        this.nettyConfiguration = nettyConfiguration;
    }

    @Override
    protected boolean isMonitoringOn() {
        // The setting is read on every call, not cached at construction.
        return nettyConfiguration.isEnabled();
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
        // The logger name is "com.fenvetra.tm.netty.v4.NettyV4ExitProducerInterceptor".
        return logger;
    }
}
