package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.resolution;


public class LargeProfileBackendResolver
{
    /**
     * Always false, so re-resolution is never enabled.
     */
    public static boolean isReResolutionEnabled()
    {
        return false;
    }
}
