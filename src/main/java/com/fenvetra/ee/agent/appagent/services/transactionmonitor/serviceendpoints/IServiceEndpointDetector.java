package com.fenvetra.ee.agent.appagent.services.transactionmonitor.serviceendpoints;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATransactionAcceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IMatchPointPayload;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IMatchPointRuleMatcher;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IEntryPointDelegate;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ITransactionMonitor;

/**
 * Finds, registers and ends the service endpoint calls of entry points.
 */
public interface IServiceEndpointDetector
{
    ServiceEndPointADD identifyEntryServiceEndPoint(IBTContext btContext, ICurrentTransactionContext ctc, Object invokedObject,
                                                    String className, String methodName, Object[] paramValues, int transformationId,
                                                    ITransactionMonitor transactionMonitor, IEntryPointDelegate entryPointDelegate,
                                                    ATransactionAcceptor acceptor, IMatchPointRuleMatcher ruleMatcher,
                                                    IMatchPointPayload payload);

    /**
     * This only asks whether the thread has reached its per-thread endpoint limit; it neither
     * registers nor changes anything.
     */
    boolean isMaxServiceEndpointPerThreadReached(IBTContext btContext);

    ServiceEndPointADD register(IBTContext btContext, ICurrentTransactionContext ctc, TransactionMonitor transactionMonitor,
                                ServiceEndpoint sep);

    /**
     * No endpoint is passed in, so the implementation has to know which call to end. The flag
     * marks that call as failed.
     */
    void endServiceEndpoint(boolean error);
}
