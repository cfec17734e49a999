package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall;

/**
 * A correlation header would grow past the configured maximum size; carries what was built so far
 * and the pair that did not fit.
 */
public class CorrelationHeaderOverSizedException extends Exception
{
    private final String headerSoFar;
    private final String rejectedPair;

    /**
     * TransactionCorrelator reads only the message and then sends the disabling header, so the
     * partial header is not sent from there.
     */
    public CorrelationHeaderOverSizedException(String headerSoFar, String rejectedPair)
    {
        super("Correlation header too large, cannot add [" + rejectedPair + "]");
        this.headerSoFar = headerSoFar;
        this.rejectedPair = rejectedPair;
    }

    public String getHeaderSoFar()
    {
        return headerSoFar;
    }

    public String getRejectedPair()
    {
        return rejectedPair;
    }
}
