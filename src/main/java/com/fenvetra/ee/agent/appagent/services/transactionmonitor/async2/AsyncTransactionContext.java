package com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.RequestCookie;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A transaction that went on asynchronously after its entry method returned: its context, the
 * object that stands for the request until it completes (a response, channel or exchange), the
 * headers and cookies still to be written on the response, and whether it has completed.
 */
public class AsyncTransactionContext
{
    private final ICurrentTransactionContext ctc;
    private final Object payload;
    private final long startTime;
    private final AtomicBoolean completed = new AtomicBoolean(false);
    private final Map<String, String> responseHeaders = new LinkedHashMap<String, String>();
    private final Map<String, RequestCookie> responseCookies = new LinkedHashMap<String, RequestCookie>();

    public AsyncTransactionContext(ICurrentTransactionContext ctc, Object payload)
    {
        this.ctc = ctc;
        this.payload = payload;
        // Wall-clock time of registration; AsyncPayloadContextMap drops the smallest first when
        // full.
        this.startTime = System.currentTimeMillis();
    }

    public ICurrentTransactionContext getCtc()
    {
        return ctc;
    }

    public Object getPayload()
    {
        return payload;
    }

    public long getStartTime()
    {
        return startTime;
    }

    public boolean isCompleted()
    {
        return completed.get();
    }

    /**
     * Marks the transaction completed; true only for the first call.
     */
    public boolean markCompleted()
    {
        // Completion paths can race on different threads, and only the one that flips the flag
        // proceeds.
        return completed.compareAndSet(false, true);
    }

    /**
     * Synchronized with the getters so a header added while another thread copies the map is not
     * lost mid-copy.
     */
    public synchronized void addResponseHeader(String name, String value)
    {
        responseHeaders.put(name, value);
    }

    public synchronized void addResponseCookie(String name, RequestCookie cookie)
    {
        responseCookies.put(name, cookie);
    }

    /**
     * Returns a copy, so callers can iterate while other threads keep adding.
     */
    public synchronized Map<String, String> getResponseHeaders()
    {
        return new LinkedHashMap<String, String>(responseHeaders);
    }

    public synchronized Map<String, RequestCookie> getResponseCookies()
    {
        return new LinkedHashMap<String, RequestCookie>(responseCookies);
    }
}
