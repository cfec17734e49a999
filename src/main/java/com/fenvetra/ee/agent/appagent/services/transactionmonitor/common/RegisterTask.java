package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.util.javaspecific.threads.IAgentRunnable;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

/**
 * Scheduled task that sends the business transactions discovered since the last run to the
 * controller. A failure is logged and the task keeps its schedule.
 */
public class RegisterTask implements IAgentRunnable
{
    private final BusinessTransactionRegistry registry;
    private final IADLogger logger;

    public RegisterTask(BusinessTransactionRegistry registry, IADLogger logger)
    {
        this.registry = registry;
        this.logger = logger;
    }

    @Override
    public void run()
    {
        // Catching Throwable, Errors included, keeps the task on its schedule after a failure.
        try
        {
            registry.registerTransactions();
        }
        catch (Throwable t)
        {
            // With a null logger the failure passes unrecorded.
            if (logger != null)
            {
                logger.error("Business transaction registration failed", t);
            }
        }
    }
}
