/*
 * Adapts the Netty 4 exit consumer interceptor to Reactor Netty and inherits its consumer-side
 * processing and dependencies unchanged. The only behavioural override is isServerSocket, which
 * reports every intercepted call as not a server socket. The other overrides supply only this
 * interceptor's registry ID, name, description and logger name.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.webflux.reactor.netty;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.ThreadLocalManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async.correlation.AsyncCorrelationADDRepository;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.NettyConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.v4.NettyV4ExitConsumerInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.v4.NettyV4Utils;

import dagger.Lazy;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ReactorNettyExitConsumerInterceptor extends NettyV4ExitConsumerInterceptor {

    private static final String INTERCEPTOR = "ReactorNettyExitConsumerInterceptor";
    private static final String NAME = "com.fenvetra." + "reactor.netty." + INTERCEPTOR;
    /**
     * Resolves to "exit.ReactorNettyExitConsumerInterceptor", without the package-style prefix
     * that NAME carries.
     */
    private static final String DESC = "exit." + INTERCEPTOR;
    private static final int ID = FastInterceptorClassRegistry.Id.ReactorNettyExitConsumerInterceptor.ordinal();
    private static final String LOGGER_NAME = "reactor." + "netty" + INTERCEPTOR;

    @Inject
    public ReactorNettyExitConsumerInterceptor(Lazy<TransactionMonitoringService> transactionMonitoringService,
                                          AsyncCorrelationADDRepository asyncCorrelationADDRepository,
                                          ThreadLocalManager threadLocalManager,
                                          NettyConfiguration nettyConfiguration,
                                          NettyV4Utils nettyV4Utils) {
        // Every dependency, including the lazily resolved transaction monitoring service, is
        // passed straight to the Netty 4 base class.
        super(transactionMonitoringService, asyncCorrelationADDRepository, threadLocalManager, nettyConfiguration, nettyV4Utils);
    }

    @Override
    protected boolean isServerSocket(Object payload, String className, String methodName) {
        // Returns false for every payload, class and method, so this check never classifies a call
        // intercepted here as a server socket.
        return false;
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
