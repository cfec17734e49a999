package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

/**
 * Decides from an incoming correlation header whether transaction detection is to be turned off
 * for the request.
 */
public interface DisableHeaderInt
{
    /**
     * A true result turns detection off for the request.
     */
    boolean shouldDisableCorrelation(CorrelationHeader corHeader);
}
