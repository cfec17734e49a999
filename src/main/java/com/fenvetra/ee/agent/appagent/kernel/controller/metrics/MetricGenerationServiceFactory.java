package com.fenvetra.ee.agent.appagent.kernel.controller.metrics;

import com.fenvetra.ee.agent.appagent.kernel.IAgentInstallManager;
import com.fenvetra.ee.agent.appagent.kernel.config.IAgentDisableManager;
import com.fenvetra.ee.agent.appagent.kernel.controller.events.EventHandler;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.commonservices.metricgeneration.MetricGenerationService;
import com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.AMetricAggregatorFactory;
import com.fenvetra.ee.agent.configuration.spi.IAgentSchedulerManager;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.util.javaspecific.atomic.AgentAtomicIntegerImpl;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Creates the kernel's metric generation service on first use: metrics are aggregated each minute
 * and sent to the controller the configuration channel talks to.
 */
@Singleton
public class MetricGenerationServiceFactory {

    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.METRICS.MetricGenerationService");

    /** At most this many timeslices wait to be published. */
    public static final int MAX_PUBLISH_QUEUE_LENGTH = 5;
    /**
     * One minute: 60 * 1000 = 60000 ms between aggregations.
     */
    public static final int AGGREGATION_FREQUENCY_MS = 60 * 1000;
    /** How many metrics a node may create. */
    public static final int DEFAULT_MAX_METRICS = 5000;

    private final IAgentSchedulerManager schedulerManager;
    private final IConfigurationChannel configChannel;
    private final IAgentDisableManager agentDisableManager;
    private final IAgentInstallManager installManager;
    private final EventHandler eventHandler;
    /**
     * Volatile so that a thread reading it outside the lock sees a fully built service.
     */
    private volatile MetricGenerationService instance;

    @Inject
    public MetricGenerationServiceFactory(IAgentSchedulerManager schedulerManager, IConfigurationChannel configChannel,
                                          IAgentDisableManager agentDisableManager, IAgentInstallManager installManager,
                                          EventHandler eventHandler) {
        this.schedulerManager = schedulerManager;
        this.configChannel = configChannel;
        this.agentDisableManager = agentDisableManager;
        this.installManager = installManager;
        this.eventHandler = eventHandler;
    }

    public MetricGenerationService getMetricGenerationService() {
        // Double-checked under the factory's lock, so each factory builds at most one service.
        if (instance == null) {
            synchronized (this) {
                if (instance == null) {
                    // Shared by the service and its sender, so both work against the same
                    // DEFAULT_MAX_METRICS (5000) limit.
                    AppAgentMetricAggregatorFactory aggregatorFactory = new AppAgentMetricAggregatorFactory(DEFAULT_MAX_METRICS);
                    // The atomic integer starts at MAX_PUBLISH_QUEUE_LENGTH, which is 5.
                    MetricGenerationService service = new MetricGenerationService(new AgentAtomicIntegerImpl(MAX_PUBLISH_QUEUE_LENGTH),
                            AGGREGATION_FREQUENCY_MS, logger, configChannel.getSkewHandler(), installManager.getAgentType(),
                            aggregatorFactory, false, schedulerManager);
                    // Controller host and port are passed as values read now. Asking for the event
                    // service here also attaches the event sender to it.
                    service.setMetricSubscriber(new AppAgentMetricSender(configChannel, logger, configChannel.getControllerPort(),
                            configChannel.getControllerHost(), eventHandler.getEventService(), aggregatorFactory, agentDisableManager));
                    // Published last, after the subscriber is set, so no caller gets a service
                    // without a sender.
                    instance = service;
                }
            }
        }
        return instance;
    }

    /**
     * The agent's aggregators, limited to the node's metric count.
     */
    static final class AppAgentMetricAggregatorFactory extends AMetricAggregatorFactory {
        AppAgentMetricAggregatorFactory(int maxMetrics) {
            super(maxMetrics);
        }
    }
}
