package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.util.string.StringOperations;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Reads the "notxdetect" flag of a correlation header: an upstream tier that disabled detection
 * for the request asks this tier not to start a transaction for it either.
 */
@Singleton
public class DisablingHeaderReader implements DisableHeaderInt
{
    @Inject
    public DisablingHeaderReader()
    {
    }

    @Override
    public boolean shouldDisableCorrelation(CorrelationHeader corHeader)
    {
        // A null header, a missing flag or a value that does not parse as a boolean all give
        // false, so detection stays on.
        return corHeader != null
                && StringOperations.safeParseBoolean(corHeader.getHeader(CorrelationHeader.DISABLE_TRANSACTION_DETECTION_HEADER), false);
    }
}
