/*
 * Runs when an instrumented Netty 4 method taking a context and an error argument ends. It
 * finishes the async transaction tied to that call's channel and then reports the error.
 * onMethodEndTracked resolves the channel from the first argument, drops its cross-thread
 * correlation info, delegates to the inherited completion logic, and only then reports the second
 * argument when controller communication is active. Nothing is done while NettyConfiguration
 * reports Netty support as disabled.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.v4;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AAsyncContextCompletionInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AsyncPayloadContextMap;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AsyncTransactionUtil;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.ErrorObjectFactory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.NettyConfiguration;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class NettyV4AsyncEntryCompletionErrorInterceptor extends AAsyncContextCompletionInterceptor {
    private static final String INTERCEPTOR = "NettyV4AsyncEntryCompletionErrorInterceptor";
    private static final String NAME = "com.fenvetra.NettyV4AsyncEntryCompletionErrorInterceptor";
    private static final String DESC = "entry.netty.v4.http.NettyV4AsyncEntryCompletionErrorInterceptor";
    /**
     * Ordinal of this interceptor in the fast interceptor registry, returned by getInterceptorId.
     */
    private static final int ID = FastInterceptorClassRegistry.Id.NettyV4AsyncEntryCompletionErrorInterceptor.ordinal();
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.netty.v4.com.singularity.NettyV4AsyncEntryCompletionErrorInterceptor");
    private final NettyV4Utils nettyV4Utils;
    private final NettyConfiguration nettyConfiguration;
    private final TransactionMonitor transactionMonitor;

    @Inject
    public NettyV4AsyncEntryCompletionErrorInterceptor(AsyncPayloadContextMap asyncPayloadContextMap, AsyncTransactionUtil transactionUtil, NettyV4Utils nettyV4Utils, NettyConfiguration nettyConfiguration, ATEPConstructorArgs args) {
        super(asyncPayloadContextMap, transactionUtil);
        this.nettyV4Utils = nettyV4Utils;
        this.nettyConfiguration = nettyConfiguration;
        // Only the TransactionMonitor is kept from the constructor args.
        this.transactionMonitor = args.getTransactionMonitor();
    }

    @Override
    public void onMethodEndTracked(Object state, Object invokedObject, String className, String methodName, Object[] paramValues, Throwable thrownException, Object returnValue, int transformationId) {
        if (!this.nettyConfiguration.isEnabled()) {
            logger.trace("Returning as Netty configuration is disabled");
            return;
        }
        // Correlation info is removed before the inherited completion runs. A null channel skips
        // the removal, but completion and error reporting still proceed.
        Object channel = getPayload(invokedObject, paramValues);
        if (channel != null) {
            this.transactionMonitor.removeObjectAcrossThreadsCorrelationInfo(channel);
        } else {
            logger.debug("Unable to clear the stashed URI as channel is null.");
        }
        super.onMethodEndTracked(state, invokedObject, className, methodName, paramValues, thrownException, returnValue, transformationId);
        // Errors are reported only while controller communication is active; paramValues[1] is
        // read only on that path.
        if (!this.transactionMonitor.getConfigChannel().isControllerCommunicationActive()) {
            logger.trace("Returning due to failure in retrieving configChannel for reporting error");
        } else if (paramValues[1] != null) {
            // The same argument feeds both reports. reportError gets an error object built with a
            // null second argument and -1L. reportSpanError gets the argument as a Throwable, or
            // null if it is not one, together with the current transaction.
            this.transactionMonitor.getErrorMonitor().reportError(ErrorObjectFactory.getErrorObject(paramValues[1], null, Long.valueOf(-1L)));
            this.transactionMonitor.getErrorMonitor().reportSpanError(paramValues[1] instanceof Throwable ? (Throwable) paramValues[1] : null, this.transactionMonitor.getCurrentTransaction());
        } else {
            logger.debug("Not reporting the error as exception is null.");
        }
    }

    @Override
    public boolean shouldCallOnMethodEnd() {
        // Returning true asks for onMethodEndTracked to be called for tracked calls.
        return true;
    }

    @Override
    protected Object getPayload(Object invokedObject, Object[] paramValues) {
        // paramValues[0] is taken as the ChannelHandlerContext, and the channel is read from it
        // through NettyV4Utils. The method expects at least one parameter, and the end hook also
        // reads a second one.
        if (paramValues[0] == null) {
            logger.debug("ChannelHandlerContext object is null.");
            return null;
        }
        return this.nettyV4Utils.getChannelFromCtx(logger, paramValues[0]);
    }

    public int getInterceptorId() {
        return ID;
    }

    @Override
    public String getName() {
        return NAME;
    }

    public String getDescription() {
        return DESC;
    }
}
