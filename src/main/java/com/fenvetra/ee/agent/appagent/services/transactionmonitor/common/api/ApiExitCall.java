package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.api;

import com.appdynamics.agent.api.ExitCall;

/**
 * An exit call started through the agent API: started when created, ended by {@link #end()}
 * (once; later calls do nothing), with the correlation header produced at its start. Errors
 * reported before the end are reported with it.
 */
public class ApiExitCall implements ExitCall
{
    /**
     * Reads and writes of ended and errorDetail happen under this object's lock, so only the first
     * end() reaches the delegate.
     */
    private final ApiTransactionDelegate delegate;
    private final CustomExternalCallMarker marker;
    private boolean ended;
    private String errorDetail;

    ApiExitCall(ApiTransactionDelegate delegate, CustomExternalCallMarker marker)
    {
        this.delegate = delegate;
        this.marker = marker;
    }

    @Override
    public String getCorrelationHeader()
    {
        String header = marker.getTransactionHeader();
        // Returns an empty string rather than null when no header was produced for this call.
        return header == null ? "" : header;
    }

    @Override
    public synchronized void end()
    {
        if (ended)
        {
            return;
        }
        ended = true;
        // The error flag comes from whether reportError ran. A null message still counts as an
        // error because it is stored as "error".
        delegate.endApiExitCall(marker, errorDetail != null, errorDetail);
    }

    @Override
    public synchronized void reportError(Throwable throwable)
    {
        reportError(throwable == null ? "error" : throwable.toString());
    }

    @Override
    public synchronized void reportError(String errorMessage)
    {
        // A later report replaces an earlier one, and only the last is sent at end. A report made
        // after end is kept but never sent.
        errorDetail = errorMessage == null ? "error" : errorMessage;
    }

    public synchronized boolean isEnded()
    {
        return ended;
    }

    CustomExternalCallMarker getMarker()
    {
        return marker;
    }

    @Override
    public String toString()
    {
        return "ApiExitCall{" + marker + (ended ? ", ended" : "") + "}";
    }
}
