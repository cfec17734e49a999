package com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.v4;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity.ActivityInProcessProducerInterceptor;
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
public class NettyV4ExitProducerInterceptor extends ActivityInProcessProducerInterceptor {
    private static final String INTERCEPTOR = "NettyV4ExitProducerInterceptor";
    private static final String NAME = "com.fenvetra." + INTERCEPTOR;
    private static final String DESC = "exit.netty.v4.http." + INTERCEPTOR;
    private static final int ID = FastInterceptorClassRegistry.Id.NettyV4ExitProducerInterceptor.ordinal();
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.netty.v4." + INTERCEPTOR);
    private final NettyConfiguration nettyConfiguration;

    @Inject
    public NettyV4ExitProducerInterceptor(Lazy<TransactionMonitoringService> transactionMonitoringService, NettyConfiguration nettyConfiguration) {
        super(transactionMonitoringService);
        this.nettyConfiguration = nettyConfiguration;
    }

    @Override
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues, int transformationId) {
        if (!nettyConfiguration.isEnabled()) {
            logger.trace("Returning as Netty configuration is disabled");
            return null;
        }
        return super.onMethodBeginTracked(invokedObject, className, methodName, paramValues, transformationId);
    }

    @Override
    public void onMethodEndTracked(Object state, Object invokedObject, String className, String methodName, Object[] paramValues, Throwable thrownException, Object returnValue, int transformationId) {
        if (!nettyConfiguration.isEnabled()) {
            return;
        }
        super.onMethodEndTracked(state, invokedObject, className, methodName, paramValues, thrownException, returnValue, transformationId);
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
        return logger;
    }
}
