package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall;

/**
 * The forms the correlation header is sent in: the string header, the W3C baggage entry, or both.
 */
public enum CorrelationEntryHeaderType
{
    /**
     * Java fixes the ordinals by declaration order, so new constants go at the end to keep
     * existing ordinals.
     */
    STRING,
    BAGGAGE,
    BOTH
}
