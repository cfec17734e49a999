package com.fenvetra.ee.agent.appagent.kernel.selfservice;

import com.fenvetra.ee.agent.appagent.kernel.JavaAgent;
import com.fenvetra.ee.agent.configuration.spi.IAgentSchedulerManager;
import com.fenvetra.ee.agent.resolver.ISelfServiceNameProvider;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.util.javaspecific.threads.IAgentRunnable;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.IAgentScheduledFuture;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * When the node names itself and its names were not complete at start, tries again every
 * {@value #RETRY_SECONDS} seconds until they are.
 */
@Singleton
public class SelfServiceNameManager implements IAgentRunnable {

    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.selfservice.SelfServiceNameManager");

    public static final int RETRY_SECONDS = 30;

    private final ISelfServiceNameProvider provider;
    /**
     * Non-null only while retries are scheduled; it is read and cleared under this object's lock.
     */
    private IAgentScheduledFuture future;

    @Inject
    public SelfServiceNameManager(IAgentSchedulerManager schedulerManager) {
        // Without a running JavaAgent or a resolver, provider stays null and no retry is
        // scheduled.
        JavaAgent agent = JavaAgent.getInstance();
        this.provider = agent == null ? null : agent.getSelfServiceNameResolver();
        // Retries start only when names are still missing at construction. The first retry comes
        // after 30 s, and each later one 30 s after the previous run ends.
        if (provider != null && provider.shouldRegistrationBeDeferred()) {
            future = schedulerManager.getAgentGlobalScheduler().scheduleWithFixedDelay(this, RETRY_SECONDS, RETRY_SECONDS,
                    AgentTimeUnit.SECONDS);
        }
    }

    @Override
    public synchronized void run() {
        // Needs a non-null provider, which holds when the schedule set up in the constructor calls
        // this.
        provider.resolveNames();
        if (!provider.shouldRegistrationBeDeferred()) {
            logger.info("Node names resolved: " + provider.getApplicationName() + ", " + provider.getApplicationComponentName()
                    + ", " + provider.getApplicationComponentNodeName());
            if (future != null) {
                // Stops the retries once every name is present; isResolving turns false after
                // this.
                future.cancel(false);
                future = null;
            }
        }
    }

    /**
     * @return true while the names are still being resolved
     */
    public synchronized boolean isResolving() {
        return future != null;
    }
}
