package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Holds how many frames of the root cause an error's key and summary take into account, as the
 * error configuration sets it.
 */
@Singleton
public class StackTraceHelper
{
    public static final int DEFAULT_MAX_FRAMES_IN_ROOT_CAUSE = 5;

    /**
     * Static although set through the singleton, so all static callers share one value. Volatile
     * so a new value is seen by other threads.
     */
    private static volatile int maxFramesInRootCause = DEFAULT_MAX_FRAMES_IN_ROOT_CAUSE;

    @Inject
    public StackTraceHelper()
    {
    }

    public void setMaxFramesInRootCause(int maxFrames)
    {
        // A configuration without the value sends 0; the default is kept then.
        maxFramesInRootCause = maxFrames > 0 ? maxFrames : DEFAULT_MAX_FRAMES_IN_ROOT_CAUSE;
    }

    public static int getMaxFramesInRootCause()
    {
        return maxFramesInRootCause;
    }

    /**
     * @return the innermost cause of t (t itself when it has none)
     */
    public static Throwable getRootCause(Throwable t)
    {
        Throwable root = t;
        int guard = 0;
        // The guard ends the walk after 100 steps, so a cycle such as A→B→A returns a throwable
        // inside the cycle instead of looping. A self-cause stops at once.
        while (root != null && root.getCause() != null && root.getCause() != root && guard++ < 100)
        {
            root = root.getCause();
        }
        return root;
    }

    /**
     * The first frames of the root cause, joined with ", "; empty when it has no frames.
     */
    public static String getRootCauseFrames(Throwable t)
    {
        Throwable root = getRootCause(t);
        // A null throwable gives "".
        if (root == null)
        {
            return "";
        }
        StackTraceElement[] frames = root.getStackTrace();
        StringBuilder sb = new StringBuilder();
        // Frames start at the top of the stack. For example, 12 frames with a limit of 5 give the
        // five innermost calls.
        int n = frames == null ? 0 : Math.min(frames.length, maxFramesInRootCause);
        for (int i = 0; i < n; i++)
        {
            if (i > 0)
            {
                sb.append(", ");
            }
            sb.append(frames[i]);
        }
        return sb.toString();
    }
}
