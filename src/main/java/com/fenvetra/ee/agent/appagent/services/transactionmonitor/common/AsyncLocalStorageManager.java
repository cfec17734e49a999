package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Keeps, per thread, the exit call that is in progress, so that socket events seen on that thread
 * (network visibility) can be tied to the exit call that caused them. An exit interceptor sets
 * the call when it starts and clears it when it ends.
 */
@Singleton
public class AsyncLocalStorageManager
{
    /**
     * One value per thread. Threads started from this one do not inherit it.
     */
    private final ThreadLocal<CurrentExitCall> currentExitCall = new ThreadLocal<CurrentExitCall>();

    @Inject
    public AsyncLocalStorageManager()
    {
    }

    public void setCurrentExitCall(CurrentExitCall exitCall)
    {
        // Null removes the entry instead of storing null, the same as clearCurrentExitCall, so no
        // entry is left behind on pooled threads.
        if (exitCall == null)
        {
            currentExitCall.remove();
        }
        else
        {
            currentExitCall.set(exitCall);
        }
    }

    /**
     * @return the exit call in progress on this thread, or null
     */
    public CurrentExitCall getCurrentExitCall()
    {
        return currentExitCall.get();
    }

    public void clearCurrentExitCall()
    {
        currentExitCall.remove();
    }
}
