package com.fenvetra.ee.util.httpclient;

import com.fenvetra.ee.util.spi.IHttpExecutionResponse;

/**
 * The outcome of a request made by {@link SimpleHttpClientWrapper}.
 */
public class HttpExecutionResponse implements IHttpExecutionResponse {

    private final int statusCode;
    private final String statusMessage;
    private final String responseBody;
    private final boolean exceptionHappened;
    private final String exceptionMessage;
    private final boolean connectionLimitActive;

    private HttpExecutionResponse(int statusCode, String statusMessage, String responseBody, boolean exceptionHappened,
                                  String exceptionMessage, boolean connectionLimitActive) {
        this.statusCode = statusCode;
        this.statusMessage = statusMessage;
        this.responseBody = responseBody;
        this.exceptionHappened = exceptionHappened;
        this.exceptionMessage = exceptionMessage;
        this.connectionLimitActive = connectionLimitActive;
    }

    /** An answer that came back. */
    public static HttpExecutionResponse answered(int statusCode, String statusMessage, String responseBody) {
        // Only 2xx counts as success. Any other status gets a message such as "HTTP 404 Not
        // Found", though exceptionHappened stays false.
        return new HttpExecutionResponse(statusCode, statusMessage, responseBody, false,
                statusCode >= 200 && statusCode < 300 ? null : "HTTP " + statusCode + " " + statusMessage, false);
    }

    /** A request that failed without an answer. */
    public static HttpExecutionResponse failed(String exceptionMessage) {
        // Status 0 marks that no answer arrived.
        return new HttpExecutionResponse(0, null, null, true, exceptionMessage, false);
    }

    /** A request held back because of too many consecutive connection errors. */
    public static HttpExecutionResponse connectionLimitActive(String message) {
        // Also flagged as an exception, so callers that check only isExceptionHappened treat it as
        // a failure.
        return new HttpExecutionResponse(0, null, null, true, message, true);
    }

    public boolean isExceptionHappened() {
        return exceptionHappened;
    }

    public String getExceptionMessage() {
        return exceptionMessage;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getStatusMessage() {
        return statusMessage;
    }

    public boolean isStatusNotOk() {
        // False for requests that got no answer, whose status is 0. Those show up through
        // isExceptionHappened instead.
        return !exceptionHappened && (statusCode < 200 || statusCode >= 300);
    }

    public String getResponseBody() {
        return responseBody;
    }

    public boolean isConnectionLimitActive() {
        return connectionLimitActive;
    }

    @Override
    public String toString() {
        return exceptionHappened ? "HttpExecutionResponse[failed: " + exceptionMessage + "]"
                : "HttpExecutionResponse[" + statusCode + " " + statusMessage + "]";
    }
}
