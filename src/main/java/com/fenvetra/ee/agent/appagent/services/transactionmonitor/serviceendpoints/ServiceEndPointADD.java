package com.fenvetra.ee.agent.appagent.services.transactionmonitor.serviceendpoints;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.spi.IErrorObject;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * One call of a service endpoint in progress on a thread: when it started and the errors reported
 * while it ran. Ended by the detector when the entry method returns.
 */
public class ServiceEndPointADD
{
    private final ServiceEndpoint serviceEndpoint;
    private final long startTime;
    /**
     * Errors and the end may come from other threads than the start, hence the atomic count and
     * the volatile fields.
     */
    private final AtomicInteger errorCount = new AtomicInteger();
    /**
     * A value of -1 means not ended yet.
     */
    private volatile long endTime = -1;
    private volatile boolean error;

    public ServiceEndPointADD(ServiceEndpoint serviceEndpoint)
    {
        this.serviceEndpoint = serviceEndpoint;
        this.startTime = System.currentTimeMillis();
    }

    public ServiceEndpoint getServiceEndpoint()
    {
        return serviceEndpoint;
    }

    public Long getAddID()
    {
        // This is null when there is no endpoint, and whatever the endpoint returns otherwise.
        return serviceEndpoint == null ? null : serviceEndpoint.getAddID();
    }

    public void reportServiceEndpointError(IErrorObject errorObject)
    {
        // A null error object is neither counted nor marks the call as failed.
        if (errorObject != null)
        {
            errorCount.incrementAndGet();
            error = true;
        }
    }

    public int getErrorCount()
    {
        return errorCount.get();
    }

    /**
     * Ends the call; error marks it as failed even without a reported error object.
     */
    public void end(boolean withError)
    {
        // Only the first end sets the time; later calls can still mark an error but never move the
        // end.
        if (endTime < 0)
        {
            endTime = System.currentTimeMillis();
        }
        if (withError)
        {
            error = true;
        }
    }

    public boolean isError()
    {
        return error;
    }

    /** The call's duration in ms, or the time so far while it runs. */
    public long getElapsedTime()
    {
        // A call started at 1000 and ended at 1250 gives 250. An unended one counts up to now.
        return (endTime < 0 ? System.currentTimeMillis() : endTime) - startTime;
    }

    @Override
    public String toString()
    {
        return "ServiceEndPointADD{" + serviceEndpoint + ", errors=" + errorCount + "}";
    }
}
