package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * The time a transaction spent in named resources (thread pools, connection pools...), summed at
 * the end of the transaction for the component's resource metrics.
 */
public class ResourceUsageHolder
{
    /**
     * Guarded by this holder's monitor.
     */
    private final Map<String, Long> timeByResource = new HashMap<String, Long>();

    public synchronized void add(String resourceName, long time)
    {
        Long previous = timeByResource.get(resourceName);
        // Times for the same name add up: 5 then 7 gives 12.
        timeByResource.put(resourceName, previous == null ? time : previous + time);
    }

    public synchronized void addAll(Map<String, Long> times)
    {
        for (Map.Entry<String, Long> e : times.entrySet())
        {
            // add re-enters the monitor already held, so the whole map is added in one step.
            add(e.getKey(), e.getValue());
        }
    }

    public synchronized Map<String, Long> getTimeByResource()
    {
        // A snapshot: later adds do not change the map returned.
        return Collections.unmodifiableMap(new HashMap<String, Long>(timeByResource));
    }

    public synchronized boolean isEmpty()
    {
        return timeByResource.isEmpty();
    }
}
