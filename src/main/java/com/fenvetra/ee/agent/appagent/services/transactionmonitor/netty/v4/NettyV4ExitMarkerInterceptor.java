package com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.v4;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.ThreadLocalManager;
import com.fenvetra.ee.agent.appagent.services.bciengine.AFastTrackedMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.HTTPCurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.NettyConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * On the pipeline head's write, the last outbound step before the socket: when the write is part
 * of an HTTP exit call, the call's target host is left on the channel, so that the status code
 * and failures later seen on the channel are reported against that host's URL.
 */
@Singleton
public class NettyV4ExitMarkerInterceptor extends AFastTrackedMethodInterceptor {
    private static final String INTERCEPTOR = "NettyV4ExitMarkerInterceptor";
    private static final String NAME = "com.fenvetra." + INTERCEPTOR;
    private static final String DESC = "exit.netty.v4.http." + INTERCEPTOR;
    private static final int ID = FastInterceptorClassRegistry.Id.NettyV4ExitMarkerInterceptor.ordinal();
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.netty.v4." + INTERCEPTOR);

    private final NettyConfiguration nettyConfiguration;
    private final NettyV4Utils nettyV4Utils;
    private final ThreadLocalManager threadLocalManager;

    @Inject
    public NettyV4ExitMarkerInterceptor(NettyConfiguration nettyConfiguration, NettyV4Utils nettyV4Utils, ThreadLocalManager threadLocalManager) {
        this.nettyConfiguration = nettyConfiguration;
        this.nettyV4Utils = nettyV4Utils;
        this.threadLocalManager = threadLocalManager;
    }

    @Override
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues, int transformationId) {
        // The first argument is required because the channel is read from it.
        if (!nettyConfiguration.isEnabled() || paramValues == null || paramValues.length == 0) {
            return null;
        }
        // The exit call is reached through the thread's BT context. A missing link at any step
        // returns early.
        IBTContext btContext = threadLocalManager.heavyDutyExtractOrCreateBTContext();
        ICurrentTransactionContext ctc = btContext == null ? null : btContext.getCurrentTransaction();
        CurrentExitCall exitCall = ctc == null ? null : ctc.getCurrentExitCall();
        // instanceof is false for null too, so a write outside any exit call, or in a non-HTTP
        // one, leaves the channel untouched.
        if (!(exitCall instanceof HTTPCurrentExitCall)) {
            return null;
        }
        // The head context's first argument is the channel handler context of the write.
        Object channel = nettyV4Utils.getChannelFromCtx(logger, paramValues[0]);
        // The transaction monitor is looked up statically on each call and may still be null.
        TransactionMonitor txMonitor = TransactionMonitoringService.getTransactionMonitor();
        if (channel != null && txMonitor != null) {
            // This is keyed by the channel object. NettyV4URIExtractor reads it back as an
            // HTTPHost and uses its display URL.
            txMonitor.trackObjectAcrossThreadsCorrelationInfo(channel, ((HTTPCurrentExitCall) exitCall).getHttpHost());
        }
        // This always returns null. The end callback receives no state and does nothing.
        return null;
    }

    @Override
    public void onMethodEndTracked(Object state, Object invokedObject, String className, String methodName, Object[] paramValues,
                                   Throwable thrownException, Object returnValue, int transformationId) {
    }

    @Override
    public boolean shouldPassParamsToOnMethodBegin() {
        // This must stay true, because the begin callback reads the channel handler context from
        // paramValues[0].
        return true;
    }

    public int getInterceptorId() {
        return ID;
    }

    public String getName() {
        return NAME;
    }

    public String getDescription() {
        return DESC;
    }
}
