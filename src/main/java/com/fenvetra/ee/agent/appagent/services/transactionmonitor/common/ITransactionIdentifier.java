package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;


public interface ITransactionIdentifier
{
    Object getRequestGuid();

    Object getPrimarySnapshotSequenceString();

    Object getCallerChain();

    String getRequestGuidOrCorrelationHeader();
}
