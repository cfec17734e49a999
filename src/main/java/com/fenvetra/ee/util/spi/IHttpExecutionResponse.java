package com.fenvetra.ee.util.spi;

/**
 * The outcome of an HTTP request to the controller. A request that failed before an answer came
 * back (connection refused, timeout, or held back by the connection limit) has
 * {@link #isExceptionHappened()} true and no status.
 */
public interface IHttpExecutionResponse {

    /**
     * Check this first. When it is true the status is 0 and there is no body.
     * isConnectionLimitActive then separates a held-back request from a failed one.
     */
    boolean isExceptionHappened();

    /** What went wrong, for a failed request; null otherwise. */
    String getExceptionMessage();

    /** The HTTP status code; 0 when no answer came back. */
    int getStatusCode();

    /** Whether an answer came back with a status outside 200-299. */
    boolean isStatusNotOk();

    /** The answer's body; null when there was none. */
    String getResponseBody();

    /** Whether the request was held back because of too many consecutive connection errors. */
    boolean isConnectionLimitActive();
}
