package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.api;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * The external call (started through the agent API) that is being started or ended on the
 * current thread, so that the backend resolver of the external call interceptor can read it.
 */
@Singleton
public class CustomExternalCallDelegate
{
    /**
     * Holds one marker per thread, set only around the begin and end of an exit call.
     */
    private final ThreadLocal<CustomExternalCallMarker> currentExternalCallMarker = new ThreadLocal<CustomExternalCallMarker>();

    @Inject
    public CustomExternalCallDelegate()
    {
    }

    public CustomExternalCallMarker getCurrentExternalCallMarker()
    {
        return currentExternalCallMarker.get();
    }

    public void setCurrentExternalCallMarker(CustomExternalCallMarker marker)
    {
        // Null removes the entry instead of storing null, so the thread keeps no map entry between
        // calls.
        if (marker == null)
        {
            currentExternalCallMarker.remove();
        }
        else
        {
            currentExternalCallMarker.set(marker);
        }
    }
}
