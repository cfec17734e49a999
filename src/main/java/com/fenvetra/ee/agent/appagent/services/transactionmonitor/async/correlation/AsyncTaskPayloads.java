package com.fenvetra.ee.agent.appagent.services.transactionmonitor.async.correlation;

import java.util.concurrent.Callable;

/**
 * Finds the task among an intercepted call's objects.
 */
final class AsyncTaskPayloads
{
    private AsyncTaskPayloads()
    {
    }

    /**
     * The first Runnable or Callable argument, else the invoked object.
     */
    static Object firstTask(Object invokedObject, Object[] paramValues)
    {
        if (paramValues != null)
        {
            // Arguments are checked in order and the first match wins. Null entries never match.
            for (Object param : paramValues)
            {
                if (param instanceof Runnable || param instanceof Callable)
                {
                    return param;
                }
            }
        }
        // The receiver is also returned for null or empty arguments.
        return invokedObject;
    }
}
