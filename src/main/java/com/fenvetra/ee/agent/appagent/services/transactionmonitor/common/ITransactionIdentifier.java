package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ComponentLink;

import java.util.List;

/**
 * Identifies the transaction a segment belongs to: request guid, snapshot sequence and caller
 * chain.
 */
public interface ITransactionIdentifier
{
    String getRequestGuid();

    String getPrimarySnapshotSequenceString();

    List<ComponentLink> getCallerChain();

    /**
     * Returns either the request guid or the correlation header, so callers must accept both
     * forms.
     */
    String getRequestGuidOrCorrelationHeader();
}
