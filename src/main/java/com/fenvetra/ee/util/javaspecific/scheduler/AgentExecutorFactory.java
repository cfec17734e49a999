package com.fenvetra.ee.util.javaspecific.scheduler;

import com.fenvetra.ee.agent.util.io.Console;
import com.fenvetra.ee.util.collections.bounded.BoundsPolicy;
import com.fenvetra.ee.util.collections.bounded.safety.ICustomAction;
import com.fenvetra.ee.util.javaspecific.atomic.AgentAtomicLongImpl;
import com.fenvetra.ee.util.logging.ILogger;
import com.fenvetra.ee.util.spi.IAgentAtomicLong;
import com.fenvetra.ee.util.spi.IAgentScheduledThreadPoolExecutor;

import java.util.concurrent.ThreadFactory;

public class AgentExecutorFactory
{
    /**
     * Volatile so that pool threads polling in beforeExecute see a resume without extra locking.
     */
    private volatile boolean pauseExecutions = false;

    /**
     * Sleep interval in milliseconds between checks while paused; starts at 100.
     */
    private IAgentAtomicLong sleepTimeDuringPause = new AgentAtomicLongImpl(100);

    public IAgentScheduledThreadPoolExecutor newScheduledThreadPool(int coreSize, ThreadFactory threadFactory, ILogger logger)
    {
        return toIAgentScheduledThreadPoolExecutor(createADScheduledThreadPoolExecutor(coreSize, threadFactory), logger);
    }

    public IAgentScheduledThreadPoolExecutor newScheduledThreadPool(int coreSize, ILogger logger)
    {
        return toIAgentScheduledThreadPoolExecutor(createADScheduledThreadPoolExecutor(coreSize), logger);
    }

    public IAgentScheduledThreadPoolExecutor newScheduledThreadPool(int coreSize, int maxPending, BoundsPolicy full, ICustomAction custom, ThreadFactory th, ILogger logger)
    {
        return toIAgentScheduledThreadPoolExecutor(createADScheduledThreadPoolExecutor(coreSize, maxPending, full, custom, th), logger);
    }

    /**
     * Built directly rather than through the pausing subclass, so pauseExecutions never holds back
     * its tasks.
     */
    public IAgentScheduledThreadPoolExecutor newNonPausedScheduledThreadPool(int coreSize, ThreadFactory threadFactory, ILogger logger)
    {
        // only difference is that the executor does not honour pauseExecutions
        return toIAgentScheduledThreadPoolExecutor(new ADScheduledThreadPoolExecutor(coreSize, threadFactory), logger);
    }

    public IAgentScheduledThreadPoolExecutor newScheduledThreadPool(int coreSize)
    {
        // Local variable of type ILogger picks the ILogger overload instead of the ThreadFactory
        // one, which a bare null would make ambiguous.
        ILogger logger = null;
        return newScheduledThreadPool(coreSize, logger);
    }

    public IAgentScheduledThreadPoolExecutor newScheduledThreadPool(int coreSize, ThreadFactory threadFactory)
    {
        ILogger logger = null;
        return newScheduledThreadPool(coreSize, threadFactory, logger);
    }

   /*****************************************************************
    * Methods needed to pause/resume execution on all scheduled     *
    * thread pool executors created by this AgentExecutorFactory    *
    ****************************************************************/

    /**
     * Allows for the global pausing of execution of all tasks on the pausable pools created
     * by this factory.  Each task about to run sleeps the given time repeatedly until
     * {@link #resumeExecutions()} is called.
     */
    @Deprecated
    public void pauseExecutions(int timeToSleepInMilliSeconds)
    {
        // The flag is set before the interval, so a thread can briefly sleep with the previous
        // interval.
        pauseExecutions = true;
        // just sets the counter but it is the responsibility of the specific running
        //    thread to wait on it in a polling fashion
        sleepTimeDuringPause.set(timeToSleepInMilliSeconds);
    }

    @Deprecated
    public void resumeExecutions()
    {
        // Paused tasks see this only after their current sleep ends, so resuming can lag by up to
        // one interval.
        pauseExecutions = false;
    }

   /*****************************************************************
    * Methods which need to create the acutal ScheduledThreadPools. *
    ****************************************************************/
    private ADScheduledThreadPoolExecutor createADScheduledThreadPoolExecutor(int corePoolSize)
    {
        ADScheduledThreadPoolExecutor agentScheduledThreadPoolExecutorImpl = new PausedExecutionScheduledThreadPoolExecutor(corePoolSize);
        return agentScheduledThreadPoolExecutorImpl;
    }

    private ADScheduledThreadPoolExecutor createADScheduledThreadPoolExecutor(int corePoolSize, ThreadFactory threadFactory)
    {
        ADScheduledThreadPoolExecutor agentScheduledThreadPoolExecutorImpl = new PausedExecutionScheduledThreadPoolExecutor(corePoolSize, threadFactory);
        return agentScheduledThreadPoolExecutorImpl;
    }

    private ADScheduledThreadPoolExecutor createADScheduledThreadPoolExecutor(int corePoolSize, int maxTasksAllowed, BoundsPolicy boundsPolicy, ICustomAction customAction, ThreadFactory threadFactory)
    {
        ADScheduledThreadPoolExecutor agentScheduledThreadPoolExecutorImpl = new PausedExecutionScheduledThreadPoolExecutor(corePoolSize, maxTasksAllowed, boundsPolicy,
                customAction, threadFactory);
        return agentScheduledThreadPoolExecutorImpl;
    }
   /*****************************************************************
    * Utility methods to wrap ADScheduledThreadPoolExecutor objects *
    * with IAgent*.                                                 *
    ****************************************************************/
    private IAgentScheduledThreadPoolExecutor toIAgentScheduledThreadPoolExecutor(ADScheduledThreadPoolExecutor agentScheduledThreadPoolExecutorImpl, ILogger logger)
    {
        IAgentScheduledThreadPoolExecutor agentScheduledThreadPoolExecutor = new AgentScheduledThreadPoolExecutorImpl(agentScheduledThreadPoolExecutorImpl, logger);
        return agentScheduledThreadPoolExecutor;
    }

    /**
     * Executor that holds back each task while executions are paused on the outer factory.
     */
    private class PausedExecutionScheduledThreadPoolExecutor extends ADScheduledThreadPoolExecutor
    {
        public PausedExecutionScheduledThreadPoolExecutor(int corePoolSize)
        {
            super(corePoolSize);
        }

        public PausedExecutionScheduledThreadPoolExecutor(int corePoolSize, ThreadFactory threadFactory)
        {
            super(corePoolSize, threadFactory);
        }

        public PausedExecutionScheduledThreadPoolExecutor(int corePoolSize, int maxTasksAllowed, BoundsPolicy boundsPolicy,
                ICustomAction customAction, ThreadFactory threadFactory)
        {
            super(corePoolSize, maxTasksAllowed, boundsPolicy, customAction, threadFactory);
        }

        /**
         * Override {@link ADScheduledThreadPoolExecutor#beforeExecute(Thread, Runnable)}
         * will call before the task runnable code is called, basically all our agent code can use these various places to
         * throttle or otherwise control behavior.
         */
        @Override
        protected void beforeExecute(Thread t, Runnable r)
        {
            // PauseExecutions on the Outer class can be called to cause all tasks to sleep() a specific time as
            //    directed.  This allows very large tasks to be broken into pieces that will not consume all possible cpu
            while (pauseExecutions)
            {
                // An interrupt is printed and swallowed and the loop keeps waiting, so
                // interrupting a pool thread does not end a pause; the interrupt status stays
                // cleared.
                try
                {
                    // defaults to 100 milliseconds
                    //NOTE : if users set this value as 0, this will suffer "busy-waiting" (cpu-intensive wait).
                    Thread.sleep(sleepTimeDuringPause.get());
                }
                catch (InterruptedException e)
                {
                    e.printStackTrace(Console.out());
                }
            }
            // Tracking happens only after the pause ends, right before the task would run.
            if(ExecutionTracker.ENABLED){
            	ExecutionTracker.track(r);
            }
            super.beforeExecute(t, r);
        }
    }
}
