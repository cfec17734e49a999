package com.fenvetra.ee.agent.appagent.services.prometheus;

import com.fenvetra.ee.agent.appagent.kernel.spi.IAgentService;
import com.fenvetra.ee.agent.appagent.kernel.spi.IServiceContext;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.IServiceConfig;
import com.fenvetra.ee.agent.configuration.spi.IAgentSchedulerManager;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.IAgentScheduledFuture;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Scrapes a Prometheus endpoint at the configured interval while the node property
 * enable-prometheus-metric is on (and the agent is not disabled).
 */
@Singleton
public class PrometheusMetricsService implements IAgentService {

    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.prometheus.PrometheusMetricsService");

    private final IAgentSchedulerManager schedulerManager;
    private final PrometheusMetricsRequestTask task;
    private final PrometheusMetricsConfiguration configuration;
    private IAgentScheduledFuture future;
    private boolean hotDisabled;

    @Inject
    public PrometheusMetricsService(IAgentSchedulerManager schedulerManager, PrometheusMetricsRequestTask task,
                                    PrometheusMetricsConfiguration configuration) {
        this.schedulerManager = schedulerManager;
        this.task = task;
        this.configuration = configuration;
        // The configuration keeps a reference to this service from construction on, before any
        // start.
        configuration.setPrometheusMetricsService(this);
    }

    @Override
    public String getName() {
        return "PrometheusMetricService";
    }

    @Override
    public void setServiceContext(IServiceContext serviceContext) {
    }

    @Override
    public void configure(IServiceConfig serviceConfig) {
    }

    /**
     * Starts scraping, unless it runs already, the configuration has it off or the agent is
     * disabled.
     */
    public synchronized void start() {
        // Idempotent: a running schedule is never doubled, and a hot disable overrides an enabled
        // configuration until hotEnable clears it.
        if (future != null || hotDisabled || !configuration.isEnabled()) {
            return;
        }
        // A zero or negative configured interval is clamped to one second, e.g. 0 gives one scrape
        // per second. The log line below still shows the configured value.
        future = schedulerManager.getAgentGlobalScheduler().scheduleAtFixedRate(task, configuration.getInitialDelay(),
                Math.max(1, configuration.getInterval()), AgentTimeUnit.SECONDS);
        logger.info("Scraping " + configuration.getUri() + " every " + configuration.getInterval() + " seconds");
    }

    @Override
    public void allServicesStarted() {
    }

    public synchronized void stop() {
        if (future != null) {
            // Does not interrupt a scrape already running. Clearing the future lets a later start
            // schedule again.
            future.cancel(false);
            future = null;
        }
    }

    public synchronized boolean isRunning() {
        return future != null;
    }

    public synchronized void hotDisable() {
        // Set before stopping so that start() stays a no-op until hotEnable.
        hotDisabled = true;
        stop();
    }

    public synchronized void hotEnable() {
        // Re-enabling only resumes scraping when the configuration has it on.
        hotDisabled = false;
        start();
    }
}
