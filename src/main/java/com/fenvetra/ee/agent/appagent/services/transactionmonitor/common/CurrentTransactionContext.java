package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.segment.LocalSegmentContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.AgentBusinessTransaction;

/**
 * The context of a whole request of a business transaction that this node tracks on behalf of
 * another runtime (the proxy): it is its own original context, not a segment continuing another
 * context of this JVM. Callers set the caller chain and correlation as the request reports them.
 */
public class CurrentTransactionContext extends LocalSegmentContext
{
    public CurrentTransactionContext(AgentBusinessTransaction agentBT)
    {
        // The second constructor argument is null, so this context is built from the business
        // transaction alone.
        super(agentBT, null);
    }
}
