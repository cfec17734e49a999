package com.fenvetra.ee.agent.configuration.spi;

import com.fenvetra.ee.agent.configuration.impl.AgentSchedulerThreadPoolExecutorFactory;
import com.fenvetra.ee.util.collections.bounded.BoundsPolicy;
import com.fenvetra.ee.util.collections.bounded.safety.ICustomAction;
import com.fenvetra.ee.util.javaspecific.scheduler.IAgentRunnableMeasurer;
import com.fenvetra.ee.util.logging.ILogger;
import com.fenvetra.ee.util.spi.IAgentScheduledExecutorService;
import com.fenvetra.ee.util.spi.IAgentScheduledThreadPoolExecutor;

/**
 * Owns the agent's thread pools: one per kind of work, created at start and shut down together.
 */
public interface IAgentSchedulerManager {

    void init(ILogger logger, AgentSchedulerThreadPoolExecutorFactory schedulerThreadPoolExecutorFactory);

    void initProxySchedulers(int asyncMsgThreadCount, int asyncReqThreadCount, int shutdownReqThreadCount, ILogger logger);

    void initProxyCoreScheduler(int reqThreadCount, ILogger logger, AgentSchedulerThreadPoolExecutorFactory schedulerThreadPoolExecutorFactory);

    void initSnapshotServiceSamplerPool(int samplerPoolSize, int maxSamplerTasksAllowed, BoundsPolicy policy,
                                        ICustomAction customAction, ILogger logger);

    void initSnapshotServiceSampleProcessorPool(int sampleProcessorPoolSize, int maxSampleProcessorTasksAllowed,
                                                BoundsPolicy policy, ICustomAction customAction, ILogger logger);

    void initBCITransformProcessor(int poolSize, ILogger logger);

    /**
     * Ends only the BCI transform pool; shutdownNow ends all of the pools together.
     */
    void terminateBCITransformProcessor();

    /**
     * Shuts every pool down at once; thread listeners hear of it through onShutdown.
     */
    void shutdownNow();

    /**
     * The listener hears of each thread the pools start and of their shutdown.
     */
    void addThreadListener(AgentThreadListener listener);

    IAgentScheduledExecutorService getTransientEventChannelScheduler();

    /**
     * Tells callers whether the global scheduler exists yet, before they ask
     * getAgentGlobalScheduler for it.
     */
    boolean isAgentGlobalSchedulerInitialized();

    IAgentScheduledThreadPoolExecutor getAgentGlobalScheduler();

    IAgentScheduledExecutorService getBtRegistration();

    IAgentScheduledExecutorService getAgentOutlierEvaluator();

    IAgentScheduledThreadPoolExecutor getSampler();

    IAgentScheduledThreadPoolExecutor getCoalescableScheduler();

    IAgentScheduledThreadPoolExecutor getBCITransformProcessor();

    IAgentScheduledThreadPoolExecutor getSampleProcessor();

    IAgentScheduledExecutorService getAgentHotspotScheduler();

    IAgentScheduledExecutorService getAgentMetricAggregator();

    IAgentScheduledExecutorService getAgentMetricReporter();

    IAgentScheduledExecutorService getTopBackendsProcessor();

    IAgentScheduledExecutorService getProxyAsyncMsgProcessor();

    IAgentScheduledExecutorService getProxyAsyncReqProcessor();

    IAgentScheduledExecutorService getProxyShutdownReqProcessor();

    IAgentScheduledExecutorService getProxyControlReqProcessor();

    /**
     * The pools report how long each of their tasks ran to this measurer, as ThreadPoolIdentifier
     * describes.
     */
    void setAgentRunnableMeasurer(IAgentRunnableMeasurer runnableMeasurer);

    IAgentRunnableMeasurer getAgentRunnableMeasurer();

    /**
     * @return a new pool for resolving the cloud instance id; the caller shuts it down
     */
    IAgentScheduledExecutorService createCloudInstanceIdGetterScheduler();

    IAgentScheduledThreadPoolExecutor getHostNameRequestScheduler();
}
