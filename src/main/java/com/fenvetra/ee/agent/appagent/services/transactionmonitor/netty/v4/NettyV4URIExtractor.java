package com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.v4;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.HTTPHost;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AsyncExitCorrelationInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.URIExtractor;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * The URI that belongs to a Netty 4 channel. Netty's response carries no URI, so the
 * interceptors leave it on the channel: the entry interceptor tracks the request URI under the
 * channel, and the exit start interceptor tracks the target host of an outgoing call.
 */
@Singleton
public class NettyV4URIExtractor implements URIExtractor {

    private final TransactionMonitoringService transactionMonitoringService;

    @Inject
    public NettyV4URIExtractor(TransactionMonitoringService transactionMonitoringService) {
        this.transactionMonitoringService = transactionMonitoringService;
    }

    @Override
    public String getUri(IADLogger logger, Object channel) {
        // A null channel is logged at debug level. The other misses below stay silent until the
        // final lookup.
        if (channel == null) {
            logger.debug("Unable to get uri as channel is null.");
            return null;
        }
        TransactionMonitor txMonitor = transactionMonitoringService.getTransactionMonitorInstance();
        // This returns null without logging while the transaction monitor is not available.
        if (txMonitor == null) {
            return null;
        }
        // The entry side tracks a String URI and the exit side an HTTPHost. Any other tracked type
        // falls through to the async exit lookup.
        Object tracked = txMonitor.lookupObjectAcrossThreadsCorrelationInfo(channel);
        if (tracked instanceof String) {
            return (String) tracked;
        }
        if (tracked instanceof HTTPHost) {
            return ((HTTPHost) tracked).getDisplayURL();
        }
        // This is reached only when nothing usable was tracked directly. The async exit info
        // counts only if its context is an HTTPHost.
        AsyncExitCorrelationInfo info = txMonitor.lookupAsyncExitCorrelationInfo(channel);
        if (info != null && info.getContext() instanceof HTTPHost) {
            return ((HTTPHost) info.getContext()).getDisplayURL();
        }
        logger.debug("No uri tracked for channel " + channel);
        return null;
    }
}
