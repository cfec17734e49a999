package com.fenvetra.ee.agent.appagent.services.transactionmonitor.serviceendpoints;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IMatchPointPayload;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IMatchPointRuleMatcher;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IEntryPointDelegate;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ITransactionAcceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ITransactionMonitor;

/**
 * Resolves the service endpoint of an entry point call from one type's configuration, the match
 * payload and its rule matcher.
 */
public interface IServiceEndpointResolver
{

    ServiceEndpoint resolveServiceEndpoint(ServiceEndPointConfiguration sepConfiguration, IMatchPointPayload matchPointPayload, IMatchPointRuleMatcher ruleMatcher, IEntryPointDelegate entryPointDelegate, ITransactionAcceptor transactionAcceptor, ITransactionMonitor transactionMonitor, int transformationId);
}
