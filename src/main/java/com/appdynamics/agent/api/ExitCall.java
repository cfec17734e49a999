package com.appdynamics.agent.api;

/**
 * An exit call started through the agent API: a call this application makes to another tier or
 * backend, timed from its start until {@link #end()}.
 */
public interface ExitCall
{
    /**
     * @return the header value to pass to the called tier so that it continues this business
     * transaction, or an empty string when there is none
     */
    String getCorrelationHeader();

    /**
     * Ends the exit call and reports its time.
     */
    void end();

    /**
     * Records an error for this exit call.
     */
    void reportError(Throwable throwable);

    /**
     * Records an error, given as a message, for this exit call.
     */
    void reportError(String errorMessage);
}
