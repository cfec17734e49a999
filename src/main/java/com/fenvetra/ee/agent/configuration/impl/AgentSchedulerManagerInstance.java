/*
 * Builds and holds the agent's named scheduled executors, all made through
 * AgentSchedulerThreadPoolExecutorFactory, and hands them out through getters that throw
 * IllegalStateException until the matching init method has filled the field. init creates the core
 * pools, while initProxyCoreScheduler, initProxySchedulers, the snapshot-service init methods and
 * initBCITransformProcessor add further pools on demand. Several roles share one executor:
 * btRegistration and outlierEvaluator point at the global pool, and metricAggregator at the metric
 * reporter. Every pool gets the same listener list and this object as its measurer provider.
 * shutdownNow stops most pools, clears their fields and only then notifies listeners.
 */
package com.fenvetra.ee.agent.configuration.impl;

import com.fenvetra.ee.agent.configuration.spi.AgentThreadListener;
import com.fenvetra.ee.agent.configuration.spi.IAgentSchedulerManager;
import com.fenvetra.ee.util.collections.CollectionHelper;
import com.fenvetra.ee.util.collections.bounded.BoundsPolicy;
import com.fenvetra.ee.util.collections.bounded.safety.ICustomAction;
import com.fenvetra.ee.util.javaspecific.scheduler.IAgentRunnableMeasurer;
import com.fenvetra.ee.util.logging.ILogger;
import com.fenvetra.ee.util.spi.IAgentScheduledExecutorService;
import com.fenvetra.ee.util.spi.IAgentScheduledThreadPoolExecutor;

import java.util.List;

/**
 * Implementation of IAgentSchedulerManager
 */
public class AgentSchedulerManagerInstance extends ThreadPoolIdentifier implements IAgentSchedulerManager {

    /**
     * Set by init or initProxyCoreScheduler; both createScheduler overloads dereference it, so one
     * of those two must run before any other init method.
     */
    private AgentSchedulerThreadPoolExecutorFactory schedulerThreadPoolExecutorFactory;
    private IAgentScheduledThreadPoolExecutor globalScheduler;
    /**
     * After init this is the same executor as globalScheduler, not a separate pool.
     */
    private IAgentScheduledThreadPoolExecutor btRegistration;
    private IAgentScheduledThreadPoolExecutor metricReporter;
    /**
     * After init this is the same executor as metricReporter.
     */
    private IAgentScheduledThreadPoolExecutor metricAggregator;
    /**
     * After init this is the same executor as globalScheduler.
     */
    private IAgentScheduledThreadPoolExecutor outlierEvaluator;
    private IAgentScheduledThreadPoolExecutor sampler;
    private IAgentScheduledThreadPoolExecutor coalescableScheduler;
    private IAgentScheduledThreadPoolExecutor sampleProcessor;
    private IAgentScheduledThreadPoolExecutor hotspotProcessor;
    private IAgentScheduledThreadPoolExecutor topBackendsProcessor;
    private IAgentScheduledThreadPoolExecutor proxyAsyncMsgProcessor;
    private IAgentScheduledThreadPoolExecutor proxyAsyncReqProcessor;
    private IAgentScheduledThreadPoolExecutor bciTransformProcessor;
    private IAgentScheduledThreadPoolExecutor proxyControlReqProcessor;
    private IAgentScheduledThreadPoolExecutor proxyShutdownReqProcessor;
    private IAgentScheduledThreadPoolExecutor hostNameRequestScheduler;
    private IAgentScheduledThreadPoolExecutor transientEventChannelScheduler;
    /**
     * Volatile so that a measurer set after the pools exist is seen by any thread that later calls
     * getAgentRunnableMeasurer; the pools reach it through
     * setAgentSchedulerMeasurerProvider(this).
     */
    private volatile IAgentRunnableMeasurer runnableMeasurer;
    /**
     * Stored only by init, so it stays null if only initProxyCoreScheduler has run;
     * createCloudInstanceIdGetterScheduler passes this field on.
     */
    private ILogger logger;

    public static final int DEFAULT_APPDYNAMICS_METRIC_REPORTING_THREAD_POOL_SIZE_PROPERTY_VALUE = 2;
    /**
     * Upper clamp applied by getMetricReportingThreadPoolSize.
     */
    public static final int DEFAULT_APPDYNAMICS_METRIC_REPORTING_THREAD_POOL_SIZE_PROPERTY_MAX_VALUE = 8;
    private static final String APPDYNAMICS_METRIC_REPORTING_THREAD_POOL_SIZE_PROPERTY = "appdynamics.metric.reporting.thread.pool.size";
    /**
     * Size of the shared global pool, and also the default and the lower clamp for the metric
     * reporting pool.
     */
    private static final int GLOBAL_THREAD_POOL_SIZE = 2;
    private static final int CLOUD_INSTANCE_ID_GETTER_THREAD_POOL_SIZE = 3;


    /**
     * The same list instance is passed to every executor's thread factory, which walks it on each
     * new thread, so listeners added later are also told about threads created later.
     */
    private final List<AgentThreadListener> listeners = CollectionHelper.createCopyOnWriteList();

    /**
     * Leaves every pool null; init must be called before any getter is used.
     */
    public AgentSchedulerManagerInstance() {
    }

    public AgentSchedulerManagerInstance(ILogger logger, AgentSchedulerThreadPoolExecutorFactory schedulerThreadPoolExecutorFactory) {
        init(logger, schedulerThreadPoolExecutorFactory);
    }

    /**
     * Needs the factory to be set already; the logger argument is passed to the pools but not
     * stored.
     */
    public void initProxySchedulers(int asyncMsgThreadCount, int asyncReqThreadCount, int shutdownReqThreadCount, ILogger logger) {
        proxyAsyncMsgProcessor = createScheduler(asyncMsgThreadCount, "AD Thread Pool-ProxyAsyncMsg", logger);
        proxyAsyncReqProcessor = createScheduler(asyncReqThreadCount, "AD Thread Pool-ProxyAsyncReq", logger);
        proxyShutdownReqProcessor = createScheduler(shutdownReqThreadCount, "AD Thread Pool-ProxyShutdownReq", logger);
    }

    /**
     * Sets and initializes the factory without storing the logger, so only the proxy control pool
     * exists afterwards unless init also runs.
     */
    @Override
    public void initProxyCoreScheduler(int reqThreadCount, ILogger logger, AgentSchedulerThreadPoolExecutorFactory schedulerThreadPoolExecutorFactory) {
        this.schedulerThreadPoolExecutorFactory = schedulerThreadPoolExecutorFactory;

        schedulerThreadPoolExecutorFactory.init(logger);

        proxyControlReqProcessor = createScheduler(reqThreadCount, "AD Thread Pool-ProxyControlReq", logger);

    }

    /**
     * The factory's init must run before any pool is created, because it sets the logger and
     * reflective Thread fields that its thread factory uses for every thread these pools create.
     */
    public void init(ILogger logger, AgentSchedulerThreadPoolExecutorFactory schedulerThreadPoolExecutorFactory) {
        this.logger = logger;
        this.schedulerThreadPoolExecutorFactory = schedulerThreadPoolExecutorFactory;

        schedulerThreadPoolExecutorFactory.init(logger);

        // BT registration and outlier evaluation share this two-thread pool, so their tasks
        // compete with global tasks for the same threads.
        globalScheduler = createScheduler(GLOBAL_THREAD_POOL_SIZE, "AD Thread Pool-Global", logger);
        btRegistration = globalScheduler;
        outlierEvaluator = globalScheduler;

        // Size comes from a system property, clamped to 2..8; see
        // getMetricReportingThreadPoolSize. The aggregator role reuses this pool.
        metricReporter = createScheduler(getMetricReportingThreadPoolSize(logger), "AD Thread-Metric Reporter", logger);
        metricAggregator = metricReporter;

        transientEventChannelScheduler = createScheduler(1, "AD Thread-Transient Event Channel Poller", logger);

        hotspotProcessor = createScheduler(1, "AD Thread-Hotspot Processor", logger);
        topBackendsProcessor = createScheduler(1, "AD Thread-Top Backends Processor", logger);
        
        // Two threads, unlike the single-thread pools above.
        hostNameRequestScheduler = createScheduler(2,"AD Thread-Hostname Request Scheduler", logger);
    }

    /**
     * The sampler pool is bounded: maxSamplerTasksAllowed, policy and customAction go to the
     * factory's bounded executor, while the coalescable scheduler is an unbounded single-thread
     * pool. Both get the nano-time guard.
     */
    public void initSnapshotServiceSamplerPool(int samplerPoolSize,
                                               int maxSamplerTasksAllowed,final BoundsPolicy policy,
                                               final ICustomAction customAction,ILogger logger) {
        sampler = createScheduler(samplerPoolSize, maxSamplerTasksAllowed,policy,customAction,"AD Thread Pool-CSS", logger);
        sampler.setGuardAgainstNanoTimeInconsistencies();
        coalescableScheduler = createScheduler(1, "AD Thread Pool-Coalescable_CS_Scheduler", logger);
        coalescableScheduler.setGuardAgainstNanoTimeInconsistencies();
    }

    /**
     * Bounded like the sampler pool, with its own task limit, policy and custom action.
     */
    public void initSnapshotServiceSampleProcessorPool(int sampleProcessorPoolSize,
                                               int maxSampleProcessorTasksAllowed,final BoundsPolicy policy,
                                               final ICustomAction customAction,ILogger logger) {
        sampleProcessor = createScheduler(sampleProcessorPoolSize, maxSampleProcessorTasksAllowed,
                policy, customAction, "AD Thread Pool-CGG", logger);
        sampleProcessor.setGuardAgainstNanoTimeInconsistencies();
    }


    /**
     * Synchronized and guarded by the null check, so repeated calls keep the first pool and ignore
     * a different poolSize until terminateBCITransformProcessor clears it.
     */
    public synchronized void initBCITransformProcessor(int poolSize, ILogger logger) {
        if (bciTransformProcessor == null) {
            bciTransformProcessor = createScheduler(poolSize, "AD Thread-BCI Transform Processor", logger);
        }
    }

    /**
     * Synchronized with initBCITransformProcessor; nulling the field lets a later init create a
     * fresh pool and makes getBCITransformProcessor throw meanwhile.
     */
    public synchronized void terminateBCITransformProcessor() {
        if (bciTransformProcessor != null) {
            bciTransformProcessor.shutdown();
            bciTransformProcessor = null;
        }

    }


    /**
     * Each pool is stopped in its own try block so one failure does not stop the rest; the field
     * is nulled either way, and a later failure replaces an earlier one, so only the last is
     * thrown. The BCI pool is stopped by terminateBCITransformProcessor; the coalescable, proxy
     * control and hostname pools are not touched here.
     */
    public void shutdownNow() {
        RuntimeException exception = null;

        if (globalScheduler != null) {
            try {
                globalScheduler.shutdownNow();
            } catch (Throwable e) {
                exception = new RuntimeException("Failed to shut down global scheduler", e);
            }
            globalScheduler = null;
        }

        // When set by init, this is the object just stopped through globalScheduler, so
        // shutdownNow is called on it a second time.
        if (btRegistration != null) {
            try {
                btRegistration.shutdownNow();
            } catch (Throwable e) {
                exception = new RuntimeException("Failed to shut down bt registration scheduler", e);
            }
            btRegistration = null;
        }

        if (metricReporter != null) {
            try {
                metricReporter.shutdownNow();
            } catch (Throwable e) {
                exception = new RuntimeException("Failed to shut down metric reporter", e);
            }
            metricReporter = null;
        }

        // Same object as metricReporter when set by init, so this is a repeat call on an already
        // stopped pool.
        if (metricAggregator != null) {
            try {
                metricAggregator.shutdownNow();
            } catch (Throwable e) {
                exception = new RuntimeException("Failed to shut down metric aggregator", e);
            }
            metricAggregator = null;
        }

        if (outlierEvaluator != null) {
            try {
                outlierEvaluator.shutdownNow();
            } catch (Throwable e) {
                exception = new RuntimeException("Failed to shut down outlier evaluator", e);
            }
            outlierEvaluator = null;
        }

        if (sampler != null) {
            try {
                sampler.shutdownNow();
            } catch (Throwable e) {
                exception = new RuntimeException("Failed to shut down sampler", e);
            }
            sampler = null;
        }
        if (sampleProcessor != null) {
            try {
                sampleProcessor.shutdownNow();
            } catch (Throwable e) {
                exception = new RuntimeException("Failed to shut down sample processor", e);
            }
            sampleProcessor = null;
        }

        if (hotspotProcessor != null) {
            try {
                hotspotProcessor.shutdownNow();
            } catch (Throwable e) {
                exception = new RuntimeException("Failed to shut down hotspot processor", e);
            }
            hotspotProcessor = null;
        }

        if (null != transientEventChannelScheduler) {
            try {
                transientEventChannelScheduler.shutdownNow();
            } catch (Throwable e) {
                exception = new RuntimeException("Failed to shut down transient event channel scheduler", e);
            }
            transientEventChannelScheduler = null;
        }

        if (null != topBackendsProcessor) {
            try {
                topBackendsProcessor.shutdownNow();
            } catch (Throwable e) {
                exception = new RuntimeException("Failed to shut down top backends processor scheduler", e);
            }
            topBackendsProcessor = null;
        }

        if (null != proxyAsyncMsgProcessor) {
            try {
                proxyAsyncMsgProcessor.shutdownNow();
            } catch (Throwable e) {
                exception = new RuntimeException("Failed to shut down proxy async message processor", e);
            }
            proxyAsyncMsgProcessor = null;
        }

        if (null != proxyAsyncReqProcessor) {
            try {
                proxyAsyncReqProcessor.shutdownNow();
            } catch (Throwable e) {
                exception = new RuntimeException("Failed to shut down proxy async request processor", e);
            }
            proxyAsyncReqProcessor = null;
        }

        // This block catches Exception rather than Throwable, so an Error here propagates at once,
        // without the pending exception or listener notification.
        if (null != proxyShutdownReqProcessor) {
            try {
                proxyShutdownReqProcessor.shutdownNow();
            } catch (Exception e) {
                exception = new RuntimeException("Failed to shut down proxy shutdown request processor", e);
            }
            proxyShutdownReqProcessor = null;
        }


        // Thrown only after every pool above has been attempted and every field nulled.
        if (exception != null) {
            throw exception;
        }

        // Listeners are notified only when no shutdown failed.
        for (AgentThreadListener listener : listeners) {
            listener.onShutdown();
        }
    }

    public void addThreadListener(AgentThreadListener listener) {
        listeners.add(listener);
    }

    /**
     * The shared listener list is handed over by reference, and passing this lets the executor
     * reach getAgentRunnableMeasurer.
     */
    private IAgentScheduledThreadPoolExecutor createScheduler(int poolSize, String name, ILogger logger) {
        IAgentScheduledThreadPoolExecutor returnObject = schedulerThreadPoolExecutorFactory.createExecutor(poolSize, name, listeners, logger);
        returnObject.setAgentSchedulerMeasurerProvider(this);

        return returnObject;
    }

    /**
     * Bounded variant: the factory receives the task limit, the BoundsPolicy and the custom
     * action.
     */
    private IAgentScheduledThreadPoolExecutor createScheduler(int poolSize, int maxTasksAllowed,final BoundsPolicy policy,
                                               final ICustomAction customAction, String name, ILogger logger) {
        IAgentScheduledThreadPoolExecutor returnObject = schedulerThreadPoolExecutorFactory.createExecutor(poolSize, maxTasksAllowed, policy, customAction, name, listeners, logger);
        returnObject.setAgentSchedulerMeasurerProvider(this);
        return returnObject;
    }

    /**
     * Throws before the matching init and again after shutdownNow, since both leave the field
     * null.
     */
    public IAgentScheduledExecutorService getTransientEventChannelScheduler() {
        if (null == transientEventChannelScheduler) {
            throw new IllegalStateException("Transient Event Channel Scheduler not initialized");
        }
        return transientEventChannelScheduler;
    }

    public boolean isAgentGlobalSchedulerInitialized() {
        return globalScheduler != null;
    }

    public IAgentScheduledThreadPoolExecutor getAgentGlobalScheduler() {
        if (globalScheduler == null) {
            throw new IllegalStateException("Agent Scheduler not initialized");
        }
        return globalScheduler;
    }

    public IAgentScheduledExecutorService getBtRegistration() {
        if (btRegistration == null) {
            throw new IllegalStateException("BT Registration not initialized");
        }
        return btRegistration;
    }

    public IAgentScheduledExecutorService getAgentOutlierEvaluator() {
        if (outlierEvaluator == null) {
            throw new IllegalStateException("Outlier Evaluator not initialized");
        }
        return outlierEvaluator;
    }

    /**
     * Non-null only after initSnapshotServiceSamplerPool.
     */
    public IAgentScheduledThreadPoolExecutor getSampler() {
        if (sampler == null) {
            throw new IllegalStateException("Sampler not initialized");
        }
        return sampler;
    }

    public IAgentScheduledThreadPoolExecutor getCoalescableScheduler() {
        if (coalescableScheduler == null) {
            throw new IllegalStateException("Sampler not initialized");
        }
        return coalescableScheduler;
    }

    /**
     * Non-null only between initBCITransformProcessor and terminateBCITransformProcessor.
     */
    public IAgentScheduledThreadPoolExecutor getBCITransformProcessor() {
        if (bciTransformProcessor == null) {
            throw new IllegalStateException("BCITransformProcessor not initialized");
        }
        return bciTransformProcessor;

    }

    public IAgentScheduledThreadPoolExecutor getSampleProcessor() {
        if (sampleProcessor == null) {
            throw new IllegalStateException("Sample Processor not initialized");
        }
        return sampleProcessor;
    }

    public IAgentScheduledExecutorService getAgentHotspotScheduler() {
        if (hotspotProcessor == null) {
            throw new IllegalStateException("Hotspot processor not initialized");
        }
        return hotspotProcessor;
    }

    /**
     * Returns the metric reporter pool when set by init.
     */
    public IAgentScheduledExecutorService getAgentMetricAggregator() {
        if (metricAggregator == null) {
            throw new IllegalStateException("Metric Aggregator not initialized");
        }
        return metricAggregator;
    }

    public IAgentScheduledExecutorService getAgentMetricReporter() {
        if (metricReporter == null) {
            throw new IllegalStateException("Metric Reporter not initialized");
        }
        return metricReporter;
    }

    public IAgentScheduledExecutorService getTopBackendsProcessor() {
        if (topBackendsProcessor == null) {
            throw new IllegalStateException("Top Backends Processor not initialized");
        }
        return topBackendsProcessor;
    }

    public IAgentScheduledExecutorService getProxyAsyncMsgProcessor() {

        if (proxyAsyncMsgProcessor == null) {
            throw new IllegalStateException("Proxy Async Msg Processor not initialized");
        }
        return proxyAsyncMsgProcessor;
    }

    public IAgentScheduledExecutorService getProxyAsyncReqProcessor() {

        if (proxyAsyncReqProcessor == null) {
            throw new IllegalStateException("Proxy Async Req Processor not initialized");
        }
        return proxyAsyncReqProcessor;
    }

    @Override
    public IAgentScheduledExecutorService getProxyShutdownReqProcessor() {

        if (proxyShutdownReqProcessor == null) {
            throw new IllegalStateException("Proxy Shutdown Req Processor not initialized");
        }
        return proxyShutdownReqProcessor;
    }
    @Override
    public IAgentScheduledExecutorService getProxyControlReqProcessor() {

        if (proxyControlReqProcessor == null) {
            throw new IllegalStateException("Proxy Control Req Processor not initialized");
        }
        return proxyControlReqProcessor;
    }

    public void setAgentRunnableMeasurer(IAgentRunnableMeasurer runnableMeasurer) {
        this.runnableMeasurer = runnableMeasurer;
    }

    public IAgentRunnableMeasurer getAgentRunnableMeasurer() {
        return runnableMeasurer;
    }

    /**
     * Creates a new three-thread, non-pausing executor on every call without storing it, so
     * shutdownNow never stops it and the caller owns it. Threads are named "AD Cloud Instance Id
     * Getter-0", "-1" and so on.
     */
    public IAgentScheduledExecutorService createCloudInstanceIdGetterScheduler(){
        return schedulerThreadPoolExecutorFactory.createNonPauseExecutor(CLOUD_INSTANCE_ID_GETTER_THREAD_POOL_SIZE, logger, "AD Cloud Instance Id Getter-",listeners);
    }

    /**
     * Protected so subclasses can override the sizing. The property "5" gives 5, "1" is raised to
     * 2, "20" is cut to 8, and "abc" is logged as an error and leaves the default of 2. An absent
     * property also gives 2.
     */
    protected int getMetricReportingThreadPoolSize(ILogger logger) {
        int poolSize = GLOBAL_THREAD_POOL_SIZE;
        String poolSizeValue = System.getProperty(APPDYNAMICS_METRIC_REPORTING_THREAD_POOL_SIZE_PROPERTY);
        if (poolSizeValue != null) {
            try {
                poolSize = Integer.parseInt(poolSizeValue);
                if (poolSize < GLOBAL_THREAD_POOL_SIZE) {
                    poolSize = GLOBAL_THREAD_POOL_SIZE;
                } else if (poolSize > DEFAULT_APPDYNAMICS_METRIC_REPORTING_THREAD_POOL_SIZE_PROPERTY_MAX_VALUE) {
                    poolSize = DEFAULT_APPDYNAMICS_METRIC_REPORTING_THREAD_POOL_SIZE_PROPERTY_MAX_VALUE;
                }
            } catch (NumberFormatException nfe) {
                logger.error(String.format("Invalid %s property value: %s", APPDYNAMICS_METRIC_REPORTING_THREAD_POOL_SIZE_PROPERTY, poolSizeValue));
            }
        }
        return poolSize;
    }
    @Override
    public IAgentScheduledThreadPoolExecutor getHostNameRequestScheduler(){
        if(hostNameRequestScheduler == null){
            throw new IllegalStateException("hostname request Scheduler not initialized");
        }
        return hostNameRequestScheduler;
    }
}
