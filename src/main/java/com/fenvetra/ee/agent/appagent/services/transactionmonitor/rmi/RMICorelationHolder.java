/*
 * Holds correlation data per thread for RMI calls, reached through one shared instance. One slot
 * holds CorrelationHeaders and the other holds a string map set through setOtelHeaders.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.rmi;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CorrelationHeaders;

import java.util.Map;

public class RMICorelationHolder {

    private ThreadLocal<CorrelationHeaders> rmiCorelationHeader = new ThreadLocal<CorrelationHeaders>();

    private ThreadLocal<Map<String, String>> otelRmiCorrelationHeader = new ThreadLocal<Map<String, String>>();

    private static RMICorelationHolder rmiCorelationHolder = new RMICorelationHolder();

    private RMICorelationHolder()
    {

    }

    public static RMICorelationHolder getRMICorelationHolder()
    {

        return rmiCorelationHolder;
    }

    public void setHeaders(CorrelationHeaders headers)
    {
        rmiCorelationHeader.set(headers);
    }

    /**
     * Returns CorrelationHeaders.EMPTY instead of null when this thread has set nothing, so
     * callers need no null check.
     */
    public CorrelationHeaders getHeaders()
    {
        CorrelationHeaders correlationHeaders = rmiCorelationHeader.get();
        if (correlationHeaders != null)
        {
            return correlationHeaders;
        }
        else
        {
            return CorrelationHeaders.EMPTY;
        }
    }

    public void setOtelHeaders(Map<String, String> headerMap)
    {
        otelRmiCorrelationHeader.set(headerMap);
    }

    /**
     * Unlike getHeaders, this returns null when nothing was set on this thread.
     */
    public Map<String, String> getOtelHeaders()
    {
        Map<String, String> map = otelRmiCorrelationHeader.get();
        return map;
    }


    /**
     * Removes both slots for the current thread; without this, the values stay on the thread and
     * later work running on it would see them.
     */
    public void clear()
    {
        rmiCorelationHeader.remove();
        otelRmiCorrelationHeader.remove();
    }


}
