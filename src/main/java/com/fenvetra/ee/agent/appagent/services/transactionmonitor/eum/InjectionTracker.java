package com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Counts the browser agent scripts injected into pages (headers and footers) and the pages where
 * injection was skipped.
 */
public class InjectionTracker
{
    /**
     * Atomic because request threads count concurrently; the counts only grow.
     */
    private final AtomicLong headersInjected = new AtomicLong();
    private final AtomicLong footersInjected = new AtomicLong();
    private final AtomicLong skipped = new AtomicLong();

    public void headerInjected()
    {
        headersInjected.incrementAndGet();
    }

    public void footerInjected()
    {
        footersInjected.incrementAndGet();
    }

    public void injectionSkipped()
    {
        skipped.incrementAndGet();
    }

    public long getHeadersInjected()
    {
        return headersInjected.get();
    }

    public long getFootersInjected()
    {
        return footersInjected.get();
    }

    public long getSkipped()
    {
        return skipped.get();
    }
}
